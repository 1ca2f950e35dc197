/*
 * A modal dialog for picking a context, trigger, server, device and property from five editable,
 * autocompleting combo boxes, all backed by a shared Selector that holds the choice lists and
 * current selections. Data flows both ways: property-change listeners copy new lists and
 * selections from the Selector into the combos, while Enter in a combo editor or a closing popup
 * sends the user's choice back to the Selector. Both directions are ignored unless the showing
 * flag is set, and show() sets it only while the modal setVisible call blocks. OK builds a
 * ChannelConfig from the Selector's selections, which show() then returns; Cancel, closing the
 * window or an empty server yields null.
 */
package de.pellerio.tine.apps.eadm.config;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.KeyPressAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

@AutoScalable
public class SelectorDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JComboBox<String> contextCombo;
	private JComboBox<String> triggerCombo;
	private JComboBox<String> deviceServerCombo;
	private JComboBox<String> deviceNameCombo;
	private JComboBox<String> devicePropertyCombo;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Holds both the choice lists and the selections; the combos only mirror it, and the OK
	 * handler reads its selections rather than the combos' text.
	 */
	private final Selector selector;
	/**
	 * Result of show(): cleared when show() starts and on Cancel, and set only by OK when a
	 * non-empty server is selected.
	 */
	private ChannelConfig selectedConfig;
	/**
	 * True only while show() blocks in setVisible; each listener returns early otherwise, so
	 * Selector changes made while the dialog is hidden never reach the combos.
	 */
	private boolean showing;

	/**
	 * Commits the combo's current item to the Selector when its popup closes, passing true as the
	 * flag argument; opening and cancelling do nothing.
	 */
	private class PopupListener implements PopupMenuListener {

		private final BiConsumer<String, Boolean> consumer;
		private final JComboBox<String> combo;

		PopupListener(BiConsumer<String, Boolean> c, JComboBox<String> combo) {
			consumer = c;
			this.combo = combo;
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if (!showing) {
				return;
			}
			consumer.accept((String) combo.getSelectedItem(), true);
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
		}

	}

	/**
	 * On Enter, compares the combo's item with the Selector's current one: for example, with
	 * context "A" selected, Enter on "A" calls reselect(true), while Enter on "B" calls
	 * select("B", true).
	 */
	private class KeyListener extends KeyAdapter {
		private final JComboBox<String> combo;
		private final Consumer<Boolean> reselect;
		private final BiConsumer<String, Boolean> select;
		private final Supplier<String> selectedProvider;

		KeyListener(
			final JComboBox<String> combo,
			final Supplier<String> selectedProvider,
			final Consumer<Boolean> reselect,
			final BiConsumer<String, Boolean> select
		) {
			this.combo = combo;
			this.select = select;
			this.selectedProvider = selectedProvider;
			this.reselect = reselect;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (!showing) {
				return;
			}
			if (e.getKeyCode() != KeyEvent.VK_ENTER) {
				return;
			}
			final String s = (String) combo.getSelectedItem();
			// A null item goes to select, which also keeps equals from being called on null.
			if (s == null || !s.equals(selectedProvider.get())) {
				select.accept(s, true);
			} else {
				reselect.accept(true);
			}
		}
	}

	/**
	 * Editable combo whose model is an AcopComboBoxModel, so the setElements calls below can
	 * replace its list; the popup is heavyweight rather than lightweight.
	 */
	private static class Combo extends JComboBox<String> {
		private static final long serialVersionUID = 1L;

		public Combo(final String tooltip) {
			setModel(new AcopComboBoxModel<String>(String.class));
			setEditable(true);
			AutoCompleteDecorator.decorate(this);
			setLightWeightPopupEnabled(false);
			setToolTipText(tooltip);
			DecoratedCombo.removeBackspaceHandler(this);
		}
	}

	/**
	 * initialize must run first because it creates the combos and packs the dialog; centring on
	 * the parent needs the packed size.
	 */
	SelectorDialog(final Window parent, final Selector selector) {
		super(parent);
		this.selector = selector;
		initialize();
		initializeConnections();
		setLocationRelativeTo(parent);
	}

	private void initializeConnections() {
		// Every listener below is gated by c, and f only casts a combo's model so its setElements
		// can be bound as a method reference.
		final Predicate<PropertyChangeEvent> c = e -> showing;
		final Function<JComboBox<String>, AcopComboBoxModel<String>> f = (jc) -> (AcopComboBoxModel<String>) jc.getModel();
		this.selector.addPropertyChangeListener("properties",
			PropertyChangeAdapter.condition(
				c, PropertyChangeListenerAdapter.p(f.apply(getDevicePropertyCombo())::setElements)
			)
		);
		this.selector.addPropertyChangeListener("devices",
			PropertyChangeAdapter.condition(
				c, PropertyChangeListenerAdapter.p(f.apply(getDeviceNameCombo())::setElements)
			)
		);
		this.selector.addPropertyChangeListener("servers",
			PropertyChangeAdapter.condition(
				c, PropertyChangeListenerAdapter.p(f.apply(getDeviceServerCombo())::setElements)
			)
		);
		this.selector.addPropertyChangeListener("contexts",
			PropertyChangeAdapter.condition(
				c, PropertyChangeListenerAdapter.p(f.apply(getContextCombo())::setElements)
			)
		);
		this.selector.addPropertyChangeListener("triggers",
			PropertyChangeAdapter.condition(
				c, PropertyChangeListenerAdapter.p(f.apply(getTriggerCombo())::setElements)
			)
		);

		// Selection events move each combo to the Selector's newly selected value.
		this.selector.addPropertyChangeListener("selectedProperty",
			PropertyChangeAdapter.condition(c, PropertyChangeListenerAdapter.s(getDevicePropertyCombo()::setSelectedItem))
		);
		this.selector.addPropertyChangeListener("selectedDevice",
			PropertyChangeAdapter.condition(c, PropertyChangeListenerAdapter.s(getDeviceNameCombo()::setSelectedItem))
		);
		this.selector.addPropertyChangeListener("selectedServer",
			PropertyChangeAdapter.condition(c, PropertyChangeListenerAdapter.s(getDeviceServerCombo()::setSelectedItem))
		);
		this.selector.addPropertyChangeListener("selectedContext",
			PropertyChangeAdapter.condition(c, PropertyChangeListenerAdapter.s(getContextCombo()::setSelectedItem))
		);
		this.selector.addPropertyChangeListener("selectedTrigger",
			PropertyChangeAdapter.condition(c, PropertyChangeListenerAdapter.s(getTriggerCombo()::setSelectedItem))
		);
		// Busy state disables the five combos (not the buttons); clearing busy re-enables them
		// only if the dialog itself is enabled.
		this.selector.addPropertyChangeListener("busy",
			PropertyChangeAdapter.condition(c, PropertyChangeListenerAdapter.b(busy -> {
				final boolean enable = !busy && isEnabled();
				getContextCombo().setEnabled(enable);
				getTriggerCombo().setEnabled(enable);
				getDeviceServerCombo().setEnabled(enable);
				getDeviceNameCombo().setEnabled(enable);
				getDevicePropertyCombo().setEnabled(enable);
			}))
		);
		{
			// One-time, ungated copy of the current lists and selections, since the listeners fire
			// only on later changes and only while showing.
			final String[] properties = this.selector.getProperties();
			((AcopComboBoxModel<String>) getDevicePropertyCombo().getModel()).setElements(properties);
			getDevicePropertyCombo().setSelectedItem(this.selector.getSelectedProperty());
		}
		{
			final String[] devices = this.selector.getDevices();
			((AcopComboBoxModel<String>) getDeviceNameCombo().getModel()).setElements(devices);
			getDeviceNameCombo().setSelectedItem(this.selector.getSelectedDevice());
		}
		{
			final String[] servers = this.selector.getServers();
			((AcopComboBoxModel<String>) getDeviceServerCombo().getModel()).setElements(servers);
			getDeviceServerCombo().setSelectedItem(this.selector.getSelectedServer());
		}
		{
			final String[] contexts = this.selector.getContexts();
			((AcopComboBoxModel<String>) getContextCombo().getModel()).setElements(contexts);
			getContextCombo().setSelectedItem(this.selector.getSelectedContext());
		}
		{
			final String[] triggers = this.selector.getTriggers();
			((AcopComboBoxModel<String>) getTriggerCombo().getModel()).setElements(triggers);
			getTriggerCombo().setSelectedItem(this.selector.getSelectedTrigger());
		}
	}

	private void initialize() {
		// Modality makes setVisible in show() block until one of the buttons calls dispose.
		setModal(true);
		setTitle("Select Property");
		final JPanel contentPanel = new JPanel(new GridBagLayout());
		this.okButton = new JButton("OK");
		this.okButton.addActionListener(e -> {
			// With a null or empty server no config is built, so show() returns null.
			final String server = this.selector.getSelectedServer();
			if (server != null && !server.isEmpty()) {
				this.selectedConfig = new ChannelConfig();
				this.selectedConfig.setContext(this.selector.getSelectedContext());
				// Only the last slash-separated segment of the server is kept: "/CTX/SRV" splits
				// into "", "CTX", "SRV" and stores "SRV"; "SRV" stays "SRV".
				final String[] c = server.split("\\/");
				this.selectedConfig.setServer(c[c.length - 1]);
				this.selectedConfig.setDevice(this.selector.getSelectedDevice());
				this.selectedConfig.setProperty(this.selector.getSelectedProperty());
			}
			// Disposing ends the modal wait, letting show() read selectedConfig and return.
			dispose();
		});
		this.cancelButton = new JButton("Cancel");
		this.cancelButton.addActionListener(e -> {
			this.selectedConfig = null;
			dispose();
		});
		// Rows 0 to 4 hold the combos across both columns; row 5 holds OK in column 0 and Cancel
		// in column 1.
		contentPanel.add(Utilities.makeBorder(getContextCombo(), "Context", false),
			Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		contentPanel.add(Utilities.makeBorder(getTriggerCombo(), "Trigger", false),
			Utilities.gbc(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		contentPanel.add(Utilities.makeBorder(getDeviceServerCombo(), "Server", false),
			Utilities.gbc(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		contentPanel.add(Utilities.makeBorder(getDeviceNameCombo(), "Device", false),
			Utilities.gbc(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 5, 5, 5));
		contentPanel.add(Utilities.makeBorder(getDevicePropertyCombo(), "Property", false),
			Utilities.gbc(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 5, 5, 5));
		contentPanel.add(this.okButton,
			Utilities.gbc(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));
		contentPanel.add(this.cancelButton,
			Utilities.gbc(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));
		setContentPane(contentPanel);
		pack();
		// Width is fixed at 300 while the packed height is kept.
		setSize(300, getSize().height);
		setResizable(false);
	}

	/**
	 * Lazy getters create each combo on first call, so initialize and initializeConnections share
	 * one instance and its listeners are attached only once.
	 */
	private JComboBox<String> getContextCombo() {
		if (this.contextCombo == null) {
			this.contextCombo = new Combo("Select Context");
			this.contextCombo.getEditor().getEditorComponent()
				.addKeyListener(new KeyListener(
					this.contextCombo,
					this.selector::getSelectedContext,
					this.selector::reselectContext,
					this.selector::setSelectedContext
				));
			this.contextCombo.addPopupMenuListener(new PopupListener(this.selector::setSelectedContext, this.contextCombo));
		}
		return this.contextCombo;
	}

	private JComboBox<String> getTriggerCombo() {
		if (this.triggerCombo == null) {
			this.triggerCombo = new Combo("Select Trigger");
			this.triggerCombo.getEditor().getEditorComponent()
				.addKeyListener(new KeyListener(
					this.triggerCombo,
					this.selector::getSelectedTrigger,
					this.selector::reselectTrigger,
					this.selector::setSelectedTrigger
				));
			this.triggerCombo.addPopupMenuListener(new PopupListener(this.selector::setSelectedTrigger, this.triggerCombo));
		}
		return this.triggerCombo;
	}

	private JComboBox<String> getDeviceServerCombo() {
		if (this.deviceServerCombo == null) {
			this.deviceServerCombo = new Combo("Select Server");
			this.deviceServerCombo.getEditor().getEditorComponent()
				.addKeyListener(new KeyListener(
					this.deviceServerCombo,
					this.selector::getSelectedServer,
					this.selector::reselectServer,
					this.selector::setSelectedServer
				));
			this.deviceServerCombo.addPopupMenuListener(new PopupListener(this.selector::setSelectedServer, this.deviceServerCombo));
		}
		return this.deviceServerCombo;
	}

	private JComboBox<String> getDeviceNameCombo() {
		if (this.deviceNameCombo == null) {
			this.deviceNameCombo = new Combo("Select Device");
			this.deviceNameCombo.getEditor().getEditorComponent().addKeyListener(new KeyListener(
				this.deviceNameCombo,
				this.selector::getSelectedDevice,
				this.selector::reselectDevice,
				this.selector::setSelectedDevice
			));
			this.deviceNameCombo.addPopupMenuListener(new PopupListener(this.selector::setSelectedDevice, this.deviceNameCombo));
		}
		return this.deviceNameCombo;
	}

	private JComboBox<String> getDevicePropertyCombo() {
		if (this.devicePropertyCombo == null) {
			this.devicePropertyCombo = new Combo("Selected Property");
			// Unlike the other combos, Enter here always calls setSelectedProperty, even if the
			// item has not changed, and never goes through a reselect call.
			this.devicePropertyCombo.getEditor().getEditorComponent().addKeyListener(KeyPressAdapter.pressEnter(e -> {
				if (!this.showing) {
					return;
				}
				this.selector.setSelectedProperty((String) this.devicePropertyCombo.getSelectedItem(), true);
			}));
			this.devicePropertyCombo.addPopupMenuListener(new PopupListener(this.selector::setSelectedProperty, this.devicePropertyCombo));
		}
		return this.devicePropertyCombo;
	}

	/**
	 * Cascades to the five combos and OK; Cancel is left out, so it stays usable while the rest is
	 * disabled.
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		Arrays.asList(new JComponent[] {
			getContextCombo(),
			getTriggerCombo(),
			getDeviceNameCombo(),
			getDeviceServerCombo(),
			getDevicePropertyCombo(),
			this.okButton
		}).forEach(c -> c.setEnabled(enabled));
	}

	/**
	 * Blocks until the dialog is disposed and returns the chosen config, or null if nothing was
	 * chosen.
	 */
	public ChannelConfig show(final ChannelConfig config, final String trigger) {
		this.showing = true;
		this.selectedConfig = null;
		if (config != null) {
			// Preselection takes the trigger from the argument, not from config; the context is
			// then selected with the flag set to true.
			this.selector.setPreselection(config.getContext(), trigger, config.getServer(), config.getDevice(), config.getProperty());
			this.selector.setSelectedContext(config.getContext(), true);
		}
		setVisible(true);
		// Cleared after the dialog closes so later Selector events no longer touch the combos.
		this.showing = false;
		return this.selectedConfig;
	}

}
