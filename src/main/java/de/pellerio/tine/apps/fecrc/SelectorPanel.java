/*
 * Shows the engine's available subsystems as check boxes, four per row, with ALL and NONE buttons,
 * and passes the user's choice to the engine. The boxes are rebuilt from a background query at
 * startup and again on each "availableSubsystems" change. After each rebuild the boxes are
 * bulk-selected and the full selection map is sent to engine.setSubsystemsSelection. A single box
 * click sends just that subsystem through engine.setSubsystem. The panel enables itself only while
 * the engine's state machine reports NORMAL or PROPERTY.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SelectorPanel extends JPanel {
	private static final long serialVersionUID = -1159930254342357144L;
	private FECEngine engine;
	/**
	 * Keyed by subsystem, so a subsystem that appears again reuses its existing box.
	 */
	private Map<FECEngine.Subsystem, JCheckBox> checkBoxCache = new HashMap<>();
	/**
	 * Boxes currently shown, in subsystem order. It starts empty, so the setAllSelected call in
	 * initialize does nothing before the first rebuild.
	 */
	private JCheckBox[] activeCheckBoxes = new JCheckBox[0];
	private JPanel subsystemPanel;
	private JPanel cbPanel;
	private JButton selectAllButton;
	private JButton selectNoneButton;
	private JScrollPane scrollPanel;

	public SelectorPanel(FECEngine engine) {
		this.engine = engine;
		engine.getStateMachine().addStateMachineListener(new FECStateMachineListener() {
			@Override
			public void fecStateChanged(FECStateMachineEvent e) {
				// invokeLater moves the enable change onto the Swing event thread, whatever thread
				// fired the state event.
				SwingUtilities.invokeLater(() -> SelectorPanel.this.setEnabled(
						e.getFECState() == FECState.NORMAL || e.getFECState() == FECState.PROPERTY));
			}
		});
		initialize();
	}
	
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(this.getSubsystemPanel(), BorderLayout.CENTER);
		this.setAllSelected(true);
		this.engine.addPropertyChangeListener("availableSubsystems", evt -> {
			this.initializeCheckBoxes((FECEngine.Subsystem[])evt.getNewValue());
			this.setAllSelected(true);
			this.engine.setSubsystemsSelection(this.getSubSystemsSelection());
		});
		// Both engine queries run on the engine's executor, and only the box rebuild is posted
		// back to the event thread. A null context or subsystem result leaves the panel unchanged.
		this.engine.getExecutorService().execute(() -> {
			String[] ctx = this.engine.getAvailableContexts();
			if (ctx != null) {
				FECEngine.Subsystem[] subs = this.engine.getAvailableSubsystems();
				if (subs != null) {
					SwingUtilities.invokeLater(() -> {
						this.initializeCheckBoxes(subs);
						this.setAllSelected(true);
						this.engine.setSubsystemsSelection(this.getSubSystemsSelection());
					});
				}
			}
		});
	}
	
	
	/**
	 * A LinkedHashMap keeps the boxes' display order. Its keys are box names, which equal the
	 * subsystem names.
	 */
	private Map<String, Boolean> getSubSystemsSelection() {
		Map<String, Boolean> states =new LinkedHashMap<>();
		for (JCheckBox box : this.activeCheckBoxes) {
			states.put(box.getName(), box.isSelected());
		}
		return states;
	}
	
	private void setAllSelected(boolean selected) {
		for (JCheckBox box : this.activeCheckBoxes) {
			// TEST, WDOG and DMN are only ever deselected in bulk, never selected
			if ("TEST".equals(box.getName()) || "WDOG".equals(box.getName()) || "DMN".equals(box.getName())) {
				if (!selected) {
					box.setSelected(selected);
				}
			} else {
				box.setSelected(selected);	
			}
		}
	}

	private JButton getSelectAllButton() {
		if (this.selectAllButton == null) {
			this.selectAllButton = new JButton("ALL");
			Utilities.setFixedSize(this.selectAllButton, new Dimension(70,22));
			this.selectAllButton.addActionListener(e -> {
				this.setAllSelected(true);
				this.engine.setSubsystemsSelection(this.getSubSystemsSelection());
			});
		}
		return this.selectAllButton;
	}
	
	private JButton getSelectNoneButton() {
		if (this.selectNoneButton == null) {
			this.selectNoneButton = new JButton("NONE");
			Utilities.setFixedSize(this.selectNoneButton, new Dimension(70,22));
			this.selectNoneButton.addActionListener(e -> {
				this.setAllSelected(false);
				this.engine.setSubsystemsSelection(this.getSubSystemsSelection());
			});
		}
		return this.selectNoneButton;
	}
	
	/**
	 * A single shared instance, so it can be removed from and re-added to cached boxes by
	 * identity.
	 */
	private ActionListener checkBoxAction = e -> {
		JCheckBox source = (JCheckBox)e.getSource();
		this.engine.setSubsystem(source.getName(), source.isSelected());
	};
	
	/**
	 * Old boxes leave the panel first, and a null array leaves it empty. New boxes start at their
	 * subsystem's default; cached boxes are reset to unselected with this listener detached. The
	 * grid places box i at column i % 4 and row i / 4, so box 5 lands at column 1, row 1.
	 */
	private void initializeCheckBoxes(FECEngine.Subsystem[] subsystems) {
		for (JCheckBox box : this.activeCheckBoxes) {
			this.getCBPanel().remove(box);
		}
		if (subsystems == null) {
			this.activeCheckBoxes = new JCheckBox[0];
			return;
		}
		this.activeCheckBoxes = new JCheckBox[subsystems.length];
		for (int i = 0; i < subsystems.length; i++) {
			JCheckBox cb = this.checkBoxCache.get(subsystems[i]);
			if (cb == null) {
				cb = new JCheckBox(subsystems[i].name);
				cb.setName(subsystems[i].name);
				cb.setToolTipText(subsystems[i].description);
				cb.setSelected(subsystems[i].defaultSelected);
				cb.addActionListener(this.checkBoxAction);
			} else {
				cb.removeActionListener(this.checkBoxAction);
				cb.setSelected(false);
				cb.addActionListener(this.checkBoxAction);
			}
			this.getCBPanel().add(cb, Utilities.gbc(i % 4, i / 4, 1, 1, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
			this.checkBoxCache.put(subsystems[i], cb);
			this.activeCheckBoxes[i] = cb;
		}
		BoundedRangeModel model = this.getScrollPanel().getVerticalScrollBar().getModel();
		model.setValue(model.getMaximum());
		// The null old value means the event always fires, even for identical box arrays.
		this.firePropertyChange("checkBoxes", null, this.activeCheckBoxes);
	}
	
	private JPanel getSubsystemPanel() {
		if (this.subsystemPanel == null) {
			this.subsystemPanel = new JPanel(new BorderLayout());
			this.subsystemPanel.setBorder(BorderFactory.createTitledBorder("Selected Subsystems"));
			this.subsystemPanel.add(this.getScrollPanel(), BorderLayout.CENTER);
			JPanel p = new JPanel(new GridBagLayout());
			p.add(this.getSelectAllButton(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
			p.add(this.getSelectNoneButton(), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
			this.subsystemPanel.add(p, BorderLayout.SOUTH);
		}
		return this.subsystemPanel;
	}
	
	private JScrollPane getScrollPanel() {
		if (this.scrollPanel == null) {
			this.scrollPanel = new JScrollPane(this.getCBPanel());
		}
		return this.scrollPanel;	
	}
	
	private JPanel getCBPanel() {
		if (cbPanel == null) {
			this.cbPanel = new JPanel(new GridBagLayout());
		}
		return this.cbPanel;
	}
	
	/**
	 * Only boxes currently shown are toggled; cached boxes that are not shown keep their state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (JCheckBox c : this.activeCheckBoxes) {
			if (c != null) {
				c.setEnabled(enabled);
			}
		}
		this.getSelectAllButton().setEnabled(enabled);
		this.getSelectNoneButton().setEnabled(enabled);
	}
}
