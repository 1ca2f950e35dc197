/*
 * Swing panel for choosing how many past traces are kept: none, an unbounded number, or a depth of
 * 1 to 100 set in a spinner, plus a button that clears what is stored. The state lives in three
 * fields that are published as bound properties named persistenceEnabled,
 * infinitePersistenceEnabled and persistenceDepth via firePropertyChange, so owners listen on this
 * panel rather than on its widgets. Widget listeners call the public setters, and the setters push
 * the value back into the widgets. Each setter returns early when the value is unchanged, which
 * ends that round trip after one pass. Whether the spinner and clear button are enabled is
 * recomputed from the flags and the panel's own enabled state.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

@SuppressWarnings("ucd")
public class PersistencePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JRadioButton noneRadioButton;
	private JRadioButton infiniteRadioButton;
	private JRadioButton persistenceRadioButton;
	private JSpinner persistenceSpinner;
	private SpinnerNumberModel spinnerModel;

	private JButton clearButton;

	/**
	 * Starts true while initialize ends by selecting None; setPersistenceEnabled ignores any call
	 * whose value equals this field.
	 */
	private boolean persistenceEnabled = true;
	private boolean infinitePersistenceEnabled = false;
	/**
	 * Matches the spinner model's initial value of 10, so the field and the spinner agree before
	 * any event.
	 */
	private int persistenceDepth = 10;

	public PersistencePanel() {
		super();
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		noneRadioButton = new JRadioButton("None");
		noneRadioButton.addItemListener(ItemListenerAdapter.not(this::setPersistenceEnabled));

		infiniteRadioButton = new JRadioButton("Infinite");
		infiniteRadioButton.addItemListener(ItemListenerAdapter.stateChanged(this::setInfinitePersistenceEnabled));

		persistenceRadioButton = new JRadioButton("Memory");
		AdvancedButtonGroup.of(noneRadioButton, infiniteRadioButton, persistenceRadioButton);

		// Initial 10, range 1 to 100, step 1. The bounds limit what the user can pick, while
		// setPersistenceDepth puts its argument into the model as given, as the clear button does
		// with 0.
		spinnerModel = new SpinnerNumberModel(10, 1, 100, 1);
		persistenceSpinner = new JSpinner(spinnerModel);
		persistenceSpinner.setToolTipText("Traces stored Memory");
		// When setPersistenceDepth itself updated the model, this listener calls back with the
		// same number and the equality guard stops it.
		persistenceSpinner.addChangeListener(e -> setPersistenceDepth(spinnerModel.getNumber().intValue()));

		clearButton = new JButton(IconHelper.createIcon("icons/general/Delete16.gif"));
		clearButton.setMargin(new Insets(0, 0, 0, 0));
		Dimension dim = new Dimension(18, 18);
		Utilities.setFixedSize(clearButton, dim);
		clearButton.setToolTipText("Clear the persistence cache");
		// dropping to depth 0 and back empties the stored traces
		clearButton.addActionListener(e -> {
			// Saved first because setPersistenceDepth(0) overwrites the field; with depth 25,
			// listeners see 25 to 0 and then 0 to 25, and the spinner ends back at 25.
			int depth = getPersistenceDepth();
			setPersistenceDepth(0);
			setPersistenceDepth(depth);
		});

		add(noneRadioButton, Utilities.gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, 0, 0, 1, 0));
		add(infiniteRadioButton, Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, 0, 0, 1, 0));
		add(persistenceRadioButton, Utilities.gbc(0, 2, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, 0, 0, 1, 0));

		add(persistenceSpinner, Utilities.gbc(0, 3, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE));
		add(clearButton, Utilities.gbc(1, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));

		// Done last so the listener fired by this selection finds the spinner and clear button
		// already built.
		noneRadioButton.setSelected(true);
	}

	public void setPersistenceEnabled(boolean enabled) {

		if (this.persistenceEnabled == enabled)
			return;

		this.persistenceEnabled = enabled;
		// Keeps the None button in step when the setter is called from code; when the None
		// button's own event led here, its selection already matches.
		noneRadioButton.setSelected(!this.persistenceEnabled);
		persistenceSpinner.setEnabled(this.persistenceEnabled && !infinitePersistenceEnabled && isEnabled());
		clearButton.setEnabled(this.persistenceEnabled && isEnabled());

		// The old value is the negation of the new one because the guard above lets only real
		// changes through.
		firePropertyChange("persistenceEnabled", !this.persistenceEnabled, this.persistenceEnabled);
	}

	public void setInfinitePersistenceEnabled(boolean enabled) {
		if (this.infinitePersistenceEnabled == enabled)
			return;

		this.infinitePersistenceEnabled = enabled;
		infiniteRadioButton.setSelected(this.infinitePersistenceEnabled);
		persistenceSpinner
				.setEnabled(this.persistenceEnabled && !this.infinitePersistenceEnabled && isEnabled());
		clearButton.setEnabled(this.persistenceEnabled && !this.infinitePersistenceEnabled && isEnabled());

		firePropertyChange("infinitePersistenceEnabled", !this.infinitePersistenceEnabled,
				this.infinitePersistenceEnabled);
	}

	public void setPersistenceDepth(int depth) {
		if (this.persistenceDepth == depth)
			return;

		int oldValue = this.persistenceDepth;
		this.persistenceDepth = depth;
		// Setting the model fires the spinner's change listener, which re-enters here with the
		// same depth and returns at the guard.
		spinnerModel.setValue(depth);

		firePropertyChange("persistenceDepth", oldValue, this.persistenceDepth);
	}

	public int getPersistenceDepth() {
		return persistenceDepth;
	}

	public boolean isPersistenceEnabled() {
		return persistenceEnabled;
	}

	public boolean isInfinitePersistenceEnabled() {
		return infinitePersistenceEnabled;
	}

	/**
	 * Radio buttons simply follow the panel flag, while the spinner and clear button also need
	 * persistence on and infinite off.
	 */
	@Override
	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);

		persistenceSpinner.setEnabled(enabled && persistenceEnabled && !infinitePersistenceEnabled);
		clearButton.setEnabled(enabled && persistenceEnabled && !infinitePersistenceEnabled);
		infiniteRadioButton.setEnabled(enabled);
		persistenceRadioButton.setEnabled(enabled);
		noneRadioButton.setEnabled(enabled);
	}
}
