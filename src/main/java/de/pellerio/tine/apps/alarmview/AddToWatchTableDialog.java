/*
 * Collects one alarm watch entry from the user and submits it to the AlarmEngine. Four editable
 * combos pick context, server, device and property through a shared Selector, and text fields take
 * severity, low and high thresholds, data size and format. Combo selections are passed to the
 * Selector on the engine's executor. The Selector answers with property-change events that update
 * the combos, and with query events that disable the dialog during a lookup and refill every combo
 * when it ends. The settingFromSelector flag marks stretches where the dialog writes the models
 * itself, so combo actions and finished queries don't echo those writes back.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

@AutoScalable
public class AddToWatchTableDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Combo listener that forwards a user's pick to the Selector through the given setter. It
	 * ignores actions raised while the dialog is filling the models itself.
	 */
	private class LocalComboListener extends DecoratedCombo.ComboListener {
		LocalComboListener(java.util.function.Consumer<String> select,
				java.util.function.Supplier<String> currentSelection) {
			super(select, currentSelection);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Model updates made by the dialog also fire action events; without this return they
			// would be sent back to the Selector as fresh user selections.
			if (settingFromSelector) {
				return;
			}

			super.actionPerformed(e);
		}

		@Override
		protected void select() {
			// The Selector call is moved onto the engine's executor, so any lookup it starts runs
			// off the thread that delivered the action event.
			engine.getExecutorService().execute(() -> super.select());
		}
	}

	private javax.swing.JComboBox<String> contextCombo;
	private javax.swing.JComboBox<String> serverCombo;
	private javax.swing.JComboBox<String> nameCombo;
	private javax.swing.JComboBox<String> propertyCombo;
	private javax.swing.JTextField severityField;
	private javax.swing.JTextField highThresholdField;
	private javax.swing.JTextField lowThresholdField;
	private javax.swing.JTextField dataSizeField;
	private javax.swing.JComboBox<String> dataFormatCombo;
	private javax.swing.JButton okButton;
	private javax.swing.JButton cancelButton;

	private AcopComboBoxModel<String> contextModel;
	private AcopComboBoxModel<String> serverModel;
	private AcopComboBoxModel<String> nameModel;
	private AcopComboBoxModel<String> propertyModel;

	private javax.swing.JPanel contentPanel;

	private Selector selector;

	/**
	 * Raised while the dialog fills the combo models or drives the Selector itself.
	 * LocalComboListener and queryFinished both read it to skip work during those stretches.
	 */
	private boolean settingFromSelector = false;
	private AlarmEngine engine;
	/**
	 * Stays false until the content panel is built. This lets setValues tell the construction-time
	 * call, which may only fill the local models, from later calls, which drive the Selector.
	 */
	private boolean initialized = false;

	public AddToWatchTableDialog(AlarmEngine engine) {
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		setSize(400, 400);
		setResizable(false);
		setTitle("Add To Alarm Watch Table");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The Selector must exist before the content panel is built. Each combo binds method
		// references such as selector::setSelectedContext, and binding to a null receiver throws
		// immediately.
		setUpSelector();
		setContentPane(getContentPanel());
		// Choosing the protocol runs on the executor. The dialog is filled later by the Selector's
		// property-change and query events rather than by this call.
		engine.getExecutorService().execute(() -> selector.setSelectedProtocol("TINE", true));
	}

	private javax.swing.JPanel getContentPanel() {
		if (contentPanel == null) {
			// The models are created before any combo getter runs, because every DecoratedCombo is
			// constructed around its model.
			contextModel = new AcopComboBoxModel<>(String.class);
			serverModel = new AcopComboBoxModel<>(String.class);
			nameModel = new AcopComboBoxModel<>(String.class);
			propertyModel = new AcopComboBoxModel<>(String.class);
			contentPanel = new javax.swing.JPanel();
			contentPanel.setLayout(new java.awt.GridBagLayout());

			javax.swing.JTextArea warning = new javax.swing.JTextArea();
			warning.setLineWrap(true);
			warning.setWrapStyleWord(true);
			warning.setEditable(false);
			// Using the dialog's own background makes the read-only text area look like a label
			// while keeping word wrapping.
			warning.setBackground(getBackground());
			warning.setText(
					"Any editorial changes will be lost upon the next server restart. Please notify the responsible parties if your edits need to be made permanent!");
			warning.setForeground(Color.RED);
			warning.setFont(warning.getFont().deriveFont(Font.BOLD));
			contentPanel.add(warning,
					Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
							5, 5, 3, 5));

			severityField = new javax.swing.JTextField();
			severityField.setDocument(new IntegerDocument());
			lowThresholdField = new javax.swing.JTextField();
			lowThresholdField.setDocument(new DoubleDocument());
			highThresholdField = new javax.swing.JTextField();
			highThresholdField.setDocument(new DoubleDocument());
			// Six rows of two columns, filled row by row. The left column holds context, server,
			// device, property, size and format. The right column holds severity, low and high
			// threshold, followed by three empty filler panels that keep the grid aligned.
			javax.swing.JPanel controlPanel = new javax.swing.JPanel(new java.awt.GridLayout(6, 2, 3, 3));
			controlPanel.add(Utilities.makeBorder(getContextCombo(), "Context", false));
			controlPanel.add(Utilities.makeBorder(severityField, "Severity", false));
			controlPanel.add(Utilities.makeBorder(getServerCombo(), "Server", false));
			controlPanel.add(Utilities.makeBorder(lowThresholdField, "Low Threshold", false));
			controlPanel.add(Utilities.makeBorder(getNameCombo(), "Device", false));
			controlPanel.add(Utilities.makeBorder(highThresholdField, "High Threshold", false));
			controlPanel.add(Utilities.makeBorder(getPropertyCombo(), "Property", false));
			controlPanel.add(new javax.swing.JPanel());
			controlPanel.add(Utilities.makeBorder(getSizeField(), "Data Size", false));
			controlPanel.add(new javax.swing.JPanel());
			controlPanel.add(Utilities.makeBorder(getFormatCombo(), "Format", false));
			controlPanel.add(new javax.swing.JPanel());
			contentPanel.add(controlPanel,
					Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							5, 5, 0, 5));
			okButton = new javax.swing.JButton("OK");
			// Parsing and submission run on the engine executor. An empty or malformed number
			// throws, and the catch reports the exception to the engine and shows its message. In
			// that case the dialog stays open.
			okButton.addActionListener(e -> engine.getExecutorService().execute(() -> {
				try {
					int dataSize = Integer.parseInt(dataSizeField.getText().trim());
					int dataFormat = ((TFormat) dataFormatCombo.getSelectedItem()).getValue();
					int severity = Integer.parseInt(severityField.getText().trim());
					float highThreshold = Float.parseFloat(highThresholdField.getText().trim());
					float lowThreshold = Float.parseFloat(lowThresholdField.getText().trim());

					int cc = engine.addToWatchTable((String) contextCombo.getSelectedItem(),
							(String) serverCombo.getSelectedItem(), (String) nameCombo.getSelectedItem(),
							(String) propertyCombo.getSelectedItem(), dataSize, dataFormat, severity, lowThreshold,
							highThreshold);
					// A non-zero completion code is turned into text by TErrorList and shown,
					// leaving the dialog open for another try. Only a zero code closes it.
					if (cc != 0) {
						javax.swing.JOptionPane.showMessageDialog(this,
								"Error adding data to alarm watch table.\n" + TErrorList.getErrorString(cc),
								"Add To Watch Table Error", javax.swing.JOptionPane.ERROR_MESSAGE);
					} else {
						dispose();
					}
				} catch (Exception ex) {
					engine.reportException(ex);
					javax.swing.JOptionPane.showMessageDialog(this,
							"Error adding data to alarm watch table.\n" + ex.getMessage(),
							"Add To Watch Table Error", javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}));
			cancelButton = new javax.swing.JButton("Cancel");
			cancelButton.addActionListener(e -> dispose());

			javax.swing.JPanel buttonPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
			buttonPanel.add(okButton, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 0, 0, 0, 5));
			buttonPanel.add(cancelButton, Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 0, 0, 0, 0));
			contentPanel.add(buttonPanel, Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 5, 5, 5, 5));

			// This runs while initialized is still false, so setValues fills each combo model with
			// a single empty string instead of calling the Selector.
			setValues("", "", "", "");
			setDefaultValues(0, 0);
			initialized = true;
		}
		return contentPanel;
	}

	/**
	 * Severity is always reset to 7. For example, min -5 and max 100 give thresholds "-5.0" and
	 * "100.0", while min 0 and max 0 give "0.0" and "10.0".
	 */
	private void setDefaultValues(double min, double max) {
		severityField.setText("7");
		lowThresholdField.setText(String.valueOf(min));
		// A max of 0 is treated as having no upper bound, so the high threshold falls back to 10.
		if (max == 0)
			max = 10;
		highThresholdField.setText(String.valueOf(max));
	}

	private javax.swing.JComboBox<String> getContextCombo() {
		if (contextCombo == null) {
			contextCombo = new DecoratedCombo(contextModel,
					new LocalComboListener(selector::setSelectedContext, selector::getSelectedContext));
			Utilities.setFixedSize(contextCombo, new Dimension(120, 21));
		}
		return contextCombo;
	}

	private javax.swing.JComboBox<String> getServerCombo() {
		if (serverCombo == null) {
			serverCombo = new DecoratedCombo(serverModel,
					new LocalComboListener(selector::setSelectedServer, selector::getSelectedServer));
			Utilities.setFixedSize(serverCombo, new Dimension(120, 21));
		}
		return serverCombo;
	}

	private javax.swing.JComboBox<String> getNameCombo() {
		if (nameCombo == null) {
			nameCombo = new DecoratedCombo(nameModel, true, false,
					new LocalComboListener(selector::setSelectedDevice, selector::getSelectedDevice));
			Utilities.setFixedSize(nameCombo, new Dimension(120, 21));
		}
		return nameCombo;
	}

	private javax.swing.JComboBox<String> getPropertyCombo() {
		if (propertyCombo == null) {
			propertyCombo = new DecoratedCombo(propertyModel, true, false,
					new LocalComboListener(selector::setSelectedProperty, null));
			Utilities.setFixedSize(propertyCombo, new Dimension(120, 21));
		}
		return propertyCombo;
	}

	private javax.swing.JTextField getSizeField() {
		if (dataSizeField == null) {
			dataSizeField = new javax.swing.JTextField();
			dataSizeField.setDocument(new IntegerDocument());
			Utilities.setFixedSize(dataSizeField, new Dimension(120, 21));
		}
		return dataSizeField;
	}

	private javax.swing.JComboBox<String> getFormatCombo() {
		if (dataFormatCombo == null) {
			dataFormatCombo = new javax.swing.JComboBox<>(TFormat.availableFormats);
			// The combo is editable so that it shows a text editor, but the editor itself rejects
			// typing, so a format can only be picked from the list.
			dataFormatCombo.setEditable(true);
			((javax.swing.JTextField) dataFormatCombo.getEditor().getEditorComponent()).setEditable(false);
			Utilities.setFixedSize(dataFormatCombo, new Dimension(120, 21));
			dataFormatCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return dataFormatCombo;
	}

	/**
	 * Null arguments are treated as empty strings. Before initialization only the local models are
	 * set. After it, the Selector is driven on the executor, and any empty value selects the first
	 * available entry, or null when none exists.
	 */
	public void setValues(String sContext, String sServer, String sName, String sProperty) {
		setDefaultValues(0, 0);
		final String context = sContext != null ? sContext : "";
		final String server = sServer != null ? sServer : "";
		final String name = sName != null ? sName : "";
		final String property = sProperty != null ? sProperty : "";
		if (initialized) {
			engine.getExecutorService().execute(() -> {
				settingFromSelector = true;
				// The four levels are set in order (context, server, device, property), because
				// each level's available list depends on the selection above it.
				if (context.isEmpty()) {
					String[] availableContexts = selector.getAvailableContexts();
					if (availableContexts != null && availableContexts.length > 0) {
						selector.setSelectedContext(availableContexts[0]);
					} else {
						selector.setSelectedContext(null);
					}
				} else {
					selector.setSelectedContext(context);
				}

				if (server.isEmpty()) {
					String[] availableServers = selector.getAvailableServers();
					if (availableServers != null && availableServers.length > 0) {
						selector.setSelectedServer(availableServers[0]);
					} else {
						selector.setSelectedServer(null);
					}
				} else {
					selector.setSelectedServer(server);
				}

				if (name.isEmpty()) {
					String[] availableDevices = selector.getAvailableDevices();
					if (availableDevices != null && availableDevices.length > 0) {
						selector.setSelectedDevice(availableDevices[0]);
					} else {
						selector.setSelectedDevice(null);
					}
				} else {
					selector.setSelectedDevice(name);
				}

				if (property.isEmpty()) {
					String[] availableProperties = selector.getAvailableProperties();
					if (availableProperties != null && availableProperties.length > 0) {
						selector.setSelectedProperty(availableProperties[0]);
					} else {
						selector.setSelectedProperty(null);
					}
				} else {
					selector.setSelectedProperty(property);
				}
				settingFromSelector = false;
				// The device is set a second time after the flag is cleared, so a query that this
				// selection starts is no longer ignored by queryFinished and can refill the
				// combos.
				if (name.isEmpty()) {
					String[] availableDevices = selector.getAvailableDevices();
					if (availableDevices != null && availableDevices.length > 0) {
						selector.setSelectedDevice(availableDevices[0]);
					} else {
						selector.setSelectedDevice(null);
					}
				} else {
					selector.setSelectedDevice(name);
				}
				loadInfo();
			});
		} else {
			// This runs during construction, before the Selector has been queried: each model
			// holds just the given value and has it selected.
			settingFromSelector = true;

			contextModel.setElements(new String[] { context });
			contextModel.setSelectedItem(context);
			serverModel.setElements(new String[] { server });
			serverModel.setSelectedItem(server);
			nameModel.setElements(new String[] { name });
			nameModel.setSelectedItem(name);
			propertyModel.setElements(new String[] { property });
			propertyModel.setSelectedItem(property);
			settingFromSelector = false;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Returning on an unchanged state avoids redundant work, since queryStarted and
		// queryFinished call this on every lookup. Only the selector combos, the size field and
		// the format combo follow the dialog's enabled state.
		if (isEnabled() == enabled) {
			return;
		}
		super.setEnabled(enabled);
		getContextCombo().setEnabled(enabled);
		getServerCombo().setEnabled(enabled);
		getNameCombo().setEnabled(enabled);
		getPropertyCombo().setEnabled(enabled);
		getSizeField().setEnabled(enabled);
		getFormatCombo().setEnabled(enabled);
	}

	/**
	 * Copies every available list and current selection from the Selector into the models with the
	 * flag raised, so the combos' action listeners stay silent. It then loads property metadata
	 * and focuses the property editor with its text selected.
	 */
	private void fillAndSelectValue() {
		settingFromSelector = true;
		contextModel.setElements(selector.getAvailableContexts());
		contextModel.setSelectedItem(selector.getSelectedContext());
		serverModel.setElements(selector.getAvailableServers());
		serverModel.setSelectedItem(selector.getSelectedServer());
		nameModel.setElements(selector.getAvailableDevices());
		nameModel.setSelectedItem(selector.getSelectedDevice());
		propertyModel.setElements(selector.getAvailableProperties());
		propertyModel.setSelectedItem(selector.getSelectedProperty());
		loadInfo();
		getPropertyCombo().requestFocus();
		((javax.swing.JTextField) getPropertyCombo().getEditor().getEditorComponent()).selectAll();
		settingFromSelector = false;
	}

	/**
	 * Reads format, size and value range for the selected property and applies them. When any
	 * selection is blank or a RuntimeException is thrown, min and max stay 0, which yields the
	 * thresholds 0.0 and 10.0.
	 */
	private void loadInfo() {
		double min = 0;
		double max = 0;
		try {
			String selectedContext = selector.getSelectedContext();
			String selectedServer = selector.getSelectedServer();
			String selectedDevice = selector.getSelectedDevice();
			String selectedProperty = selector.getSelectedProperty();

			// All four selections must be non-null and non-blank before a lookup is made.
			if (selectedContext != null && selectedServer != null && selectedDevice != null
					&& selectedProperty != null && !selectedContext.trim().equals("")
					&& !selectedServer.trim().equals("") && !selectedDevice.trim().equals("")
					&& !selectedProperty.trim().equals("")) {
				TPropertyQuery[] info = TQuery.getPropertyInformation(selectedContext, selectedServer,
						selectedDevice, selectedProperty);
				// When the regular property query returns null, the stock property information is
				// tried instead.
				if (info == null) {
					info = TQuery.getStockPropertyInformation(selectedContext, selectedServer, selectedDevice,
							selectedProperty);
				}
				if (info != null) {
					// Only the first entry of the query result is used for format, size and range.
					getFormatCombo().setSelectedItem(TFormat.valueOf((short) info[0].prpFormat));
					getSizeField().setText(Integer.toString(info[0].prpSize));
					min = info[0].prpMinValue;
					max = info[0].prpMaxValue;
				}
			}
		} catch (RuntimeException ex) {

		}
		setDefaultValues(min, max);
	}

	private void setUpSelector() {
		selector = new Selector();
		selector.addPropertyChangeListener(evt -> {
			// The property combo is disabled while a query runs. Events arriving then are skipped,
			// and queryFinished later refills everything through fillAndSelectValue.
			if (!getPropertyCombo().isEnabled()) {
				return;
			}
			String name = evt.getPropertyName();
			if ("selectedContext".equals(name)) {
				contextModel.setSelectedItem(selector.getSelectedContext());
				((javax.swing.JTextField) getContextCombo().getEditor().getEditorComponent()).selectAll();
			} else if ("selectedServer".equals(name)) {
				serverModel.setSelectedItem(selector.getSelectedServer());
				((javax.swing.JTextField) getServerCombo().getEditor().getEditorComponent()).selectAll();
			} else if ("selectedDevice".equals(name)) {
				nameModel.setSelectedItem(selector.getSelectedDevice());
				((javax.swing.JTextField) getNameCombo().getEditor().getEditorComponent()).selectAll();
				// A new device or property invalidates any range loaded earlier, so the thresholds
				// are reset to 0.0 and 10.0 until loadInfo runs again.
				setDefaultValues(0, 0);
			} else if ("selectedProperty".equals(name)) {
				propertyModel.setSelectedItem(selector.getSelectedProperty());
				((javax.swing.JTextField) getPropertyCombo().getEditor().getEditorComponent()).selectAll();
				setDefaultValues(0, 0);
			} else if ("availableContexts".equals(name)) {
				contextModel.setElements(selector.getAvailableContexts());
			} else if ("availableServers".equals(name)) {
				serverModel.setElements(selector.getAvailableServers());
			} else if ("availableDevices".equals(name)) {
				nameModel.setElements(selector.getAvailableDevices());
			} else if ("availableProperties".equals(name)) {
				propertyModel.setElements(selector.getAvailableProperties());
			}
		});

		selector.addQueryListener(new QueryListener() {
			@Override
			public void queryFinished(QueryEvent e) {
				// Both query callbacks synchronize on the Selector, so enabling and refilling from
				// one lookup cannot interleave with disabling from another.
				if (selector == null) {
					return;
				}
				synchronized (selector) {
					if (settingFromSelector) {
						return;
					}
					fillAndSelectValue();
					// The dialog is re-enabled only when no further lookup is pending, so it stays
					// disabled through a chain of queries.
					if (!selector.isBusy()) {
						setEnabled(true);
					}
				}
			}

			@Override
			public void queryStarted(QueryEvent e) {
				if (selector == null) {
					return;
				}
				synchronized (selector) {
					setEnabled(false);
				}
			}
		});

		// Exceptions raised inside the Selector are passed to the engine's reporter, without being
		// shown in a dialog here.
		selector.addExceptionListener(e -> engine.reportException(e.getThrowable()));
	}
}
