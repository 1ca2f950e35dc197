/*
 * Swing panel that edits the reference trace of whichever TraceChannel the ScopeTraceEngine
 * reports as selected. The constructor subscribes to the engine's selectedChannel property.
 * setChannel then moves this panel's own PropertyChangeListener from the previous channel to the
 * new one and copies that channel's flags into the check boxes and radio buttons. User actions are
 * forwarded to the current channel, loading a reference file runs on the engine's executor, and
 * channel events are applied on the Swing thread through propertyChange. Show All and Hide All act
 * on the engine's full channel list, independent of the selection.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("ucd")
public class ReferencePanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private JCheckBox referenceCheckBox;
	private JCheckBox relativeToReferenceBox;

	private JRadioButton defaultReferenceButton;
	private JRadioButton userReferenceButton;

	private JButton saveToServerButton;
	private JButton saveToFileButton;
	private JButton loadFromFileButton;
	private JButton grabUserValuesButton;

	private JLabel selectTraceLabel;

	/**
	 * Null while no trace is selected; most handlers wrap it in Optional, so a click without a
	 * channel does nothing.
	 */
	private TraceChannel channel;
	private JButton showAllReferencesButton;
	private JButton hideAllReferencesButton;

	private ScopeTraceEngine engine;

	public ReferencePanel(ScopeTraceEngine engine) {
		super();

		this.engine = engine;

		initialize();

		// Registered after initialize so that setChannel finds every component already created.
		this.engine.addPropertyChangeListener("selectedChannel",
				PropertyChangeListenerAdapter.p(this::setChannel));

	}

	private void initialize() {

		this.setLayout(new GridBagLayout());

		// ///////////////////// Labels //////////////////////////////
		selectTraceLabel = new JLabel("Select Trace");

		referenceCheckBox = new JCheckBox("Show Ref.");
		// Forwards the box state to the current channel; with no channel the click only changes
		// the box.
		referenceCheckBox.addItemListener(ItemListenerAdapter
				.stateChanged(e -> Optional.ofNullable(channel).ifPresent(c -> channel.setReferenceEnabled(e))));
		relativeToReferenceBox = new JCheckBox("Subtract Ref.");
		relativeToReferenceBox.addItemListener(ItemListenerAdapter
				.stateChanged(e -> Optional.ofNullable(channel).ifPresent(c -> channel.setRelativeToReference(e))));

		// ///////////////////// Select Source /////////////////////////////////
		defaultReferenceButton = new JRadioButton("Default");
		defaultReferenceButton.addItemListener(ItemListenerAdapter
				.selected(e -> Optional.ofNullable(channel).ifPresent(c -> c.setUseDefaultReference(true))));
		userReferenceButton = new JRadioButton("User Selected");
		userReferenceButton.addItemListener(ItemListenerAdapter
				.selected(e -> Optional.ofNullable(channel).ifPresent(c -> c.setUseDefaultReference(false))));
		new AdvancedButtonGroup(defaultReferenceButton, userReferenceButton);
		// Selected while channel is still null, so the default button's listener finds nothing to
		// update.
		defaultReferenceButton.setSelected(true);

		// ////////////////////// Save, Load and Grab Data ///////////////////////
		grabUserValuesButton = new JButton(IconHelper.createIcon("icons/general/ComposeMail16.gif"));
		grabUserValuesButton.setMargin(new Insets(2, 2, 2, 2));
		grabUserValuesButton.setToolTipText("Save the Selected Trace As a Reference");
		grabUserValuesButton.addActionListener(e -> Optional.ofNullable(channel).ifPresent(c -> c.grabReference()));

		saveToServerButton = new JButton(IconHelper.createIcon("icons/general/SendMail16.gif"));
		saveToServerButton.setMargin(new Insets(2, 2, 2, 2));
		saveToServerButton.setToolTipText("Store Reference To Server");
		saveToServerButton.addActionListener(e -> Optional.ofNullable(channel).ifPresent(c -> {
			// Only a YES answer in the confirmation dialog, parented to the engine's application
			// window, asks the channel to save its reference on the server.
			if (JOptionPane.showConfirmDialog(engine.getApplication(),
					"Would you like to trigger the server to store the current trace as a Reference?",
					"Save Reference", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
				c.saveReference();
		}));

		saveToFileButton = new JButton(IconHelper.createIcon("icons/general/Save16.gif"));
		saveToFileButton.setMargin(new Insets(2, 2, 2, 2));
		saveToFileButton.setToolTipText("Save Reference Trace To File");
		// The dialog is opened with true here and false in the load handler. A null file skips the
		// save; otherwise the engine writes the channel's reference data under its full name.
		saveToFileButton.addActionListener(e -> Optional
				.ofNullable(LoadSaveDialog.showDialog(true, engine.getRecentFiles()))
				.ifPresent(file -> engine.saveReferenceTrace(file, channel.getReferenceData(),
						channel.getFullName())));

		loadFromFileButton = new JButton(IconHelper.createIcon("icons/general/Open16.gif"));
		loadFromFileButton.setMargin(new Insets(2, 2, 2, 2));
		loadFromFileButton.setToolTipText("Load Reference Trace From File");
		loadFromFileButton.addActionListener(e -> {

			// The file is chosen on the Swing thread before the task is queued; reading it is left
			// to the executor.
			File file = LoadSaveDialog.showDialog(false, engine.getRecentFiles());

			engine.getExecutorService().execute(() -> {
				// The channel is read once when the task runs, so the loaded data goes to that
				// channel even if the selection changes while the file is read.
				TraceChannel ch = channel;
				if (ch == null || file == null)
					return;

				double[] reference = engine.loadReferenceTrace(file);

				// A null result is reported as an invalid file. The dialog is posted to the Swing
				// thread because this code runs on an executor thread.
				if (reference == null)
					Utilities.executeOnSwingThread(() -> JOptionPane.showMessageDialog(null,
							"There was an error opening file '" + file.getName() + "'.\n"
							+ "The file does not contain a valid reference trace.", "Reference Loading Error",
							JOptionPane.ERROR_MESSAGE));
				else
					ch.setUserReferenceData(reference, System.currentTimeMillis());
			});

		});

		JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 2, 2));
		Utilities.addToGridPanel(buttonPanel,
				grabUserValuesButton, loadFromFileButton, saveToFileButton, saveToServerButton);

		// /////////////////////////// Enable and Disable All ///////////////////////
		showAllReferencesButton = new JButton("Show All");
		showAllReferencesButton.setMargin(new Insets(1, 1, 1, 1));
		// Only visible channels are touched; for each one the default reference is chosen before
		// the reference is switched on.
		showAllReferencesButton.addActionListener(e -> Arrays.stream(engine.getTraceChannels())
				.filter(TraceChannel::isVisible)
				.peek(c -> c.setUseDefaultReference(true))
				.forEach(c -> c.setReferenceEnabled(true)));

		hideAllReferencesButton = new JButton("Hide All");
		hideAllReferencesButton.setMargin(new Insets(1, 1, 1, 1));
		// Unlike Show All, this disables the reference on every channel, visible or not.
		hideAllReferencesButton.addActionListener(
				e -> Arrays.stream(engine.getTraceChannels()).forEach(c -> c.setReferenceEnabled(false)));

		JPanel allPanel = new JPanel(new GridLayout(1, 2, 2, 2));
		Utilities.addToGridPanel(allPanel, showAllReferencesButton, hideAllReferencesButton);

		this.add(selectTraceLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				0, 2, 0, 2));
		this.add(referenceCheckBox, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				0, 2, 0, 2));
		this.add(relativeToReferenceBox, Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 0, 2, 2, 2));
		this.add(defaultReferenceButton, Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				0, 2, 0, 2));
		this.add(userReferenceButton, Utilities.gbc(0, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				0, 2, 2, 2));
		this.add(buttonPanel, Utilities.gbc(0, 5, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, 0, 2, 0, 2));
		this.add(allPanel, Utilities.gbc(0, 6, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 2, 2,
				0, 2));

		// Channel-dependent controls start disabled until setChannel or setEnabled finds a
		// selected channel; Show All and Hide All stay usable.
		Arrays.asList(referenceCheckBox, relativeToReferenceBox, defaultReferenceButton, userReferenceButton,
				saveToServerButton, saveToFileButton, loadFromFileButton, grabUserValuesButton)
				.forEach(c -> c.setEnabled(false));
	}

	private void setChannel(TraceChannel channel) {

		// Detaches from the previous channel first so its later events no longer update these
		// controls.
		Optional.ofNullable(this.channel).ifPresent(c -> c.removePropertyChangeListener(this));

		this.channel = channel;
		// Controls need both a selected channel and an enabled panel.
		boolean b = (channel != null) && isEnabled();

		Arrays.asList(saveToFileButton, loadFromFileButton, grabUserValuesButton, referenceCheckBox,
				relativeToReferenceBox, userReferenceButton).forEach(c -> c.setEnabled(b));

		// Short-circuiting on b keeps isReferenceSupported from being called when channel is null.
		defaultReferenceButton.setEnabled(b && channel.isReferenceSupported());

		if (channel == null) {
			selectTraceLabel.setText("Select Trace");
			defaultReferenceButton.setSelected(true);
			Arrays.asList(saveToServerButton, referenceCheckBox, relativeToReferenceBox)
					.forEach(c -> c.setSelected(false));
			saveToServerButton.setEnabled(false);

			grabUserValuesButton.setToolTipText("Save the Selected Trace As a Reference");

		} else {
			referenceCheckBox.setSelected(channel.isReferenceEnabled());
			relativeToReferenceBox.setSelected(channel.isRelativeToReference());

			saveToServerButton.setEnabled(channel.isSaveReferenceSupported() && isEnabled());

			// The user-selected source is offered only when the channel holds non-empty user
			// reference data.
			userReferenceButton.setEnabled(
					channel.getUserReferenceData() != null && channel.getUserReferenceData().length > 0 && isEnabled());
			// this.channel already points at the new channel, so item listeners fired by these
			// selections write to it. If the default source is unavailable but user data exists,
			// the user button is forced on. For example, a channel without reference support but
			// with loaded user data ends with User Selected chosen.
			userReferenceButton.setSelected(!channel.isUseDefaultReference());
			if (defaultReferenceButton.isEnabled())
				defaultReferenceButton.setSelected(channel.isUseDefaultReference());
			else if (userReferenceButton.isEnabled())
				userReferenceButton.setSelected(true);

			// Subscribed only after the controls were synced, so its events adjust an already
			// consistent state.
			channel.addPropertyChangeListener(this);
			selectTraceLabel.setText(channel.getConnectionParameters().getDeviceName());
			grabUserValuesButton.setToolTipText("Save the Selected Trace As a Reference for "
					+ channel.getConnectionParameters().getDeviceName() + " (" + channel.getDescription() + ")");

		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Channel events can arrive off the Swing thread, for example after setUserReferenceData
		// from the load task, so handling is moved onto it.
		Utilities.executeOnSwingThread(() -> {

			String propertyName = evt.getPropertyName();

			// Only these two properties are mirrored; other channel events are ignored.
			if ("userReferenceData".equals(propertyName)) {
				TraceChannel ch = (TraceChannel) evt.getSource();
				userReferenceButton
						.setEnabled(ch.getUserReferenceData() != null && ch.getUserReferenceData().length > 0
								&& isEnabled());
			} else if ("referenceEnabled".equals(propertyName)) {
				referenceCheckBox.setSelected(((TraceChannel) evt.getSource()).isReferenceEnabled());
			}
		});
	}

	/**
	 * Combines the panel flag with each control's channel precondition, mirroring the checks in
	 * setChannel, so re-enabling the panel restores the right subset of controls.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		Arrays.asList(saveToFileButton, relativeToReferenceBox, referenceCheckBox, loadFromFileButton,
				grabUserValuesButton).forEach(c -> c.setEnabled(enabled && channel != null));

		showAllReferencesButton.setEnabled(enabled);
		hideAllReferencesButton.setEnabled(enabled);

		boolean b = (channel != null) && channel.isReferenceSupported();
		defaultReferenceButton.setEnabled(enabled && b);

		b = (channel != null) && channel.isSaveReferenceSupported();
		saveToServerButton.setEnabled(enabled && b);

		b = (channel != null) && (channel.getUserReferenceData() != null) && (channel.getUserReferenceData().length > 0);
		userReferenceButton.setEnabled(enabled && b);
	}

}
