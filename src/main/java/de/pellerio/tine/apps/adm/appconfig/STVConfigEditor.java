/*
 * Swing editor for trace-viewer channel configurations, grouped under named configurations per
 * context. Data moves down a chain of asynchronous configHandler calls: start loads contexts,
 * configContextSelected loads the names for a context, newConfigNameSelected loads the channel
 * configurations of a name, and newChannelConfigSelected copies one of them into the settings
 * fields. Add and edit build a new STVConfiguration from the fields, check its scale, insert it
 * into both the selected ConfigName and the visible list, and mark it CHANGED. Saving sends either
 * every name or only the changed ones, then reloads the context; savedConfigs carries channel
 * lists across that reload.
 */
package de.pellerio.tine.apps.adm.appconfig;

import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.util.PrintfFormat;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.adm.DETable;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.TPropertyQuery;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * T and U are filled from handler results that are concrete STVConfiguration and ConfigName
 * arrays, so those arrays are cast to T[] and U[] throughout, hence the unchecked suppression.
 */
@SuppressWarnings({ "serial", "unchecked" })
public class STVConfigEditor<T extends STVConfiguration, U extends ConfigName<T>> extends AbstractConfigEditor<T, U> {

	private static final long serialVersionUID = -5401137445134503883L;

	// Created on first use by getSettingsPanel; every field getter and setter in the editor goes
	// through that one instance.
	private TVSettingsPanel settingsPanel;
	
	// Plot style labels: LIN is stored as plot value 0 and LOG as 1 (see addConfiguration and
	// newChannelConfigSelected).
	protected static final String LIN = "LIN";
	protected static final String LOG = "LOG";

	// Up to five fraction digits with UK symbols, so the decimal separator is always a point
	// whatever the default locale; for example 12.3456789 is shown as 12.34568, and the integer
	// part is never cut, so 1234.5 stays 1234.5.
	private DecimalFormat formatter = new DecimalFormat("##.#####", DecimalFormatSymbols.getInstance(Locale.UK));
    // Used instead of formatter by setMaxFieldValue and setMinFieldValue when a value is very
    // small or very large.
    private final PrintfFormat scientificFormatter = new PrintfFormat(Locale.UK, "%4.5E");

	public STVConfigEditor(ADMEngine engine) {
		super(engine);
		setTitle("Trace Viewer Configuration Editor");
		setAppendOrPlotStyleItems(new String[] { LIN, LOG });
		// Both listeners post their updates with invokeLater, so the combo changes run on the
		// Swing event thread whichever thread fires the selector event.
		configHandler.getSelector().addPropertyChangeListener("availableProperties",
				(evt) -> {
						SwingUtilities.invokeLater(() ->
						setPropertyComboItems(((Selector) evt.getSource()).getAvailableProperties()));
					}
		);
		configHandler.getSelector().addPropertyChangeListener("selectedProperty",
				(evt) -> {
						SwingUtilities.invokeLater(
								() -> setProperty(((Selector) evt.getSource()).getSelectedProperty())
								);
					}
		);
	}

	@Override
	protected TVSettingsPanel getSettingsPanel() {
		// Lazy creation means the first caller, whichever it is, builds the panel and all later
		// calls share it.
		if (settingsPanel == null) {
			settingsPanel = new TVSettingsPanel();
		}
		return settingsPanel;
	}

	// Settings panel that adds index, sub index, scale, offset, max, min and units fields, plus a
	// button that fills max, min, units and description from the selected property's own
	// characteristics.
	protected class TVSettingsPanel extends AbstractConfigEditor<T, U>.SettingsPanel {
		
		private static final long serialVersionUID = 8937787881100631728L;
		
		private JTextField indexField;
		private JTextField subIndexField;
		private JTextField unitsField;
		private JTextField scaleField;
		private JTextField offsetField;
		private JTextField maxField;
		private JTextField minField;
		private JButton defaultValuesBtn;

		
		public TVSettingsPanel() {
			super();
			// The button sits at grid cell (0,1) of this panel; it starts disabled and hidden, and
			// setEditMode shows it while setEnabled enables it.
			defaultValuesBtn = new JButton("Load Property Defaults");
			defaultValuesBtn.addActionListener((e) -> {
				loadDefaultCharacteristics();
			});
			defaultValuesBtn.setEnabled(false);
			add(defaultValuesBtn, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 0, 0));		
			defaultValuesBtn.setVisible( false );
			drawModePanel.setVisible( true );
		}

		@Override
		protected JPanel get2ndRowPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			indexField = new JTextField("0", 1);
			JPanel indexPanel = new JPanel(new BorderLayout());
			indexPanel.add(indexField, BorderLayout.CENTER);
			indexPanel.setBorder(BorderFactory.createTitledBorder("Index"));
			
			subIndexField = new JTextField("0", 1);
			JPanel subindexPanel = new JPanel(new BorderLayout());
			subindexPanel.add(subIndexField, BorderLayout.CENTER);
			subindexPanel.setBorder(BorderFactory.createTitledBorder("Sub Index"));
			
			scaleField = new JTextField("0",2);
			JPanel scalePanel = new JPanel(new BorderLayout());
			scalePanel.add(scaleField, BorderLayout.CENTER);
			scalePanel.setBorder(BorderFactory.createTitledBorder("Scale"));
			
			offsetField = new JTextField("0", 2);
			JPanel offsetPanel = new JPanel(new BorderLayout());
			offsetPanel.add(offsetField, BorderLayout.CENTER);
			offsetPanel.setBorder(BorderFactory.createTitledBorder("Offset"));

			indexField.setDocument(new IntegerDocument());
			subIndexField.setDocument(new IntegerDocument());
			offsetField.setDocument(new DoubleDocument());
			scaleField.setDocument(new DoubleDocument());
			// Installing a new Document drops the text given to the JTextField constructor, so the
			// initial values must be set again after setDocument.
			indexField.setText("0");
			subIndexField.setText("0");
			offsetField.setText("0.0");
			scaleField.setText("0.0");
			
			// Columns 1, 2, 4 and 5 all have weight 1.0, so extra width is shared evenly among the
			// four boxes.
			panel.add(indexPanel, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			panel.add(subindexPanel, Utilities.gbc(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			panel.add(scalePanel, Utilities.gbc(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			panel.add(offsetPanel, Utilities.gbc(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			
			return panel;
		}

		@Override
		protected JPanel get3rdRowPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			
			maxField = new JTextField("0.0", 4);
			JPanel maxPanel = new JPanel(new BorderLayout());
			maxPanel.add(maxField, BorderLayout.CENTER);
			maxPanel.setBorder(BorderFactory.createTitledBorder("Max"));
			
			minField = new JTextField("0.0", 3);
			JPanel minPanel = new JPanel(new BorderLayout());
			minPanel.add(minField, BorderLayout.CENTER);
			minPanel.setBorder(BorderFactory.createTitledBorder("Min"));

			unitsField = new JTextField(2);
			JPanel unitsPanel = new JPanel(new BorderLayout());
			unitsPanel.add(unitsField, BorderLayout.CENTER);
			unitsPanel.setBorder(BorderFactory.createTitledBorder("Units"));

			// Same as in the second row: the documents are installed first, and the "0.0" texts
			// are then set again because the new documents start empty.
			maxField.setDocument(new DoubleDocument());
			minField.setDocument(new DoubleDocument());
			minField.setText("0.0");
			maxField.setText("0.0");
			
			panel.add(maxPanel, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			panel.add(minPanel, Utilities.gbc(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			panel.add(unitsPanel, Utilities.gbc(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 0, 0, 0, 20, 0));
			return panel;
		}

		
		@Override
		protected JPanel getLastRowPanel() {
			JPanel panel = super.getLastRowPanel();
			// The superclass row is reused; only the title of the append/plot-style box changes,
			// because here its combo holds LIN and LOG.
			appendOrPlotStylePanel.setBorder(BorderFactory.createTitledBorder("Plot Style"));
			return panel;
		}
		

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// For example setEnabled(true) while editMode is false leaves the panel enabled but
			// disables the defaults button and every editable field.
			enabled = enabled && editMode;
			// disable default characteristics while loading/saving
			defaultValuesBtn.setEnabled(enabled);
			
			// editable fields additionally require allowEdit
			enabled = enabled && allowEdit;
			indexField.setEnabled(enabled);
			maxField.setEnabled(enabled);
			minField.setEnabled(enabled);
			offsetField.setEnabled(enabled);
			scaleField.setEnabled(enabled);
			subIndexField.setEnabled(enabled);
			unitsField.setEnabled(enabled);
			appendOrPlotStyleCombo.setEnabled(enabled);
		}
		
		@Override
		public void setEditMode(boolean editMode) {
			super.setEditMode(editMode);
			// hide/show the default characteristics button
			defaultValuesBtn.setVisible(editMode);
		}
		
		@Override
		protected void applyEdit(boolean editAndEnabled) {
			// Field states follow the panel's current enabled flag and editMode, not the argument;
			// allowEdit and the plot-style combo are not consulted or changed here.
			super.applyEdit(editAndEnabled);
			
			boolean b = isEnabled() && editMode;
			indexField.setEnabled(b);
			maxField.setEnabled(b);
			minField.setEnabled(b);
			offsetField.setEnabled(b);
			scaleField.setEnabled(b);
			subIndexField.setEnabled(b);
			unitsField.setEnabled(b);
			
		}
		
		@Override
		public void cleanUp() {
			super.cleanUp();
			// With empty text the numeric getters fall into their parse exception handlers and
			// return 0, so a cleaned panel reads as all zeros.
			indexField.setText("");
			maxField.setText("");
			minField.setText("");
			offsetField.setText("");
			scaleField.setText("");
			subIndexField.setText("");
			unitsField.setText("");
		}
		
		/**
		 * Gates the editable fields in setEnabled on top of enabled and editMode; the defaults
		 * callback sets it to true again.
		 */
		private boolean allowEdit = true;

		/**
		 * Queries the characteristics of the currently selected context, server, device and
		 * property. The first result fills max, min, units and description and forces scale to
		 * 1.0; index, sub index and offset keep their values.
		 */
		private void loadDefaultCharacteristics() {
			configHandler.getPropertyQuery(getContextComboSelection(), getServerComboSelection(), getDeviceComboSelection(),
					getPropertyComboSelection(), new Callback<TPropertyQuery>() {
						
						@Override
						public void dataReceived(TPropertyQuery[] data) {

							// An empty result leaves every field unchanged, but the fields are
							// still re-enabled below.
							if (data.length > 0) {
								TPropertyQuery tpq = data[0];
								setMaxFieldValue(tpq.prpMaxValue);
								setMinFieldValue(tpq.prpMinValue);
								setScaleText(1.0);
								setUnitsText(tpq.prpUnits);
								setDescriptionFieldText(tpq.prpDescription);
							}
							allowEdit = true;
							boolean enabled = isEnabled() && editMode; 
							indexField.setEnabled(enabled);
							maxField.setEnabled(enabled);
							minField.setEnabled(enabled);
							offsetField.setEnabled(enabled);
							scaleField.setEnabled(enabled);
							subIndexField.setEnabled(enabled);
							unitsField.setEnabled(enabled);
							appendOrPlotStyleCombo.setEnabled(enabled);
						}
					});
		}
	}
	
	@Override
	public void start(String importance) {
		// Both panels stay disabled until a context's names arrive; in this class they are enabled
		// again in configContextSelected's callback.
		getSettingsPanel().setEnabled(false);
		getNavigationPanel().setEnabled(false);
		// importance is passed unchanged to the handler; main uses "ALL".
		configHandler.getTraceViewerContexts(new Callback<String>() {
			
			@Override
			public void dataReceived(String[] data) {
				// The combo is filled on the Swing event thread, since the callback's thread is
				// whatever the handler uses.
				SwingUtilities.invokeLater(() -> setConfigContextComboItems(data));
			}
		}, importance);
	}

	// Empty or unparseable text gives 0, so a blank field and an explicit 0 read the same; the
	// three double getters below all follow this rule.
	public double getMaxFieldValue() {
		double d = 0;
		try {
			d = Double.parseDouble(getSettingsPanel().maxField.getText());
		} catch (NumberFormatException ex) {
		}
		return d;
	}

	public double getMinFieldValue() {
		double d = 0;
		try {
			d = Double.parseDouble(getSettingsPanel().minField.getText());
		} catch (NumberFormatException ex) {
		}
		return d;
	}

	public double getOffsetValue() {
		double d = 0;
		try {
			d = Double.parseDouble(getSettingsPanel().offsetField.getText());
		} catch (NumberFormatException ex) {
		}
		return d;
	}
	public void setOffsetValue(double value) {
		getSettingsPanel().offsetField.setText(String.valueOf(value));
	}

	public void setMaxFieldValue(double value) {
        // Scientific notation is used when the magnitude is nonzero and below 1e-3, or above 1e5.
        // For example 0.0005 and 250000 take the %4.5E path, while 0, 12.5 and exactly 100000 use
        // the decimal formatter.
        double v = Math.abs(value);
        if ((v != 0 && v < 1e-3) || v > 1e5)
            getSettingsPanel().maxField.setText(scientificFormatter.sprintf(value));
        else
            getSettingsPanel().maxField.setText(formatter.format(value));
	}

	public void setMinFieldValue(double value) {
        double v = Math.abs(value);
        if ((v != 0 && v < 1e-3) || v > 1e5)
            getSettingsPanel().minField.setText(scientificFormatter.sprintf(value));
        else
            getSettingsPanel().minField.setText(formatter.format(value));
	}

	// String.valueOf keeps the trailing ".0", so 1.0 is shown as "1.0", and setting it again reads
	// back as the same double.
	public void setScaleText(double text) {
		getSettingsPanel().scaleField.setText(String.valueOf(text));
	}

	public double getScaleText() {
		try {
			return Double.parseDouble(getSettingsPanel().scaleField.getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setUnitsText(String text) {
		getSettingsPanel().unitsField.setText(text);
	}

	public String getUnitsText() {
		return getSettingsPanel().unitsField.getText();
	}

	public int getSubIndexValue() {
		// Any parse failure, including empty text or a value beyond int range such as
		// "99999999999", returns 0.
		try {
			return Integer.parseInt(getSettingsPanel().subIndexField.getText());
		} catch (Exception ex) {
			return 0;
		}
	}

	public void setSubIndexValue(int value) {
		getSettingsPanel().subIndexField.setText(String.valueOf(value));
	}

	public void setIndexValue(int value) {
		getSettingsPanel().indexField.setText(String.valueOf(value));
	}

	public int getIndexValue() {
		try {
			return Integer.parseInt(getSettingsPanel().indexField.getText());
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	protected void newChannelConfigSelected() {
		// The selection is read before the superclass handler runs; null means no channel
		// configuration is selected.
		STVConfiguration configuration = (STVConfiguration) getChannelConfigListSelection();
		super.newChannelConfigSelected();
		// The defaults button is hidden every time a channel configuration is picked; it reappears
		// only through setEditMode(true).
		getSettingsPanel().defaultValuesBtn.setVisible(false);
		if (configuration != null) {
			setIndexValue(configuration.getIndex());
			setSubIndexValue(configuration.getSubIndex());
			setUnitsText(configuration.getUnits());
			setScaleText(configuration.getScale());
			setOffsetValue(configuration.getOffset());
			setMaxFieldValue(configuration.getMax());
			setMinFieldValue(configuration.getMin());
			setDescriptionFieldText(configuration.getDescription());
			// Plot 0 maps to LIN and any other value to LOG; getDrawMode must be a valid
			// AcopDisplayMode ordinal, as written by addConfiguration and editConfiguration.
			setAppendOrPlotStyle(configuration.getPlot() == 0? LIN: LOG);
			setDrawMode(AcopDisplayMode.values()[configuration.getDrawMode()]);
		} else {
			// With nothing selected every field returns to its neutral value: zeros, empty text,
			// LIN and the first draw mode.
			setIndexValue(0);
			setSubIndexValue(0);
			setUnitsText("");
			setScaleText(0);
			setOffsetValue(0);
			setMaxFieldValue(0);
			setMinFieldValue(0);
			setDescriptionFieldText("");
			setAppendOrPlotStyle(LIN);
			setDrawMode(AcopDisplayMode.values()[0]);
		}
	}
	
	@Override
	protected void newConfigNameSelected() {
		super.newConfigNameSelected();
		U name = getConfigNamesListSelection();
		if (name != null) {
			// Channel configurations are fetched asynchronously with the flag false, and the list
			// is filled on the Swing event thread; a null name clears the list at once.
			configHandler.getSTVConfigurations((ConfigName<STVConfiguration>) name, new Callback<STVConfiguration>() {

				@Override
				public void dataReceived(STVConfiguration[] data) {
					SwingUtilities.invokeLater(() -> setChannelConfigListItems((T[]) data));
				}
			}, false);
		} else {
			setChannelConfigListItems((T[]) new STVConfiguration[] {});
		}
	}
	
	@Override
	protected void configContextSelected() {
		String context = getConfigContextComboSelection();
		// savedConfigs is copied and then cleared before the request goes out, so the copy belongs
		// only to this reload and a later call starts from an empty list.
		List<ConfigName<T>> configurations = new ArrayList<ConfigName<T>>(savedConfigs);
		savedConfigs.clear();
		if (context != null) {
			// For now disable saving while retrieving the configurations list
			getSettingsPanel().setEnabled(false);
			getNavigationPanel().setEnabled(false);
			configHandler.getSTVConfigurationNames(context, new Callback<ConfigName<STVConfiguration>>() {

				@Override
				public void dataReceived(ConfigName<STVConfiguration>[] data) {
					if (!configurations.isEmpty()) {
						for (ConfigName<STVConfiguration> d : data) {
							// Matching uses ConfigName.equals through indexOf; a returned name
							// absent from the copy is left as the server sent it.
							int idx = configurations.indexOf(d);
							if (idx > -1) {
								// For a matched name the handler is asked for its configurations
								// with no callback; if the name still has none, it takes the list
								// held by the saved copy. For example, with saved [A,B] and
								// returned [A,C], A may inherit its old list and C is left
								// untouched.
								configHandler.getSTVConfigurations(d, null, true);
								if (d.getConfigurations() == null || d.getConfigurations().length == 0) {
									d.setConfigurations(configurations.get(idx).getConfigurations());
								}
							}
						}
					}
					// The names list is replaced and both panels are re-enabled together on the
					// Swing event thread, ending the disable started above or in start.
					SwingUtilities.invokeLater(() -> {
						setConfigNamesListItems((U[]) data);
						getSettingsPanel().setEnabled(true);
						getNavigationPanel().setEnabled(true);
					});
				}
			});
		} else {
			// A null context empties the names list; the panels are not touched in this branch.
			setConfigNamesListItems((U[]) new ConfigName[] {});
		}
	}

	@Override
	protected U addConfigurationName(String context, String name, String description) {
		// The new name only exists in the list until a save sends it to the handler.
		ConfigName<STVConfiguration> configName = new ConfigName<>(context, name, description, STVConfiguration.class);
		addConfigNamesListItem((U)configName);
		return (U)configName;
	}

	@Override
	protected void removeConfigurationName(U configuration) {
		// The name "traces" can never be removed; the user is told and nothing is changed.
		if ("traces".equals(configuration.getName())) {
			JOptionPane.showMessageDialog(this, "traces is a reserved name and you are not allowed to delete it.", "Forbidden to Delete", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		removeConfigNamesListItem(configuration);
		// The removed name's channel list is emptied as well as taken out of the names list.
		configuration.setConfigurations((T[]) new STVConfiguration[] {});
		
		Object[] configs = getConfigNames();
		ArrayList<ConfigName<T>> confslist = new ArrayList<ConfigName<T>>();
		for (int i = 0; i < configs.length; i++) {
			// Filtered by reference, so only this exact object is left out of the names sent to
			// saveSTVAll.
			if (configs[i] != configuration)
				confslist.add((ConfigName<T>)configs[i]);
		}
		
		ConfigName<T>[] confs = confslist.toArray(new ConfigName[confslist.size()]);
		configHandler.saveSTVAll(confs,
				new Callback<STVConfiguration>() {

					@Override
					public void callCompleted(boolean success, String message) {
						if (success) {
							JOptionPane.showMessageDialog(STVConfigEditor.this, "Remove Configuration: " + message,
									"Remove", JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(STVConfigEditor.this, "Remove Configuration: " + message,
									"Remove", JOptionPane.ERROR_MESSAGE);
						}
						// setUpSavedConfigs runs before configContextSelected, which copies
						// savedConfigs to restore channel lists on the reloaded names.
						setUpSavedConfigs(confs);
						configContextSelected();
					}
				});
	}

	@Override
	protected boolean addConfiguration() {
		// Built entirely from the fields, so an unparseable number becomes 0. LOG becomes plot
		// value 1, anything else 0, and the draw mode is stored by ordinal.
		STVConfiguration configuration = new STVConfiguration(getContextComboSelection(),
				getServerComboSelection(),
				getDeviceComboSelection(),
				getPropertyComboSelection(), 
				getIndexValue(), 
				getSubIndexValue(),
				getUnitsText(), 
				getScaleText(), 
				getOffsetValue(),
				getMaxFieldValue(), 
				getMinFieldValue(),
				getDescriptionFieldText(),
				getAppendOrPlotStyleSelection().equals(LOG)? 1 : 0,
				getDrawModeSelection().ordinal()
				);
		// The scale check comes before any list is modified, so a false return leaves the name and
		// the visible list as they were.
		if (!isScaleOK(configuration)) return false;
		ConfigName<STVConfiguration> conf = (ConfigName<STVConfiguration>) getConfigNamesListSelection();
		// The same position goes to the name and to the visible list, so the two stay in the same
		// order.
		conf.addConfiguration(configuration, -1);
		addChannelConfigListItem((T)configuration, -1);
		configuration.setStatus(Status.CHANGED);		
		return true;		
	}

	@Override
	protected boolean editConfiguration() {
		STVConfiguration configuration = new STVConfiguration(
				getContextComboSelection(),
				getServerComboSelection(),
				getDeviceComboSelection(),
				getPropertyComboSelection(),
				getIndexValue(), getSubIndexValue(),
				getUnitsText(), getScaleText(), getOffsetValue(),
				getMaxFieldValue(),	getMinFieldValue(),
				getDescriptionFieldText(),
				getAppendOrPlotStyleSelection().equals(LOG)? 1 : 0,
				getDrawModeSelection().ordinal()
				);
		if (!isScaleOK(configuration))
			return false;
		ConfigName<STVConfiguration> conf = (ConfigName<STVConfiguration>) getConfigNamesListSelection();
		STVConfiguration oldConfig = (STVConfiguration) getChannelConfigListSelection();
		removeChannelConfigListItem((T)oldConfig);
		// The old entry's position comes from removeConfiguration, and the replacement goes back
		// at that same position in both; for example an entry at position 2 is replaced at
		// position 2.
		int i = conf.removeConfiguration(oldConfig);
		conf.addConfiguration(configuration, i);
		addChannelConfigListItem((T)configuration, i);
		configuration.setStatus(Status.CHANGED);
		return true;
	}

	// Passes when the scale is nonzero, or when units and description are empty and max and min
	// are both 0. For example units "mA" with scale 0 fails with a warning, while scale 0 with
	// every other value blank passes.
	protected boolean isScaleOK(STVConfiguration configuration) {
		// ok if no units, description, min and max are given, or if the scale is non-zero
		if (!((configuration.getUnits().isEmpty() 
				&& configuration.getDescription().isEmpty()
				&& configuration.getMax() == 0 
				&& configuration.getMin() == 0)
				|| configuration.getScale() != 0)) {
			JOptionPane.showMessageDialog(this, "Scale should be set to different than 0, if defaults values are to be used.", "Scale Settings Problem", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	protected void removeConfiguration() {
		// Removes the selected entry from both the name and the visible list; unlike add and edit,
		// no status is set here.
		ConfigName<STVConfiguration> conf = (ConfigName<STVConfiguration>) getConfigNamesListSelection();
		STVConfiguration oldConf = (STVConfiguration) getChannelConfigListSelection();
		removeChannelConfigListItem((T)oldConf);
		conf.removeConfiguration((T)oldConf);
	}

	@Override
	protected void saveConfigurations() {
		// check if the order of the configs has been changed
		if (configHandler.isConfigNameListOrderChanged()) {
			// If the order changed, every name is sent through saveSTVAll, whatever its status.
			Object[] configs = getConfigNames();
			ConfigName<T>[] confs = new ConfigName[configs.length];
			for (int i = 0; i < configs.length; i++) {
				confs[i] =(ConfigName<T>)configs[i]; 
			}
			configHandler.saveSTVAll(confs, new Callback<STVConfiguration>() {

				@Override
				public void callCompleted(boolean success, String message) {
					if (success) {
						JOptionPane.showMessageDialog(STVConfigEditor.this, message, "Save All Configurations",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(STVConfigEditor.this, message, "Save All Configurations",
								JOptionPane.ERROR_MESSAGE);
					}
					setUpSavedConfigs(confs);
					configContextSelected();
				}
				
			});
		} else {
    		// Otherwise only names whose status is CHANGED are sent; if none are, an empty array
    		// is still passed to the handler.
    		Object[] configs = getConfigNames();
    		ArrayList<ConfigName<T>> confs = new ArrayList<ConfigName<T>>();
    		for (Object o: configs) {
    			if (((ConfigName<T>)o).getStatus() == Status.CHANGED)
    				confs.add((ConfigName<T>) o);
    		}
    		ConfigName<T>[] cfgs = confs.toArray(new ConfigName[confs.size()]);
    		configHandler.saveSTVConfigurations(cfgs, new Callback<STVConfiguration>() {

    			@Override
    			public void callCompleted(boolean success, String message) {
    				if (success) {
    					JOptionPane.showMessageDialog(STVConfigEditor.this, message, "Save Configurations",
    							JOptionPane.INFORMATION_MESSAGE);
    				} else {
    					JOptionPane.showMessageDialog(STVConfigEditor.this, message, "Save Configurations",
    							JOptionPane.ERROR_MESSAGE);
    				}
    				// Both save paths finish the same way: the sent names go to setUpSavedConfigs
    				// and the context is reloaded from the handler.
    				setUpSavedConfigs(cfgs);
    				configContextSelected();
    			}
    			
    		});
		}
	}
	
	// Standalone launch: sets the look and feel, then builds, starts and shows the editor on the
	// Swing event thread with importance "ALL".
	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(new CosyLookAndFeel());
		SwingUtilities.invokeLater(() -> {
			STVConfigEditor<?, ?> d = new STVConfigEditor(new ADMEngine(new DETable(() -> {return true;})));
			d.start("ALL");
			d.setVisible(true);
		});
	}
}
