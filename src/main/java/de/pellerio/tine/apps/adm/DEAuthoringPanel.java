/*
 * Provides a one-row Swing panel with an index label and two button groups that take turns on
 * screen: a normal group (Edit, Clone, New) and an altered group (Apply or Add, Cancel). Edit,
 * Clone and New hide the normal group, show the altered group, recolour the index label and fire
 * the matching DEEvent constant through the shared DEEventSource. Apply and Cancel switch back and
 * fire APPROVE or REFUSE. Every component is built lazily by its getter, so repeated calls return
 * the same instance. Two flags remember the caller's enable wishes so that setEnabled can turn the
 * panel back on without re-enabling buttons that were switched off.
 */
package de.pellerio.tine.apps.adm;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Defines a panel that handles authoring changes for data browser.
 * <br>
 * <b>Warning</b><br>
 * Note: The name of the Java file and the public class must match.
 * 
 */
public class DEAuthoringPanel extends JPanel {

	private static final long	serialVersionUID	= 1L;

    /**
     * Index label colour while no change is pending; approve and cancel both restore it.
     */
    private static final Color  NORMAL_COLOR        = Color.BLACK;

    /**
     * Index label colour while an existing entry is being edited, set by edit().
     */
    private static final Color  CHANGED_COLOR       = Color.RED;
    
    /**
     * Index label colour while a cloned or new entry is pending.
     */
    private static final Color  ADDED_COLOR         = Color.GREEN;
    
    /**
     * Approve button text after Clone or New. One button serves both cases, so its text is reset
     * on each switch.
     */
    private static final String APPROVE_ADD         = "Add";
    
    /**
     * Approve button text after Edit; it matches the text the button is created with.
     */
    private static final String APPROVE_EDIT        = "Apply";
    
    private JLabel              indexLabel;

    private JButton             editButton;
    
    private JButton             cloneButton;
    
    private JButton             newButton;
    
    private JButton             approveButton;
    
    private JButton             refuseButton;
    
    /**
     * Holds Edit, Clone and New. After any button action exactly one of this panel and
     * alteredPanel is visible.
     */
    private JPanel              normalPanel;

    /**
     * Holds the approve and refuse buttons and starts hidden.
     */
    private JPanel              alteredPanel;

    /**
     * Receives every event this panel fires. It is read only when a button is clicked, so a null
     * value fails at the first click rather than at construction.
     */
    private DEEventSource       eventSource;
    
    /**
     * Last value passed to enableEditCloneButtons. It starts false, which matches initialize
     * disabling Edit and Clone.
     */
    private boolean             enableGui;
    
    /**
     * Starts true because the New button is enabled from the start, so setEnabled(true) keeps it
     * usable unless enableNewButton(false) was called.
     */
    private boolean             enableNew = true;

    /**
     * Constructor.
     * 
     * @param eventSource references the event source.
     */
    public DEAuthoringPanel(final DEEventSource eventSource) {
        this.eventSource = eventSource;
        initialize();
    }

    /**
     * Initialises the GUI elements for the panel.
     */
    private void initialize() {
        // Lays out four cells in a single row: caption, index value, normal group, altered group.
        // Only the two group cells have weightx 1.0, so they take all extra width.
        setLayout(new GridBagLayout());
        final JLabel labelIndex = new JLabel("Index:"); //$NON-NLS-1$
        labelIndex.setMinimumSize(new java.awt.Dimension(50, 21));
        labelIndex.setMaximumSize(new java.awt.Dimension(50, 21));
        labelIndex.setPreferredSize(new java.awt.Dimension(50, 21));
        add(labelIndex, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(2, 2, 2, 2), 0, 0));
        add(getIndexLabel(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(2, 2, 2, 2), 0, 0));
        add(getNormalPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 
                new Insets(2, 2, 2, 2), 0, 0));
        add(getAlteredPanel(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 
                new Insets(2, 2, 2, 2), 0, 0));
        // Edit and Clone need a current entry, so they stay disabled until
        // enableEditCloneButtons(true); New stays enabled.
        getEditButton().setEnabled(false);
        getCloneButton().setEnabled(false);
    }

    /**
     * @return the normalPanel
     */
    private JPanel getNormalPanel() {
        // Builds the panel and its three buttons on the first call only, so initialize and the
        // listeners all share one instance.
        if (null == normalPanel) {
            normalPanel = new JPanel();
            normalPanel.setLayout(new GridBagLayout());
            normalPanel.add(getEditButton(), new GridBagConstraints(0, 0, 
                    1, 1, 0f, 0f, GridBagConstraints.EAST, 
                    GridBagConstraints.NONE, 
                    new Insets(2, 2, 2, 2), 0, 0));
            normalPanel.add(getCloneButton(), new GridBagConstraints(1, 0, 
                    1, 1, 0f, 0f, GridBagConstraints.EAST, 
                    GridBagConstraints.NONE, 
                    new Insets(2, 2, 2, 2), 0, 0));
            normalPanel.add(getNewButton(), new GridBagConstraints(2, 0, 
                    1, 1, 0f, 0f, GridBagConstraints.WEST, 
                    GridBagConstraints.NONE, 
                    new Insets(2, 2, 2, 2), 0, 0));
        }
        return normalPanel;
    }

    /**
     * Obtains the <code>alteredPanel</code>.
     * 
     * @return the alteredPanel
     */
    private JPanel getAlteredPanel() {
        if (null == alteredPanel) {
            alteredPanel = new JPanel();
            alteredPanel.setLayout(new GridBagLayout());
            alteredPanel.add(getApproveButton(), new GridBagConstraints(0, 0, 
                    1, 1, 0f, 0f, GridBagConstraints.EAST, 
                    GridBagConstraints.NONE, 
                    new Insets(2, 2, 2, 2), 0, 0));
            alteredPanel.add(getRefuseButton(), new GridBagConstraints(1, 0, 
                    1, 1, 0f, 0f, GridBagConstraints.WEST, 
                    GridBagConstraints.NONE, 
                    new Insets(2, 2, 2, 2), 0, 0));
            // Hidden until an Edit, Clone or New action starts a pending change.
            alteredPanel.setVisible(false);
        }
        return alteredPanel;
    }

    /**
     * Obtains the <code>indexLabel</code>.
     * 
     * @return the indexLabel
     */
    private JLabel getIndexLabel() {
        if (null == indexLabel) {
            indexLabel = new JLabel();
            // A fixed 50x21 size keeps the row from shifting when the number of digits changes.
            indexLabel.setMinimumSize(new java.awt.Dimension(50, 21));
            indexLabel.setMaximumSize(new java.awt.Dimension(50, 21));
            indexLabel.setPreferredSize(new java.awt.Dimension(50, 21));
        }
        return indexLabel;
    }

    /**
     * Obtains the main Edit button.
     * 
     * @return the edit button.
     */
    private JButton getEditButton() {
        if (null == editButton) {
            editButton = new JButton("Edit");
            editButton.setMinimumSize(new java.awt.Dimension(80, 25));
            editButton.setMaximumSize(new java.awt.Dimension(80, 25));
            editButton.setPreferredSize(new java.awt.Dimension(80, 25));
            editButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
            editButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    // The panel switches to the altered group before EDIT is fired, so listeners
                    // already see the pending-change layout.
                    edit();
                    eventSource.fireDEEvent(this, DEEvent.EDIT);
                }
            });
        }
        return editButton;
    }

    /**
     * Obtains the main Clone button.
     * 
     * @return the clone button.
     */
    private JButton getCloneButton() {
        if (null == cloneButton) {
            cloneButton = new JButton("Clone");
            cloneButton.setMinimumSize(new java.awt.Dimension(80, 25));
            cloneButton.setMaximumSize(new java.awt.Dimension(80, 25));
            cloneButton.setPreferredSize(new java.awt.Dimension(80, 25));
            cloneButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
            cloneButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    // Clone uses the same visual state as New but fires CLONE, leaving listeners
                    // to copy the current entry.
                    getIndexLabel().setForeground(ADDED_COLOR);
                    getNormalPanel().setVisible(false);
                    getAlteredPanel().setVisible(true);
                    // Edit may have left the text as Apply, so it is set to Add here on every
                    // clone.
                    getApproveButton().setText(APPROVE_ADD);
                    eventSource.fireDEEvent(this, DEEvent.CLONE);
                }
            });
        }
        return cloneButton;
    }

    /**
     * Obtains the main New button.
     * 
     * @return the new button.
     */
    private JButton getNewButton() {
        if (null == newButton) {
            newButton = new JButton("New");
            newButton.setMinimumSize(new java.awt.Dimension(80, 25));
            newButton.setMaximumSize(new java.awt.Dimension(80, 25));
            newButton.setPreferredSize(new java.awt.Dimension(80, 25));
            newButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
            newButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    // Same switch as Clone; only the fired constant, NEW, differs.
                    getIndexLabel().setForeground(ADDED_COLOR);
                    getNormalPanel().setVisible(false);
                    getAlteredPanel().setVisible(true);
                    getApproveButton().setText(APPROVE_ADD);
                    eventSource.fireDEEvent(this, DEEvent.NEW);
                }
            });
        }
        return newButton;
    }

    /**
     * Obtains the approve button.
     * 
     * @return the approve button.
     */
    private JButton getApproveButton() {
        if (null == approveButton) {
            // Text starts as Apply and is overwritten by edit(), Clone or New before the altered
            // group is first shown.
            approveButton = new JButton("Apply");
            approveButton.setMinimumSize(new java.awt.Dimension(80, 25));
            approveButton.setMaximumSize(new java.awt.Dimension(80, 25));
            approveButton.setPreferredSize(new java.awt.Dimension(80, 25));
            approveButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
            approveButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    // Approve does not record whether Edit, Clone or New came before, so listeners
                    // must track which of EDIT, CLONE or NEW preceded APPROVE.
                    getIndexLabel().setForeground(NORMAL_COLOR);
                    getAlteredPanel().setVisible(false);
                    getNormalPanel().setVisible(true);
                    eventSource.fireDEEvent(this, DEEvent.APPROVE);
                }
            });
        }
        return approveButton;
    }

    /**
     * Obtains the cancel edition button.
     * 
     * @return the cancel edition button.
     */
    private JButton getRefuseButton() {
        if (null == refuseButton) {
            refuseButton = new JButton("Cancel");
            refuseButton.setMinimumSize(new java.awt.Dimension(80, 25));
            refuseButton.setMaximumSize(new java.awt.Dimension(80, 25));
            refuseButton.setPreferredSize(new java.awt.Dimension(80, 25));
            refuseButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
            refuseButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    // Delegates to cancel(), so a click and a direct cancel() call both restore
                    // the layout and fire REFUSE.
                    cancel();
                }
            });
        }
        return refuseButton;
    }

    /**
     * Defines the current indexed number.
     * 
     * @param index represents the current index.
     */
    public void setIndex(final int index) {
        // Negative values clear the label, for example setIndex(-1) shows an empty label, while
        // setIndex(0) shows 0 and setIndex(3) shows 3.
        if (index >= 0) {
            getIndexLabel().setText(Integer.toString(index));
        } else {
            getIndexLabel().setText(""); //$NON-NLS-1$
        }
    }

    /**
     * Enables edit buttons in this panel.
     * 
     * @param flag represents the enabled state.
     */
    public void enableEditCloneButtons(final boolean flag) {
    	// Stored so that a later setEnabled(true) re-enables Edit and Clone only if this flag
    	// allows it.
    	enableGui = flag;
        getEditButton().setEnabled(flag);
        getCloneButton().setEnabled(flag);
    }
    
    /**
     * Enables the new button.
     * 
     * @param enable represents the enabled state.
     */
    public void enableNewButton(final boolean enable) {
    	// Stored for the same reason as enableGui, so setEnabled does not override it.
    	enableNew = enable;
        getNewButton().setEnabled(enable);
    }

    /**
     * Enables/disables all components.
     * 
     * @see javax.swing.JPanel#setEnabled(boolean)
     * 
     * @param enabled the enable state.
     */
    public void setEnabled(final boolean enabled) {
    	// Returns early when the state is unchanged, so the buttons are recomputed only on a real
    	// transition. A JPanel starts enabled, so an initial setEnabled(true) does nothing.
    	if ( isEnabled() == enabled ) return;
    	super.setEnabled(enabled);
        // Example: after enableEditCloneButtons(false), a call to setEnabled(false) followed by
        // setEnabled(true) leaves Edit and Clone disabled, because true && false is false.
        getEditButton().setEnabled(enabled && enableGui);
        getCloneButton().setEnabled(enabled && enableGui);
        getNewButton().setEnabled(enabled && enableNew);
        // Approve and Cancel have no flag of their own and simply follow the panel state.
        getApproveButton().setEnabled(enabled);
        getRefuseButton().setEnabled(enabled);
    }

    /**
     * Shows the Apply/Cancel panel for editing the current entry.
     */
    public void edit() {
        // Does the same switch as the Clone and New handlers but with the edit colour and Apply
        // text. Unlike them, it fires no event, because the Edit button fires EDIT itself.
        getIndexLabel().setForeground(CHANGED_COLOR);
        getNormalPanel().setVisible(false);
        getAlteredPanel().setVisible(true);
        getApproveButton().setText(APPROVE_EDIT);
    }

    /**
     * User cancel the action
     */
    public void cancel() {
        getIndexLabel().setForeground(NORMAL_COLOR);
        getAlteredPanel().setVisible(false);
        getNormalPanel().setVisible(true);
        // Fires REFUSE with the panel as the source, after the layout has been restored.
        this.eventSource.fireDEEvent(this, DEEvent.REFUSE);
    }

}
