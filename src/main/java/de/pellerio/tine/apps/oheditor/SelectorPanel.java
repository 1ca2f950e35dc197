/*
 * Keeps four editable combo boxes for context, server, device and property in step with a Selector
 * that runs the lookups. A choice made in a combo is passed to the selector on the engine's
 * executor. The selector reports back in two ways: property-change events update single models,
 * and query events disable the combos while a query runs, then refill all four models from the
 * selector when it ends. The settingFromSelector flag marks stretches where the panel itself
 * drives the selector or writes the models, so a finished query skips its refill then.
 * preselectedDevice and preselectedProperty carry the user's earlier device and property across a
 * server or device change, so they survive the refill if still offered.
 */
package de.pellerio.tine.apps.oheditor;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Panel with combo boxes for choosing context, server, device and property
 * through a {@link Selector}.
 */
public class SelectorPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JComboBox<String> contextCombo;
	private JComboBox<String> serverCombo;
	private JComboBox<String> deviceCombo;
	private JComboBox<String> propertyCombo;
	private AcopComboBoxModel<String> contextModel;
	private AcopComboBoxModel<String> serverModel;
	private AcopComboBoxModel<String> deviceModel;
	private AcopComboBoxModel<String> propertyModel;
	private Selector selector;
	/**
	 * While true, queryFinished returns at once and neither refills the models nor re-enables the
	 * combos; setValues and fillAndSelectValue set it around their own updates.
	 */
	private boolean settingFromSelector = false;
	private OHEditorService engine;
	/**
	 * Stays false until initializeGUI has run, so the first setValues call only shows values and
	 * does not drive the selector.
	 */
	private boolean initialized = false;
	/**
	 * False from queryStarted until a finished query finds the selector idle; setEnabledInternally
	 * combines it with the panel's own enabled state.
	 */
	private boolean enabledBySelector = true;
	/**
	 * Device to restore after the next refill if the new device list still has it; null means take
	 * the selector's choice.
	 */
	private String preselectedDevice;
	private String preselectedProperty;

	public SelectorPanel(OHEditorService engine) {
		super();
		this.engine = engine;
		initialize();
		// A JPanel starts enabled, so this call passes the equality guard in setEnabled and
		// disables all four combos until a caller enables the panel.
		setEnabled(false);
	}

	private void initialize() {
		contextModel = new AcopComboBoxModel<String>(String.class);
		serverModel = new AcopComboBoxModel<String>(String.class);
		deviceModel = new AcopComboBoxModel<String>(String.class);
		propertyModel = new AcopComboBoxModel<String>(String.class);
		selector = new Selector();
		selector.addPropertyChangeListener(evt -> {
			// Events are dropped while the property combo is disabled, that is during a query or
			// while the panel is disabled; the refill in fillAndSelectValue after a query reads
			// the selector's current state instead.
			if (!getPropertyCombo().isEnabled()) {
				return;
			}
			String name = evt.getPropertyName();
			Runnable r = () -> {
				if ("selectedContext".equals(name)) {
					contextModel.setSelectedItem(selector.getSelectedContext());
					((JTextField) getContextCombo().getEditor().getEditorComponent()).selectAll();
				} else if ("selectedServer".equals(name)) {
					serverModel.setSelectedItem(selector.getSelectedServer());
					((JTextField) getServerCombo().getEditor().getEditorComponent()).selectAll();
				} else if ("selectedDevice".equals(name)) {
					deviceModel.setSelectedItem(selector.getSelectedDevice());
					((JTextField) getDeviceCombo().getEditor().getEditorComponent()).selectAll();
				} else if ("selectedProperty".equals(name)) {
					propertyModel.setSelectedItem(selector.getSelectedProperty());
					((JTextField) getPropertyCombo().getEditor().getEditorComponent()).selectAll();
				} else if ("availableContexts".equals(name)) {
					contextModel.setElements(selector.getAvailableContexts());
				} else if ("availableServers".equals(name)) {
					serverModel.setElements(selector.getAvailableServers());
				} else if ("availableDevices".equals(name)) {
					deviceModel.setElements(selector.getAvailableDevices());
				} else if ("availableProperties".equals(name)) {
					propertyModel.setElements(selector.getAvailableProperties());
				}
			};
			// The models are Swing state, so updates run on the event thread; invokeAndWait makes
			// the selector's thread wait until the model matches the event.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (Exception e) {
					// Failures are only reported, so the selector keeps running and this model
					// simply misses this one update.
					engine.reportException(e);
				}
			}
		});
		selector.addQueryListener(new QueryListener() {
			@Override
			public void queryFinished(QueryEvent e) {
				if (selector == null) {
					return;
				}
				// Locks on the selector, as queryStarted and the end of setValues do, so the flag
				// checks and enabled-state changes of these callbacks do not interleave.
				synchronized (selector) {
					if (settingFromSelector) {
						return;
					}
					fillAndSelectValue();
					// Another query may still be running; the combos stay disabled until the
					// selector is idle.
					if (!selector.isBusy()) {
						enabledBySelector = true;
						setEnabledInternally();
					}
				}
			}

			@Override
			public void queryStarted(QueryEvent e) {
				if (selector == null) {
					return;
				}
				synchronized (selector) {
					enabledBySelector = false;
					setEnabledInternally();
				}
			}
		});
		selector.addExceptionListener(e -> engine.reportException(e.getThrowable()));
		// Runs on the executor, so the constructor does not wait for the lookups that selecting
		// the protocol starts.
		engine.getExecutorService().execute(() -> selector.setSelectedProtocol("TINE", true));
		// Comes after the selector is built because the lazy combo getters bind method references
		// to it.
		initializeGUI();
	}

	/**
	 * This method initializes the GUI of this panel.
	 */
	private void initializeGUI() {
		setLayout(new GridBagLayout());
		JPanel contextPanel = new JPanel();
		contextPanel.setLayout(new GridBagLayout());
		contextPanel.add(getContextCombo(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		contextPanel.setBorder(new TitledBorder("Context"));
		JPanel serverPanel = new JPanel();
		serverPanel.setLayout(new GridBagLayout());
		serverPanel.add(getServerCombo(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		serverPanel.setBorder(new TitledBorder("Server"));
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new GridBagLayout());
		namePanel.add(getDeviceCombo(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		namePanel.setBorder(new TitledBorder("Device"));
		JPanel propertyPanel = new JPanel();
		propertyPanel.setLayout(new GridBagLayout());
		propertyPanel.add(getPropertyCombo(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		propertyPanel.setBorder(new TitledBorder("Property"));
		JPanel controlPanel = new JPanel(new GridLayout(2, 2, 2, 2));
		controlPanel.add(contextPanel);
		controlPanel.add(serverPanel);
		controlPanel.add(namePanel);
		controlPanel.add(propertyPanel);
		add(controlPanel, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		// initialized is still false here, so setValues takes the display-only branch and each
		// combo starts with a single empty entry, leaving the selector untouched.
		setValues("", "", "", "", false);
		initialized = true;
	}

	/**
	 * This method initializes contextCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox<String> getContextCombo() {
		// Created lazily on first use; selector must already exist because the listener binds to
		// its methods.
		if (contextCombo == null) {
			contextCombo = new DecoratedCombo(contextModel, new DecoratedCombo.ComboListener<String>(selector::setSelectedContext, selector::getSelectedContext) {
				@Override
				protected void select() {
					// Moves the selection off the event thread so the selector calls and the
					// queries they start do not freeze the GUI.
					engine.getExecutorService().execute(() -> {
						super.select();
					});
				}
			});
			Utilities.setFixedSize(contextCombo, new Dimension(120, 21));
			contextCombo.setToolTipText("Targeted context");
		}
		return contextCombo;
	}

	/**
	 * This method initializes serverCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox<String> getServerCombo() {
		if (serverCombo == null) {
			serverCombo = new DecoratedCombo(serverModel, true, false, new DecoratedCombo.ComboListener<String>(selector::setSelectedServer, selector::getSelectedServer) {
				@Override
				protected void select() {
					engine.getExecutorService().execute(() -> {
						// The device and property shown before the server changes are kept, so
						// doPreselection can reselect them if the new server offers the same
						// names.
						preselectedDevice = getDeviceName();
						preselectedProperty = getProperty();
						super.select();
					});
				}
			});
			Utilities.setFixedSize(serverCombo, new Dimension(120, 21));
			serverCombo.setToolTipText("Targeted device server");
		}
		return serverCombo;
	}

	/**
	 * This method initializes deviceCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox<String> getDeviceCombo() {
		if (deviceCombo == null) {
			// Device choices go through selectDevice so the preselection fields are updated before
			// the selector is told.
			deviceCombo = new DecoratedCombo(deviceModel, true, false, new DecoratedCombo.ComboListener<String>(this::selectDevice, selector::getSelectedDevice) {
				@Override
				protected void select() {
					engine.getExecutorService().execute(() -> {
						super.select();
					});
				}
			});
			Utilities.setFixedSize(deviceCombo, new Dimension(120, 21));
			deviceCombo.setToolTipText("Targeted device name");
		}
		return deviceCombo;
	}
	
	private void selectDevice(String device) {
		// The user picked this device explicitly, so no earlier device is restored, but the
		// current property is kept for the refill.
		preselectedDevice = null;
		preselectedProperty = getProperty();
		selector.setSelectedDevice(device);
	}

	private void selectProperty(String property) {
		// An explicit property choice replaces any pending property to restore.
		preselectedProperty = null;
		selector.setSelectedProperty(property);
	}
	
	/**
	 * This method initializes propertyCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox<String> getPropertyCombo() {
		if (propertyCombo == null) {
			propertyCombo = new DecoratedCombo(propertyModel, true, true,
					new DecoratedCombo.ComboListener<String>(this::selectProperty, null) {
				@Override
				protected void select() {
					engine.getExecutorService().execute(() -> {
						super.select();
					});
				}
			});
			Utilities.setFixedSize(propertyCombo, new Dimension(120, 21));
			propertyCombo.setToolTipText("Targeted property");
		}
		return propertyCombo;
	}

	/**
	 * @return Returns the currently selected context.
	 */
	public String getContext() {
		String s = (String) getContextCombo().getSelectedItem();
		// A null selection, for example from an empty model, becomes "", so callers never get
		// null.
		return s == null ? "" : s;
	}

	/**
	 * @return Returns the currently selected server.
	 */
	public String getServer() {
		String s = (String) getServerCombo().getSelectedItem();
		return s == null ? "" : s;
	}

	/**
	 * @return Returns the currently selected name.
	 */
	public String getDeviceName() {
		String s = (String) getDeviceCombo().getSelectedItem();
		return s == null ? "" : s;
	}

	/**
	 * @return Returns the currently selected property.
	 */
	public String getProperty() {
		String s = (String) getPropertyCombo().getSelectedItem();
		return s == null ? "" : s;
	}

	/**
	 * Sets the given values. If they are either NULL or empty, defaults are
	 * chosen.
	 * 
	 * @param sContext
	 *            Context to set
	 * @param sServer
	 *            Server to set
	 * @param sName
	 *            Device name to set
	 * @param sProperty
	 *            Property to set
	 * @param silently
	 *            If set, the values are only displayed and the selector is
	 *            not updated
	 */
	public void setValues(String sContext, String sServer, String sName, String sProperty, boolean silently) {
		// Explicitly given values take priority, so any device or property remembered from an
		// earlier combo change is dropped.
		preselectedDevice = null;
		preselectedProperty = null;
		String context = sContext != null ? sContext : "";
		String server = sServer != null ? sServer : "";
		String name = sName != null ? sName : "";
		String property = sProperty != null ? sProperty : "";
		// determine if this is called during the initialization, if not set the
		// values asynchronously
		if (initialized == true && !silently) {
			// After initialization the selector calls run on the executor, so the caller does not
			// wait for the queries they trigger.
			engine.getExecutorService().execute(() -> {
				// Keeps queryFinished from refilling the models while the four levels are set one
				// after another.
				settingFromSelector = true;
				// An empty context means the first available one; with available contexts ["A",
				// "B"] the selector gets "A", and with none it gets null.
				if (context.isEmpty()) {
					final String[] availableContexts = selector.getAvailableContexts();
					if (availableContexts != null && availableContexts.length > 0) {
						selector.setSelectedContext(availableContexts[0]);
					} else {
						selector.setSelectedContext(null);
					}
				} else {
					selector.setSelectedContext(context);
				}
				// The available servers are read only after the context has been set, and the same
				// holds for each level below.
				if (server.isEmpty()) {
					final String[] availableServers = selector.getAvailableServers();
					if (availableServers != null && availableServers.length > 0) {
						selector.setSelectedServer(availableServers[0]);
					} else {
						selector.setSelectedServer(null);
					}
				} else {
					selector.setSelectedServer(server);
				}
				if (name.isEmpty()) {
					final String[] availableDevices = selector.getAvailableDevices();
					if (availableDevices != null && availableDevices.length > 0) {
						selector.setSelectedDevice(availableDevices[0]);
					} else {
						selector.setSelectedDevice(null);
					}
				} else {
					selector.setSelectedDevice(name);
				}
				if (property.isEmpty()) {
					final String[] availableProperties = selector.getAvailableProperties();
					if (availableProperties != null && availableProperties.length > 0) {
						selector.setSelectedProperty(availableProperties[0]);
					} else {
						selector.setSelectedProperty(null);
					}
				} else {
					selector.setSelectedProperty(property);
				}
				// Cleared before the device is set again, so the query this second call starts is
				// handled by queryFinished, which refills the models.
				settingFromSelector = false;
				// apply the device selection once more
				if (name.isEmpty()) {
					final String[] availableDevices = selector.getAvailableDevices();
					if (availableDevices != null && availableDevices.length > 0) {
						selector.setSelectedDevice(availableDevices[0]);
					} else {
						selector.setSelectedDevice(null);
					}
				} else {
					selector.setSelectedDevice(name);
				}
				// A query that finished while the flag was set was skipped; refill and re-enable now.
				synchronized (selector) {
					if (!enabledBySelector && !selector.isBusy()) {
						fillAndSelectValue();
						enabledBySelector = true;
						setEnabledInternally();
					}
				}
			});
		} else {
			// Guards the direct model writes below against a refill from a finished query.
			settingFromSelector = true;
			// just display the values without updating the selector
			contextModel.setElements(new String[] { context });
			// For example sContext "ctx" leaves the context list as just ["ctx"], selected; null
			// or "" gives a list holding only "".
			contextModel.setSelectedItem(context);
			serverModel.setElements(new String[] { server });
			serverModel.setSelectedItem(server);
			deviceModel.setElements(new String[] { name });
			deviceModel.setSelectedItem(name);
			propertyModel.setElements(new String[] { property });
			propertyModel.setSelectedItem(property);
			settingFromSelector = false;
			// A query that finished meanwhile was skipped, so its enabled state is restored here.
			if (!enabledBySelector && !selector.isBusy()) {
				enabledBySelector = true;
				setEnabledInternally();
			}
		}
	}

	/**
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Repeated calls with the same state return here and leave the combos untouched.
		if (isEnabled() == enabled) {
			return;
		}
		super.setEnabled(enabled);
		setEnabledInternally();
	}

	/**
	 * Enables the combo boxes only if both this panel and the selector allow
	 * it.
	 */
	private void setEnabledInternally() {
		// The combos are enabled only when both allow it; a disabled panel keeps them disabled
		// even after a query has finished.
		boolean enabled = isEnabled() && enabledBySelector;
		getContextCombo().setEnabled(enabled);
		getServerCombo().setEnabled(enabled);
		getDeviceCombo().setEnabled(enabled);
		getPropertyCombo().setEnabled(enabled);
	}

	/**
	 * Updates the values of this panel with the chosen values from the
	 * selector. This is called whenever a selector query has finished.
	 */
	private void fillAndSelectValue() {
		// Marks the refill so a query finishing meanwhile returns from queryFinished without
		// refilling again.
		settingFromSelector = true;
		// fill the gui from the selector list
		if (SwingUtilities.isEventDispatchThread()) {
			doPreselection();
		} else {
			try {
				// Blocks the calling thread until all four models are rebuilt, so the flag is
				// cleared only after the refill.
				SwingUtilities.invokeAndWait(() -> {
					doPreselection();
				});
			} catch (Exception e) {
				engine.reportException(e);
			}
		}
		// Reached even when invokeAndWait fails, because the exception is caught above, so the
		// flag cannot stay set.
		settingFromSelector = false;
	}

	private void doPreselection() {
		contextModel.setElements(selector.getAvailableContexts());
		contextModel.setSelectedItem(selector.getSelectedContext());
		serverModel.setElements(selector.getAvailableServers());
		serverModel.setSelectedItem(selector.getSelectedServer());
		deviceModel.setElements(selector.getAvailableDevices());
		// A remembered device wins over the selector's choice when listed; for example preselected
		// "X" with devices ["X", "Y"] selects "X" even if the selector chose "Y".
		if (contains(selector.getAvailableDevices(), preselectedDevice)) {
			deviceModel.setSelectedItem(preselectedDevice);
		} else {
			deviceModel.setSelectedItem(selector.getSelectedDevice());
		}
		propertyModel.setElements(selector.getAvailableProperties());
		// Same rule for the property; a null preselectedProperty fails contains, so the selector's
		// property is shown.
		if (contains(selector.getAvailableProperties(), preselectedProperty)) {
			propertyModel.setSelectedItem(preselectedProperty);
		} else {
			propertyModel.setSelectedItem(selector.getSelectedProperty());
		}
		// The property combobox should now have focus
		getPropertyCombo().requestFocus();
		((JTextField) getPropertyCombo().getEditor().getEditorComponent()).selectAll();
	}

	/**
	 * Searches for the given string in the array.
	 * 
	 * @param array
	 *            Array to check
	 * @param string
	 *            String to search for
	 * @return Returns FALSE if the string is NULL, TRUE if the array is NULL
	 *         or empty, otherwise whether the string is found in the array.
	 */
	private boolean contains(String[] array, String string) {
		// A null string always gives false, so a cleared preselection never overrides the
		// selector.
		if (string == null) {
			return false;
		}
		// A null or empty array gives true, so with no devices listed a remembered "X" is still
		// selected.
		if (array == null || array.length == 0) {
			return true;
		}
		for (String element : array) {
			// Exact, case-sensitive match; "x" does not match "X".
			if (string.equals(element)) {
				return true;
			}
		}
		return false;
	}
}
