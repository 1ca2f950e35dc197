/*
 * A Swing window for browsing and editing the filters of one archive context. start() fetches the
 * context names through AppConfigHandler, and choosing a context requests that context's filters
 * and keywords. Callback results are applied on the event thread with invokeLater. Choosing a list
 * entry fills the fields through setSelectedFilter. New or Edit switches to write mode through
 * setEdit, OK runs confirm() to validate and send the filter with saveFilter, and Cancel reloads
 * the fields from the filter that was shown.
 */
package de.pellerio.tine.apps.adm.appconfig;

import static de.pellerio.tine.apps.common.ListSelectionAdapter.nonAdjusting;
import static java.util.Arrays.stream;
import static javax.swing.SwingUtilities.invokeLater;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.DoubleDocument;

import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.adm.appconfig.Filter.Comparator;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Filter viewer.
 *
 */
@AutoScalable
public class FiltersDialog extends JFrame implements ConfigDialog  {
	
	
	private static final long serialVersionUID = 1L;
	private JList<Filter> filterList;
	private DefaultListModel<Filter> filterModel;
	private JTextField tagField, descriptionField; 
	private JComboBox<String> keywordField;
	private JTextField validMinField, validMaxField;
	private JTextField validTextField;
	private JComboBox<Comparator> validTextCombo;
	private JComboBox<String> contextCombo;
	private JButton editButton, removeButton, addButton;
	private JButton closeButton, okButton, cancelButton;
	/**
	 * True when OK should update the selected filter in place; false when it should create a new
	 * one.
	 */
	private boolean edit = false;
	/**
	 * True while the fields are editable; the list and context combo are then locked.
	 */
	private boolean write = false;
	/**
	 * The filter currently shown. Cancel restores it, and Edit/Remove are enabled only when it is
	 * non-null.
	 */
	private Filter filter;
	/**
	 * Kept because the context combo is emptied and refilled when contexts arrive; start()
	 * reselects this value afterwards.
	 */
	private String preselectedContext;
	
	private AppConfigHandler configHandler; // handles communication with the archive
	
	public FiltersDialog(ADMEngine engine) {
		initialize(engine);
	}
	
	private void initialize(ADMEngine engine) {
		setTitle("Editable Filters");
		setIconImage(Utilities.getImage("archivedatabasemanager.png"));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setContentPane(createContentPanel());
		setSize(700,280);
		
		// Created after the panel is built. The panel's listeners read this field only when they
		// fire, which needs contexts in the combo.
		configHandler = new AppConfigHandler(false,engine);
		
		// Starts in read mode with no filter, so Edit and Remove start disabled.
		setEdit(false,false);
		contextCombo.setEnabled(true);
		filterList.setEnabled(true);
	}
	@Override
	public void start(final String importance) {
		configHandler.getArchiveContexts(new Callback<String>() {
			@Override
			public void dataReceived(final String[] data) {
				invokeLater(()-> {
					  // When the first item is added to the empty combo it becomes selected, which
					  // fires the context listener and loads that context's filters. The
					  // preselected context then replaces that selection.
					  contextCombo.removeAllItems();
					  stream(data)
					  .forEach(contextCombo::addItem);
					  
					  if(preselectedContext!=null) {
						  contextCombo.setSelectedItem(preselectedContext);
					  }
			 	});
			}
			
		},importance);
		
		
	}
	
	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		
		tagField = new JTextField();
		
		descriptionField = new JTextField();
		
		keywordField = new JComboBox<String>();
		Dimension dim = new Dimension(0,21);
		Utilities.setFixedSize(keywordField, dim);
		keywordField.setEditable(true);
		
		// These fields may still hold empty text, which confirm() rejects when Double.parseDouble
		// fails.
		validMinField = new JTextField(new DoubleDocument(),"",10);
		validMaxField = new JTextField(new DoubleDocument(),"",10);
		
		validTextField = new JTextField();
		
		validTextCombo = new JComboBox<Comparator>(Comparator.values());
		Utilities.setFixedSize(validTextCombo, dim);
		
		editButton = new JButton("Edit");
		// Edit and New both enter write mode. The fields keep the shown filter's values, so New
		// starts from a copy of them.
		editButton.addActionListener(e->{
			setEdit(true,true);
		});
		addButton = new JButton("New");
		addButton.addActionListener(e->{
			setEdit(false,true);
		});
		removeButton = new JButton("Remove");
		removeButton.addActionListener(e->{
			removeSelected();
		});
		okButton = new JButton("OK");
		okButton.addActionListener(e->{
			// Write mode is left only when confirm() accepts the input; otherwise the typed values
			// stay editable.
			if(confirm())
				setEdit(false,false);
		});
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e->{
			// Leaving write mode first re-enables the list and buttons; reapplying filter then
			// discards the typed changes.
			setEdit(false,false); 
			setSelectedFilter(filter);
		});
		closeButton = new JButton("Close");
		closeButton.addActionListener(e->{
			dispose();
		});
		filterModel = new DefaultListModel<Filter>();
		filterList = new JList<Filter>(filterModel);
		filterList.getSelectionModel().addListSelectionListener(nonAdjusting(e->{
			setSelectedFilter(filterList.getSelectedValue());
		}));
		JScrollPane filterScroll = new JScrollPane(filterList);
		
		JPanel listPanel = new JPanel(new GridBagLayout());
		
		contextCombo = new JComboBox<String>();
		// Each context selection sends two independent requests. Their results replace the filter
		// list and the keyword choices when they arrive.
		contextCombo.addActionListener(e->{
			configHandler.getFilters((String) contextCombo.getSelectedItem(),new Callback<Filter>() {
				@Override
				public void dataReceived(Filter[] data) {
					invokeLater(()-> {
						filterModel.removeAllElements();
						stream(data).forEach(filterModel::addElement);
					});
				}
			});
			
			configHandler.getFilterKeywords((String) contextCombo.getSelectedItem(),new Callback<String>() {
				@Override
				public void dataReceived(String[] data) {
					invokeLater(()->{
						keywordField.removeAllItems();
						stream(data).forEach(keywordField::addItem);					
						// No keyword is preselected; the combo stays blank until a filter with a
						// key is shown.
						keywordField.setSelectedIndex(-1);
					});
				}
				
			});
			
		});
		listPanel.add(contextCombo, Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 5, 0));
		listPanel.add(filterScroll, Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		
		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		
		fieldsPanel.add(new JLabel("Tag:"),Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 2, 5));
		fieldsPanel.add(new JLabel("Description:"),Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 2, 2));
		fieldsPanel.add(new JLabel("Keyword:"),Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 2, 2));
		fieldsPanel.add(new JLabel("Valid min:"),Utilities.gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 2, 2));
		fieldsPanel.add(new JLabel("Valid text:"),Utilities.gbc(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 0, 2, 2, 2));
		
		fieldsPanel.add(tagField,Utilities.gbc(1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 5, 2, 2, 5));
		fieldsPanel.add(descriptionField,Utilities.gbc(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0, 2, 2, 5));
		fieldsPanel.add(keywordField,Utilities.gbc(1, 2, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0, 2, 2, 6));
		fieldsPanel.add(validMinField,Utilities.gbc(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0, 2, 2, 2));
		fieldsPanel.add(validTextField,Utilities.gbc(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, 0, 2, 2, 2));
		
		fieldsPanel.add(new JLabel("Valid max:"),Utilities.gbc(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0, 4, 2, 2));
		fieldsPanel.add(validMaxField,Utilities.gbc(3, 3, 1, 1, 0.9, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0, 2, 2, 5));
		fieldsPanel.add(validTextCombo,Utilities.gbc(3, 4, 1, 1, 0.9, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, 0, 2, 2, 6));
		
		
		JPanel buttonPanel= new JPanel(new GridBagLayout());
		
		buttonPanel.add(addButton,Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 5, 0, 5));
		buttonPanel.add(editButton,Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		// OK/Cancel share the cells of New/Edit; only one pair is visible at a time
		buttonPanel.add(okButton,Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 5, 0, 5));
		buttonPanel.add(cancelButton,Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		fieldsPanel.add(buttonPanel,Utilities.gbc(0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, 5, 0, 0, 5));
		okButton.setVisible(false);
		cancelButton.setVisible(false);
		
		fieldsPanel.add(removeButton,Utilities.gbc(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 0, 5, 5, 0));
		fieldsPanel.add(closeButton,Utilities.gbc(2, 6, 2, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 0, 0, 5, 5));
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setDividerSize(4);
		splitPane.setLeftComponent(listPanel);
		splitPane.setRightComponent(fieldsPanel);
		splitPane.setResizeWeight(0.25);
		// A proportional divider location takes effect only once the pane has a size, so it is
		// deferred until after layout.
		invokeLater(()->splitPane.setDividerLocation(0.3));
		contentPanel.add(splitPane, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		
		return contentPanel;
	}
	
	@Override
	public void setSelectedContext(String context) {
		preselectedContext = context;
		// For a non-editable combo this selects nothing if the context is not loaded yet; the
		// stored value covers that case.
		contextCombo.setSelectedItem(context);
	}
	
	/**
	 * Read mode shows New/Edit and unlocks the list and context; write mode unlocks the fields and
	 * shows OK/Cancel in the same cells.
	 */
	private void setEdit(boolean edit, boolean write) {
		this.edit = edit;
		this.write = write;
		
		descriptionField.setEnabled(write);
		filterList.setEnabled(!write);
		keywordField.setEnabled(write);
		contextCombo.setEnabled(!write);
		tagField.setEnabled(write);
		validMinField.setEnabled(write);
		validMaxField.setEnabled(write);
		validTextCombo.setEnabled(write);
		validTextField.setEnabled(write);
		
		editButton.setEnabled(!write&&filter!=null);
		addButton.setEnabled(!write);
		removeButton.setEnabled(!write&&filter != null);
		okButton.setVisible(write);
		cancelButton.setVisible(write);
		addButton.setVisible(!write);
		editButton.setVisible(!write);
	}
	
	private boolean confirm() {
		// The combo is editable, so this may be typed text. With nothing chosen, confirm() returns
		// false without a message.
		String orgKeyword = (String) keywordField.getSelectedItem();
		if(orgKeyword == null)return false;
		String keyword = orgKeyword;
		// array-type keywords carry a "/" suffix; only channels may have them
		if(keyword.lastIndexOf('/')>=0) {
			// Cuts at the last slash, so "a/b/c" is checked as "a/b". The full text, suffix
			// included, is still stored as the key. The check runs only when the property query
			// returns something.
			keyword = keyword.substring(0,keyword.lastIndexOf('/'));
			TPropertyQuery[] tp = TQuery.getPropertyInformation((String) contextCombo.getSelectedItem(),"HISTORY", null, keyword);
			if(tp!=null&&tp.length>0) {
				TArrayType arrayType = TArrayType.valueOf(tp[0].prpArrayType);
				if(!arrayType.isChannel()) {
					JOptionPane.showMessageDialog(this,"Selected keyword is not a channel. Only channels can have array-type keywords.","Incorrect Type",JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}
		double validMax, validMin;
		// Both bounds are parsed before any filter is touched, so a bad value leaves the list
		// unchanged.
		try {
			validMax = Double.parseDouble(validMaxField.getText());
			validMin = Double.parseDouble(validMinField.getText());
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this,"Valid min and valid max must be numbers.","Incorrect Value",JOptionPane.WARNING_MESSAGE);
			return false;
		}
		if(edit) {
			// Edit is enabled only with a filter shown, and the list is locked in write mode, so
			// this is that filter. It is changed in place, so the list shows the new values before
			// the save result arrives.
			Filter f = filterList.getSelectedValue();
			f.setDescription(descriptionField.getText());
			f.setTag(tagField.getText());
			
			f.setKey((String) keywordField.getSelectedItem());
			
			f.setValidMax(validMax);
			f.setValidMin(validMin);
			f.setValidString(validTextField.getText());
			f.setValidComparator((Comparator) validTextCombo.getSelectedItem());
			configHandler.saveFilter((String) contextCombo.getSelectedItem(),new Filter[] {f},new Callback<Filter>() {
				@Override
				public void callCompleted(boolean success, String message) {
					if(!success) {
						invokeLater(()->{
							JOptionPane.showMessageDialog(FiltersDialog.this, message, "Error Editing Filters", JOptionPane.ERROR_MESSAGE);
							// Refills the fields from f, which already holds the values that
							// failed to save.
							setSelectedFilter(f);
						});
					}
				}
			});
		}else {
			Filter f = new Filter();
			f.setDescription(descriptionField.getText());
			f.setTag(tagField.getText());
			
			f.setKey((String) keywordField.getSelectedItem());
			
			f.setValidMax(validMax);
			f.setValidMin(validMin);
			f.setValidString(validTextField.getText());
			f.setValidComparator((Comparator) validTextCombo.getSelectedItem());
			// The new filter joins the list before the save is confirmed and stays there if the
			// save fails.
			filterModel.addElement(f);
			configHandler.saveFilter((String) contextCombo.getSelectedItem(),new Filter[] {f},new Callback<Filter>() {
				@Override
				public void callCompleted(boolean success, String message) {
					if(!success) {
						invokeLater(()->{
							JOptionPane.showMessageDialog(FiltersDialog.this, message, "Error Adding Filters", JOptionPane.ERROR_MESSAGE);
							setSelectedFilter(f);
						});
					}
				}
			});
		}
		// Reports only that the input was valid and the save was sent; a failed save is shown
		// later by the callback.
		return true;
	}
	
	private void removeSelected() {
		JOptionPane.showMessageDialog(this,"Remove filter is not supported yet.","Not supported",JOptionPane.WARNING_MESSAGE);

	}
	
	/**
	 * Shows filter in the fields, or clears them for null, and updates this.filter and the button
	 * states to match.
	 */
	private void setSelectedFilter(Filter filter) {
		this.filter = filter;
		editButton.setEnabled(filter!=null&&!write);
		removeButton.setEnabled(filter!=null&&!write);
		if(filter!=null) {
			descriptionField.setText(filter.getDescription());
			       tagField.setText(filter.getTag());
			       // Numbers are shown with String.valueOf, so a filter without bounds shows 0.0.
			       validMaxField.setText(String.valueOf(filter.getValidMax()));
			       validMinField.setText(String.valueOf(filter.getValidMin()));
			       String s = filter.getKey();
			       // A blank key becomes null so the keyword combo shows an empty selection
			       // instead of whitespace.
			       if(s!=null&&s.trim().isEmpty())s=null;
			       keywordField.setSelectedItem(s);
				   validTextField.setText(filter.getValidString());
				   validTextCombo.setSelectedItem(filter.getValidComparator());
		}else {
			descriptionField.setText("");
			       tagField.setText("");
			       validMaxField.setText("");
			       validMinField.setText("");
			       
			  keywordField.setSelectedIndex(-1);
			  validTextField.setText("");
			
		}
		// Keeps the list selection in step when this is called from Cancel or from a failed save,
		// and scrolls to the entry.
		filterList.setSelectedValue(filter,true);
	}
	
	  
	
}
