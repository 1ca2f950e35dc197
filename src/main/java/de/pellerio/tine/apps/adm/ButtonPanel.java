/*
 * Shows the selected item's index next to two alternating button groups: a normal group (Tweak,
 * Clone, New, Add MCA Names) and an edit group (approve, Cancel). The tweak(), add() and normal()
 * methods, and the New and Add MCA Names buttons themselves, swap which group is visible. Button
 * clicks are passed on to registered ActionListeners only while the supplied condition returns
 * true, and each button's action command tells listeners which one was pressed. Whether each
 * button is enabled is recomputed from the panel's own enabled state and the enableGui, enableMCA,
 * enableApply and lockedOut flags, so every setter reapplies the whole combination.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Color NORMAL_COLOR = Color.BLACK;
	private static final Color CHANGED_COLOR = Color.RED;
	private static final Color ADDED_COLOR = Color.GREEN.darker();
	private static final String APPROVE_ADD = "Add";
	private static final String APPROVE_EDIT = "Apply";
	public static final String NORMAL = "NORMAL";
	/**
	 * This and the following constants are the action commands set on the buttons; listeners
	 * receive the button's own event, so getActionCommand() returns one of them.
	 */
	public static final String TWEAK = "TWEAK";
	public static final String CLONE = "CLONE";
	public static final String NEW = "NEW";
	public static final String MCA = "MCA";
	public static final String APPROVE = "APPROVE";
	public static final String CANCEL = "CANCEL";

	private JLabel indexLabel;
	private JButton cloneButton;
	private JButton newButton;
	private JButton approveButton;
	private JButton cancelButton;
	private JButton addMCANamesButton;
	private JButton tweakButton;
	private JPanel normalPanel;
	private JPanel alteredPanel;

	/**
	 * Flags kept so every setter can rebuild button states; lockedOut disables every button except
	 * Cancel, whatever the other flags say.
	 */
	private boolean enableGui = false;
	private boolean enableMCA = true;
	private boolean enableApply = false;
	private boolean lockedOut = false;

	/**
	 * Copy-on-write lets a listener be added during dispatch without a
	 * ConcurrentModificationException; an ongoing dispatch iterates its snapshot.
	 */
	private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

	/**
	 * Gate evaluated before each dispatch; when it returns false a click is silently dropped and,
	 * for New and Add MCA Names, the mode does not change either.
	 */
	private final Supplier<Boolean> condition;

	public ButtonPanel(Supplier<Boolean> condition) {
		this.condition = condition;
		initialize();
	}

	/**
	 * This method initializes layout. 
	 * {@link GridBagLayout}
	 */
	private void initialize() {
		setLayout(new GridBagLayout());

		JLabel labelIndex = new JLabel("Index:");
		this.add(labelIndex, Utilities.gbc(0,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		this.add(getIndexLabel(), Utilities.gbc(1,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		// Both groups sit in row 0; GridBagLayout gives no space to the invisible one, so
		// whichever group is shown takes the right-hand area.
		this.add(getNormalPanel(), Utilities.gbc(2,0,1,1,1,0,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 2));
		this.add(getAlteredPanel(), Utilities.gbc(3,0,1,1,1,0,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 2));

		// Matches enableGui starting false; the getters return the instances already placed in the
		// normal group, so nothing is created twice.
		getTweakButton().setEnabled(false);
		getCloneButton().setEnabled(false);
		getAddMCANamesButton().setEnabled(false);
	}

	/**
	 * This method initializes normalPanel
	 * @return	JPanel
	 * {@link GridBagLayout}.
	 */
	private JPanel getNormalPanel() {
		// Each getter builds its component on first call and returns the same instance afterwards,
		// so setters and listeners can call them freely.
		if (normalPanel == null) {
			normalPanel = new JPanel();
			normalPanel.setLayout(new GridBagLayout());
			// Column 1 is left empty and takes no width; Tweak's weightx of 1 with an EAST anchor
			// pushes the whole row of buttons to the right edge.
			normalPanel.add(getTweakButton(), Utilities.gbc(0,0,1,1,1,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
			normalPanel.add(getCloneButton(), Utilities.gbc(2,0,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
			normalPanel.add(getNewButton(), Utilities.gbc(3,0,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
			normalPanel.add(getAddMCANamesButton(), Utilities.gbc(4,0,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		}
		return normalPanel;
	}

	/**
	 * This method initializes alteredPanel.
	 * @return JPanel
	 * {@link GridBagLayout}.
	 */
	private JPanel getAlteredPanel() {
		if (alteredPanel == null) {
			alteredPanel = new JPanel();
			alteredPanel.setLayout(new GridBagLayout());
			alteredPanel.add(getApproveButton(), Utilities.gbc(0,0,1,1,1,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
			alteredPanel.add(getCancelButton(), Utilities.gbc(1,0,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
			// Starts hidden so the panel opens in normal mode.
			alteredPanel.setVisible(false);
		}
		return alteredPanel;
	}
	/**
	 * This method initializes indexLabel
	 * @return	JLabel
	 */
	private JLabel getIndexLabel() {
		if (indexLabel == null) {
			indexLabel = new JLabel();
			Utilities.setFixedSize(indexLabel, new Dimension(30,21));
		}
		return indexLabel;
	}

	/**
	 * This method initializes tweakButton
	 * @return	JButton
	 */
	private JButton getTweakButton() {
		if (tweakButton == null) {
			tweakButton = new JButton("Tweak");
			tweakButton.setToolTipText("Change individual values without any auto settings enforced");
			Utilities.setFixedSize(tweakButton, new Dimension(80,25));
			tweakButton.setMargin(new Insets(2,5,2,5));
			tweakButton.setActionCommand(TWEAK);		
			// Tweak only forwards the click; switching to edit mode is left to tweak().
			tweakButton.addActionListener(e -> fireActionEvent(e));
		}
		return tweakButton;
	}
	/**
	 * This method initializes cloneButton
	 * @return	JButton
	 */
	private JButton getCloneButton() {
		if (cloneButton == null) {
			cloneButton = new JButton("Clone");
			cloneButton.setToolTipText("Use same properties and devices and breakdown for another server (with/without pattern replacement)");
			Utilities.setFixedSize(cloneButton, new Dimension(80,25));
			cloneButton.setMargin(new Insets(2,5,2,5));
			cloneButton.setActionCommand(CLONE);
			cloneButton.addActionListener(e -> fireActionEvent(e));
		}
		return cloneButton;
	}
	/**
	 * This method initializes addMCANamesButton
	 * @return	JButton
	 */
	private JButton getAddMCANamesButton() {
		if (addMCANamesButton == null) {
			addMCANamesButton = new JButton("Add MCA Names");
			addMCANamesButton.setToolTipText("Add multi-channel device names");
			Utilities.setFixedSize(addMCANamesButton, new Dimension(120,25));
			addMCANamesButton.setMargin(new Insets(2,5,2,5));
			addMCANamesButton.setActionCommand(MCA);
			addMCANamesButton.addActionListener(e -> {
				// The condition is checked before the mode switch, so a refused click leaves the
				// normal group showing; fireActionEvent then evaluates it a second time.
				if(condition.get()) {
					getIndexLabel().setForeground(ADDED_COLOR);
					getNormalPanel().setVisible(false);
					getAlteredPanel().setVisible(true);
					// Add mode relabels approve as "Add"; tweak() sets it back to "Apply".
					getApproveButton().setText(APPROVE_ADD);
					fireActionEvent(e);
				}});
		}
		return addMCANamesButton;
	}
	/**
	 * This method initializes newButton
	 * @return	JButton
	 */
	private JButton getNewButton() {
		if (newButton == null) {
			newButton = new JButton("New");
			newButton.setToolTipText("Add a new item");
			Utilities.setFixedSize(newButton, new Dimension(80,25));
			newButton.setMargin(new Insets(2,5,2,5));
			newButton.setActionCommand(NEW);
			newButton.addActionListener(e -> {
				// Same sequence as Add MCA Names: green index, edit group shown, approve labelled
				// "Add", then the event is forwarded.
				if (condition.get()) {
					getIndexLabel().setForeground(ADDED_COLOR);
					getNormalPanel().setVisible(false);
					getAlteredPanel().setVisible(true);
					getApproveButton().setText(APPROVE_ADD);
					fireActionEvent(e);
				}
			});
		}
		return newButton;
	}

	/**
	 * This method initializes approveButton
	 * @return	JButton
	 */
	private JButton getApproveButton() {
		if (approveButton == null) {
			approveButton = new JButton(APPROVE_EDIT);
			approveButton.setToolTipText("Apply changes to Data Collection and to Property Viewing Configurations");
			Utilities.setFixedSize(approveButton, new Dimension(80,25));
			approveButton.setMargin(new Insets(2,5,2,5));
			approveButton.setActionCommand(APPROVE);
			approveButton.addActionListener(e -> fireActionEvent(e));
		}
		return approveButton;
	}

	/**
	 * This method initializes cancelButton
	 * @return	JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			Utilities.setFixedSize(cancelButton, new Dimension(80,25));
			cancelButton.setMargin(new Insets(2,5,2,5));
			cancelButton.setActionCommand(CANCEL);
			cancelButton.addActionListener(e -> fireActionEvent(e));
		}
		return cancelButton;
	}
	/**
	 * Set the index of the selected item.
	 * @param index
	 */
	public void setIndex(int index) {
		// Any negative index blanks the label, e.g. -1 shows nothing while 0 shows "0".
		if(index >= 0) {
			getIndexLabel().setText(Integer.toString(index));
		} else {
			getIndexLabel().setText("");
		}
	}
	/**
	 * Enables or disables the tweak, clone and MCA buttons.
	 */
	public void enableTweakCloneButtons(boolean flag) {
		// Stored so later setLockedOut and setEnabled calls reuse it; e.g. panel enabled, flag
		// true, enableMCA false, not locked out gives Tweak and Clone enabled and Add MCA Names
		// disabled.
		enableGui=flag;
		getTweakButton().setEnabled(isEnabled() && flag && !lockedOut);
		getCloneButton().setEnabled(isEnabled() && flag && !lockedOut);
		getAddMCANamesButton().setEnabled(isEnabled() && flag && enableMCA && !lockedOut);
	}
	/**
	 * Recomputes every button except Cancel, which keeps the state setEnabled last gave it.
	 */
	public void setLockedOut(boolean lockedOut){
		this.lockedOut = lockedOut;
		boolean enabled = isEnabled();
		getTweakButton().setEnabled(enabled && enableGui && !lockedOut);
		getCloneButton().setEnabled(enabled && enableGui && !lockedOut);
		getNewButton().setEnabled(enabled && !lockedOut);
		getAddMCANamesButton().setEnabled(enabled && enableGui && enableMCA&&!lockedOut);
		getApproveButton().setEnabled(enabled && enableApply && !lockedOut);
	}
	public void setApplyEnabled(boolean flag) {
		enableApply=flag;
		getApproveButton().setEnabled(isEnabled() && flag && !lockedOut);
	}	
	/**
	 * Affects only Add MCA Names, which also needs enableGui true.
	 */
	public void enableADDMCANames(boolean flag) {
		enableMCA = flag;
		getAddMCANamesButton().setEnabled(isEnabled() && enableGui && flag && !lockedOut);
	}	

	@Override
	public void setEnabled(boolean flag) {
		// Returns early when nothing changes, so setEnabled(true) on an already enabled panel does
		// not reapply the flags; flag changes go through their own setters.
		if (this.isEnabled()==flag) return;
		super.setEnabled(flag);
		getTweakButton().setEnabled(flag && enableGui && !lockedOut);
		getCloneButton().setEnabled(flag && enableGui && !lockedOut);
		getNewButton().setEnabled(flag && !lockedOut);
		getAddMCANamesButton().setEnabled(flag && enableGui && enableMCA && !lockedOut);
		getApproveButton().setEnabled(flag && enableApply && !lockedOut);
		// Cancel follows only the panel's enabled state, so it stays usable while locked out.
		getCancelButton().setEnabled(flag);
	}
	/**
	 * Switches to edit mode without firing any event; the index turns red and approve reads
	 * "Apply".
	 */
	public void tweak() {
		getIndexLabel().setForeground(CHANGED_COLOR);
		getNormalPanel().setVisible(false);
		getAlteredPanel().setVisible(true);
		getApproveButton().setText(APPROVE_EDIT);
	}

	/**
	 * Same switch as the New button performs, but without checking the condition or notifying
	 * listeners.
	 */
	public void add() {
		getIndexLabel().setForeground(ADDED_COLOR);
		getNormalPanel().setVisible(false);
		getAlteredPanel().setVisible(true);
		getApproveButton().setText(APPROVE_ADD);
	}

	/**
	 * Leaves the approve text as it was; tweak() and add() set it again on the next mode switch.
	 */
	public void normal() {
		getIndexLabel().setForeground(NORMAL_COLOR);
		getAlteredPanel().setVisible(false);
		getNormalPanel().setVisible(true);
	}
	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	/**
	 * Listeners receive the original button event, so its source and action command are the
	 * pressed button's.
	 */
	private void fireActionEvent(ActionEvent e) {
		if(condition.get()) {
			actionListeners.forEach(l -> l.actionPerformed(e));
		}
	}

}
