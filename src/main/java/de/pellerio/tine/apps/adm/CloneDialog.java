/*
 * Modal dialog that asks for the new server, device and property names of a cloned record, plus an
 * optional replacement of one text pattern by another, which the dialog's text offers for
 * keywords. The caller fills the fields with setNames and setKeywordExample, then calls
 * showDialog. showDialog blocks until one of three buttons or the window's close control disposes
 * the dialog, and returns whether an OK button was pressed. Afterwards the getters read the
 * fields, with blank pattern fields and the untouched placeholder reported as null. "OK (Names
 * Only)" empties both pattern fields, so both pattern getters return null.
 */
package de.pellerio.tine.apps.adm;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

@AutoScalable
public class CloneDialog extends JDialog {

	private static final long serialVersionUID = 9196663719536457236L;
	private JTextField serverNameField;
	private JTextField deviceField;
	private JTextField propertyField;
	private JLabel otherKeywordsLabel;
	private JTextField currentPatternField;
	private JTextField newPatternField;
	private static final String NO_KEYWORDS = "No keywords found.";
	private static final String PATTERN = "<pattern>";

	/**
	 * Set by the buttons and reset by showDialog; closing the window leaves it false.
	 */
	private boolean okButtonPressedReturnType = false;

	public CloneDialog() {
		initialize();
	}

	/**
	 * main method to test or start the class. 
	 * @param args	Command line arguments.
	 */
	public static void main(String[] args) {

		// Standalone launch; the result is discarded.
		CloneDialog cd = new CloneDialog();
		cd.showDialog();
	}

	/**
	 * This method initializes this class and all its GUI components
	 */
	private void initialize() {
		this.setSize(420, 280);
		// Being modal is what makes setVisible in showDialog block until the dialog is disposed.
		this.setModal(true);
		this.setTitle("Clone Database Record");
		this.setContentPane(createContentPanel());
		// Closing from the title bar disposes without touching the result flag, so showDialog
		// reports cancel.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setIconImage(Utilities.getImage("archivedatabasemanager.png"));
	}

	/**
	 * This method creates the GUI for the dialog.
	 * 
	 * @return JPanel this dialog will display
	 */
	private JPanel createContentPanel() {
		JPanel cp = new JPanel( new GridBagLayout());		

		JLabel label = new JLabel("If other parameters differ, edit before saving record!");
		// Enlarges the label's current font size by 30 percent, e.g. 12 pt becomes 15.6 pt.
		label.setFont(label.getFont().deriveFont(label.getFont().getSize()*1.3f));
		label.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		JLabel serverNameLabel = new JLabel("New Device Server:");
		serverNameField = new JTextField();

		JLabel deviceNameLabel = new JLabel("New Device:");
		deviceField = new JTextField();

		JLabel propertyNameLabel = new JLabel("New Property:");
		propertyField = new JTextField();

		otherKeywordsLabel = new JLabel(NO_KEYWORDS);

		currentPatternField = new JTextField();
		JLabel keywordRelationshipLabel = new JLabel("with");
		// Placeholder text that getNewPattern reports as null when left unchanged.
		newPatternField = new JTextField(PATTERN);

		cp.add(label, Utilities.gbc(0,0,2,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5));
		cp.add(serverNameLabel, Utilities.gbc(0,1,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, 0,5,5,5));
		cp.add(serverNameField, Utilities.gbc(1,1,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0,0,5,5));

		cp.add(deviceNameLabel, Utilities.gbc(0,2,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, 0,5,5,5));
		cp.add(deviceField, Utilities.gbc(1,2,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0,0,5,5));

		cp.add(propertyNameLabel, Utilities.gbc(0,3,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, 0,5,5,5));
		cp.add(propertyField, Utilities.gbc(1,3,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0,0,5,5));

		JButton noPatternReplacementOKButton = new JButton("OK (Names Only)");
		noPatternReplacementOKButton.setToolTipText("Confirm Changes Only For the Server, Device And Property Names");
		// Emptying both pattern fields makes getCurrentPattern and getNewPattern return null, so
		// the caller receives only the names.
		noPatternReplacementOKButton.addActionListener(ae -> {okButtonPressedReturnType = true; setNewPattern(""); setCurrentPattern(""); dispose();});
		cp.add(noPatternReplacementOKButton, Utilities.gbc(0,4,2,1,1,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 0,0,0,5));

		// weighty 1 lets this row absorb extra height, and the SOUTHWEST anchor keeps the label
		// just above the pattern row.
		cp.add(otherKeywordsLabel, Utilities.gbc(0,5,2,1, 0,1,GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 0,5,2,5));
		JPanel keywordPanel = new JPanel(new GridBagLayout());

		keywordPanel.add(currentPatternField, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, 0,0,0,5));
		keywordPanel.add(keywordRelationshipLabel, Utilities.gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 0,0,0,5));
		keywordPanel.add(newPatternField, Utilities.gbc(2, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH));

		cp.add(keywordPanel, Utilities.gbc(0,6,2,1, 1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0,5,5,5));

		JButton okButton = new JButton("OK (Replace)");
		okButton.setToolTipText("Confirm All Changes And Replace Keywords");
		// Keeps whatever the pattern fields hold, unlike the names-only button.
		okButton.addActionListener(ae -> { okButtonPressedReturnType = true; dispose(); });
		JButton cancelButton = new JButton("Cancel"); 
		cancelButton.setText("Cancel Cloning");
		cancelButton.addActionListener(ae -> { okButtonPressedReturnType = false; dispose(); });

		// button panel with the OK and cancel buttons
		JPanel bPanel = new JPanel(new GridBagLayout());
		bPanel.add(okButton, Utilities.gbc(1,0,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 0,0,0,5));
		bPanel.add(cancelButton, Utilities.gbc(2,0,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE));

		cp.add(bPanel, Utilities.gbc(0,7,2,1,1,0,GridBagConstraints.EAST, GridBagConstraints.NONE,5));

		return cp;
	}

	public boolean showDialog() {
		// Reset so that a reused dialog does not report an earlier OK; the return runs only after
		// a button or the close control disposes the dialog.
		okButtonPressedReturnType = false;
		this.setVisible(true);
		return okButtonPressedReturnType;
	}

	/**
	 * Write the existing Server, Device and Property Names into TextFields.
	 * 
	 * @param serverName
	 * @param deviceName
	 * @param propertyName
	 */
	public void setNames(String serverName, String deviceName, String propertyName ) {
		serverNameField.setText(serverName);
		deviceField.setText(deviceName);
		propertyField.setText(propertyName);
	}

	public void setKeywordExample(String keyword) {
		// A null keyword restores the default text.
		if (keyword == null) {
			otherKeywordsLabel.setText(NO_KEYWORDS);
		}
		else {
			String text =  "In keyword "+keyword +" and others replace:";
			otherKeywordsLabel.setText(text);			
		}

	}

	/**
	 * Returns the field text exactly as typed, untrimmed.
	 */
	public String getServerName(){
		return serverNameField.getText();
	}
	public String getDeviceName(){
		return deviceField.getText();
	}
	public String getPropertyName() {
		return propertyField.getText();
	}
	public String getCurrentPattern() {
		// Whitespace-only text counts as no pattern, e.g. "  " gives null while " ab " is returned
		// with its spaces.
		if (currentPatternField.getText() != null && currentPatternField.getText().trim().length() == 0) {
			return null;
		}
		return currentPatternField.getText();
	}
	public String getNewPattern() {
		// Null is also returned for the exact placeholder; " <pattern>" with a leading space does
		// not match and is returned as is.
		if (newPatternField.getText() != null && newPatternField.getText().trim().length() == 0) {
			return null;
		}
		else if (PATTERN.equals(newPatternField.getText())) {
			return null;
		}
		return newPatternField.getText();
	}
	public void setCurrentPattern(String string) {
		currentPatternField.setText(string);
	}
	public void setNewPattern(String string) {
		newPatternField.setText(string);		
	}

}
