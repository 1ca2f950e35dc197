/*
 * Swing panel for entering free text data plus an optional keyword to prepend, reporting changes
 * as named events through the DEEventSource given to the constructor. Edits to the text area fire
 * DATA_INPUT, and toggling the checkbox or acting on the keyword field fires PREPEND_KEYWORD;
 * listeners can then read values through getData, getPrepend and getPrependKeyword. Child
 * components are built lazily by getters, each only once, and the enabled flag and edit mode
 * together decide whether the text area is enabled.
 */
package de.pellerio.tine.apps.adm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DataInputPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	private JPanel inputPanel;
	private JTextArea dataInputArea;
	
	private JPanel keywordPanel;
	private JCheckBox prependBox;
	private JTextField prependField;
	
	private KeywordListener keywordListener;
	
	private DEEventSource eventSource;
	
	/**
	 * Starts false, so the first setEnabled(true) runs fully, while setEnabled(false) before any
	 * true returns at once.
	 */
	private boolean enabled;
	private boolean editMode;
	
	/**
	 * Every document change fires DATA_INPUT, including the text replacement done by setData; the
	 * source passed is this listener, not the panel.
	 */
	private class DataInputListener implements DocumentListener {

		@Override
		public void changedUpdate(DocumentEvent e) {
			eventSource.fireDEEvent(this, "DATA_INPUT");
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			eventSource.fireDEEvent(this, "DATA_INPUT");
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			eventSource.fireDEEvent(this, "DATA_INPUT");
		}
		
	}
	
	/**
	 * One shared instance serves as both action and focus listener on the keyword field, so both
	 * paths report the same PREPEND_KEYWORD event.
	 */
	private class KeywordListener extends FieldListener {

		@Override
		protected void action() {
			eventSource.fireDEEvent(this, "PREPEND_KEYWORD");
		}
		
	}
	
	public DataInputPanel(DEEventSource evtSource) {
		super();
		this.eventSource = evtSource;
		initialize();
	}
	
	private void initialize() {
		this.setLayout(new GridBagLayout());
		// Row 0 has weighty 1.0 and takes all extra height; row 1 has weighty 0.0 and only
		// stretches horizontally.
		this.add(getInputPanel(), new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		this.add(getKeywordPanel(), new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
	}
	
	private JPanel getInputPanel() {
		if(inputPanel == null) {
			inputPanel = new JPanel();
			inputPanel.setBorder(new TitledBorder("Data Input"));
			inputPanel.setLayout(new GridBagLayout());
			
			JScrollPane scrollPane = new JScrollPane(getDataInputArea());
			inputPanel.add(scrollPane, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		}
		return inputPanel;
	}
	
	private JTextArea getDataInputArea() {
		if(dataInputArea == null) {
			dataInputArea = new JTextArea();
			dataInputArea.getDocument().addDocumentListener(new DataInputListener());
		}
		return dataInputArea;
	}
	
	private JPanel getKeywordPanel() {
		if(keywordPanel == null) {
			keywordPanel = new JPanel();
			keywordPanel.setLayout(new GridBagLayout());
			keywordPanel.setBorder(new TitledBorder("Prepend Keyword"));
			
			// The checkbox keeps its natural size at the line start while the field, with weightx
			// 1.0, fills the remaining width.
			keywordPanel.add(getPrependBox(), new GridBagConstraints(0,0,1,1,0.0,1.0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
			keywordPanel.add(getPrependField(), new GridBagConstraints(1,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		}
		return keywordPanel;
	}
	
	private JCheckBox getPrependBox() {
		if(prependBox == null) {
			prependBox = new JCheckBox("Prepend");
			prependBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					eventSource.fireDEEvent(this, "PREPEND_KEYWORD");
				}
				
			});
		}
		return prependBox;
	}
	
	private JTextField getPrependField() {
		if(prependField == null) {
			prependField = new JTextField();
			prependField.addActionListener(getKeywordListener());
			prependField.addFocusListener(getKeywordListener());
		}
		return prependField;
	}
	
	private KeywordListener getKeywordListener() {
		if(keywordListener == null) keywordListener = new KeywordListener();
		return keywordListener;
	}
	
	public void setData(String data) {
		getDataInputArea().setText(data);
	}
	
	public String getData() {
		return getDataInputArea().getText();
	}
	
	public boolean getPrepend() {
		return getPrependBox().isSelected();
	}
	
	public String getPrependKeyword() {
		return getPrependField().getText();
	}
	
	public void setEditMode(boolean editMode) {
		
		this.editMode = editMode;
		// The text area is enabled only when both editMode and enabled are true; keyword panel
		// visibility follows editMode alone.
		getDataInputArea().setEnabled(editMode && enabled);
		getKeywordPanel().setVisible(editMode);
		
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		
		// Unchanged values return early, skipping the child updates.
		if(this.enabled == enabled) return;
		
		this.enabled = enabled;
		
		super.setEnabled(enabled);
		
		// Uses editMode so this matches the combined rule in setEditMode, whichever of the two
		// setters runs last.
		getDataInputArea().setEnabled(enabled && editMode);
		getPrependBox().setEnabled(enabled);
		getPrependField().setEnabled(enabled);
		
	}
}
