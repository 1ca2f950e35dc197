/*
 * Lets the user choose the processes to supervise on one host and edit each one's ProcessSettings
 * in a form, as the Process step of the wizard. setSettings wraps the container's processes into
 * list entries. On the master panel's executor it then resolves the host name when no IP is known,
 * and asks TINE for the servers running on that IP, which feed the Add dialog. Selecting an entry
 * goes through pswSelected, which may run loadFECInfo and loadServerInfo on the executor before
 * updateGUI copies the entry's settings into the fields on the Swing thread. Form values reach an
 * entry only through updateProcess, called by OK or by canProceed when the user agrees to save,
 * and getUpdatedSettings writes the list order back into the container, so setSettings has to run
 * before it.
 */
package de.pellerio.tine.apps.wdog.wizard;

import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME32;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class ProcessConfigurationPanel extends WizardStepPage {

	private static final long serialVersionUID = 1L;
	/**
	 * Container given to setSettings: the source of the host name, the IP and the process list,
	 * and the target of getUpdatedSettings. It stays null until setSettings runs.
	 */
	private SettingsContainer settings;

	/**
	 * List entry pairing a ProcessSettings with the TINE lookup data (server, context, FEC) needed
	 * to fill it in; toString returns name, so the JList shows name.
	 */
	static class ProcessSettingsWrapper {

		ProcessSettings settings = new ProcessSettings();
		/**
		 * Loading state tested by pswSelected. 0 marks an entry from loadAvailableServers that
		 * still needs full loading (FEC, context, working directory, command line). 1 marks an
		 * entry from setSettings whose TINE device gave no context, so only the context is looked
		 * up. 2 means nothing more is fetched.
		 */
		int configured = 0;
		/**
		 * Placeholder until setSettings or loadAvailableServers sets the server name; pswSelected
		 * ignores an entry whose server is null.
		 */
		String server = "<SERVER_NAME>";
		/**
		 * TINE context of the server; loadServerInfo builds the address "/context/server/#0" from
		 * it, so it has to be set before that call.
		 */
		String context = null;
		/**
		 * Text shown in the list; after full loading it becomes the FEC name, which is why
		 * updateGUI repaints the list.
		 */
		String name = "<PROCESS_NAME>";
		/**
		 * FEC name: taken from the process id in setSettings, or from the FECS query in
		 * loadFECInfo, falling back to the server name when that query fails or returns nothing.
		 */
		String fec = null;

		public String toString() {
			return name;
		}
	}

	@SuppressWarnings("serial")
	private class JTextField extends javax.swing.JTextField {
		JTextField() {
			de.pellerio.tine.apps.common.util.Utilities.setFixedSize(this,new Dimension(0, 19));
		}
	}

	/**
	 * Filled by loadAvailableServers on the executor thread and offered by the Add button's
	 * dialog; it is emptied at the start of each load.
	 */
	private List<ProcessSettingsWrapper> availableProcesses = new ArrayList<>();
	/**
	 * Backed by a DefaultListModel, which the add, remove, clear and read code all cast the model
	 * to.
	 */
	private JList<ProcessSettingsWrapper> processesList;

	private JTextField fecNameField;
	private JTextField aliasField;
	private JTextField workingFolderField;

	private JTextField processNameField;
	private JCheckBox isServiceBox;
	private JTextField pathToExecutableField;
	private JCheckBox matchPathBox;
	private JTextField parametersField;
	private JCheckBox matchParametersBox;
	private JTextField environmentVariablesField;
	private JTextField processCaptionField;
	private JTextField descriptionField;
	private JTextField precedingProcessesField;
	private JTextField monitorNAfterStartField;
	private JTextField pauseNAfterStartField;
	private JTextField numberOfRetriesField;
	private JTextField retryIntervalField;
	private JComboBox<ProcessSettings.AutoStart> autoStartCombo;

	private JTextField maxCPUField;
	private JTextField numberCPUViolationField;
	private JTextField maxMemoryField;
	private JTextField numberMemoryViolationField;
	private JTextField tinePropertyField;
	private JTextField tinePollField;
	private JTextField tineTimeoutField;
	private JTextField tineTimeoutRestartField;

	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Entry whose values the form currently shows and edits. When it is empty, no entry is bound,
	 * so enableButtons disables the inputs, canProceed has nothing to check and the TINE property
	 * button does nothing.
	 */
	private Optional<ProcessSettingsWrapper> lastSelection = Optional.empty();
	private JButton environmentVariablesButton;
	private JButton parametersButton;
	private JButton precedingProcessesButton;
	private JButton tinePropertyButton;

	public ProcessConfigurationPanel(WizardMasterPanel master) {

		// Registers the page as the Process step with its heading; the empty Optional goes to
		// WizardStepPage unchanged.
		super(master, Step.Process, "Configure the processes to run on this host", Optional.empty());
		JPanel mainPanel = new JPanel(new GridBagLayout());

		// Process list on the left spanning two rows with weight 0.3; the field grid on the right
		// spans the two button columns above OK and Cancel.
		mainPanel.add(createProcessPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 2, 0.3, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 5));
		mainPanel.add(createDefinitionPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

		// OK and Cancel
		okButton = new JButton("OK");
		// OK writes the form into the selected entry; updateProcess returns at once when nothing
		// is selected.
		okButton.addActionListener(e -> updateProcess(processesList.getSelectedValue()));
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> pswSelected(processesList.getSelectedValue()));

		mainPanel.add(okButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
		mainPanel.add(cancelButton, de.pellerio.tine.apps.common.util.Utilities.gbc(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 0, 5, 5));

		add(mainPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 5));
		// Runs with lastSelection empty, so every input starts disabled until an entry is
		// selected.
		enableButtons();
	}

	/**
	 * Creates every input, its tooltip and the four "..." helper buttons, then lays them out as
	 * two label and field column pairs.
	 */
	private JPanel createDefinitionPanel() {
		JPanel definitionPanel = new JPanel(new GridBagLayout());

		fecNameField = new JTextField();
		aliasField = new JTextField();
		workingFolderField = new JTextField();

		processNameField = new JTextField();
		isServiceBox = new JCheckBox("");
		// Repeats the second half of enableButtons: the path, parameters, environment, working
		// folder and caption inputs are enabled only when a selection exists and the process is
		// not marked as a service. The two places have to list the same components.
		isServiceBox.addItemListener(e -> {
			boolean enable = !isServiceBox.isSelected() && lastSelection.isPresent();
			pathToExecutableField.setEnabled(enable);
			parametersField.setEnabled(enable);
			matchPathBox.setEnabled(enable);
			matchParametersBox.setEnabled(enable);
			parametersButton.setEnabled(enable);
			environmentVariablesButton.setEnabled(enable);
			environmentVariablesField.setEnabled(enable);
			workingFolderField.setEnabled(enable);
			processCaptionField.setEnabled(enable);
		});
		pathToExecutableField = new JTextField();
		matchPathBox = new JCheckBox("");
		parametersField = new JTextField();
		matchParametersBox = new JCheckBox("");
		environmentVariablesField = new JTextField();
		processCaptionField = new JTextField();
		descriptionField = new JTextField();
		precedingProcessesField = new JTextField();
		monitorNAfterStartField = new JTextField();
		// Each numeric input uses a RangeIntegerDocument with the bounds given here; updateProcess
		// later reads these texts through Utilities.parseInt or parseLong and skips any field that
		// yields no value.
		monitorNAfterStartField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		pauseNAfterStartField = new JTextField();
		pauseNAfterStartField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		numberOfRetriesField = new JTextField();
		numberOfRetriesField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		retryIntervalField = new JTextField();
		retryIntervalField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		autoStartCombo = new JComboBox<>(ProcessSettings.AutoStart.values());

		maxCPUField = new JTextField();
		maxCPUField.setDocument(new RangeIntegerDocument(0, 100));
		numberCPUViolationField = new JTextField();
		numberCPUViolationField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		maxMemoryField = new JTextField();
		maxMemoryField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		numberMemoryViolationField = new JTextField();
		numberMemoryViolationField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));
		tinePropertyField = new JTextField();
		tinePollField = new JTextField();
		tinePollField.setDocument(new RangeIntegerDocument(100, Long.MAX_VALUE));
		tineTimeoutField = new JTextField();
		tineTimeoutField.setDocument(new RangeIntegerDocument(1, Long.MAX_VALUE));
		tineTimeoutRestartField = new JTextField();
		tineTimeoutRestartField.setDocument(new RangeIntegerDocument(0, Long.MAX_VALUE));

		// Each help text appears twice, as the field tooltip here and in the matching TooltipLabel
		// below, so a wording change has to be made in both places.
		fecNameField.setToolTipText(Utilities.createTooltip("Unique Process ID (usually the server FEC name)"));
		aliasField.setToolTipText(Utilities.createTooltip("An alias for the exported device names."));
		processNameField.setToolTipText(Utilities.createTooltip("Name of the process (the same as it appears in the OS process list)."));
		isServiceBox.setToolTipText(Utilities.createTooltip("Indicates if the process is a service. WINDOWS ONLY."));
		pathToExecutableField.setToolTipText(Utilities.createTooltip("Path to the process executable (use quotes if it contains spaces). The path to executable is mandatory if the process is not a service."));
		matchPathBox.setToolTipText(Utilities.createTooltip("Indicates if path of this process should match the path to executable of this process. Use this setting when several processes with the same name are started from different directories."));
		parametersField.setToolTipText(Utilities.createTooltip("Process startup parameters, separated by spaces. Put quotes around individual parameters if they contain spaces."));
		matchParametersBox.setToolTipText(Utilities.createTooltip("Indicates if parameters listed for this process should match the parameters in the process' command line. Use this setting when several processes with the same name are started using different command line parameters."));
		workingFolderField.setToolTipText(Utilities.createTooltip("Working directory where to start the process. Use quotes if it contains spaces."));
		environmentVariablesField.setToolTipText(Utilities.createTooltip("Environment variables to use in addition to the default ones. Individual variables should be given in name=value pairs and should be separated by semicolons. If you want to delete a variable that is already set (by watchdog, watchdog setting or OS), set its value to an empty string: VAR=;HOME=foobar."));
		processCaptionField.setToolTipText(Utilities.createTooltip("The caption of the process if the process is a console application."));
		descriptionField.setToolTipText(Utilities.createTooltip("The description of the process."));
		precedingProcessesField.setToolTipText(Utilities.createTooltip("Processes to start before this process is started, separated by semicolons. The process has to be the ID or the alias of one of the other processes managed by watchdog, or a system process. The process will only be started if all preceding processes are running."));
		monitorNAfterStartField.setToolTipText(Utilities.createTooltip("Number of seconds to wait after the process was started and before the watchdog starts to watch it. This allows the process to take time for its startup procudere."));
		pauseNAfterStartField.setToolTipText(Utilities.createTooltip("Number of seconds to wait after the previous process was and before this process is started."));
		numberOfRetriesField.setToolTipText(Utilities.createTooltip("Number of times the process is started before it is disabled (disabled processes are no longer managed by watchdog until started manually)."));
		retryIntervalField.setToolTipText(Utilities.createTooltip("Number of seconds to wait before trying to start the process after it was discovered it is not running."));
		autoStartCombo.setToolTipText(Utilities.createTooltip("Indicates if a non-running process should be automatically started by watchdog. If the value is once the process can only be started with a command to the watchdog (e.g. used for script execution); in this case the process will not be monitored."));

		maxCPUField.setToolTipText(Utilities.createTooltip("Maximum allowed CPU load in percentage."));
		numberCPUViolationField.setToolTipText(Utilities.createTooltip("How many times the max CPU load can be violated, before the process is restarted."));
		maxMemoryField.setToolTipText(Utilities.createTooltip("Maximum memory consumption (commit size) in MB."));
		numberMemoryViolationField.setToolTipText(Utilities.createTooltip("How many times the max memory limit can be violated before the process is restarted."));
		tinePropertyField.setToolTipText(Utilities.createTooltip("TINE property to monitor. If this process is a TINE server, define the property which will be monitored. If no response is received from the property for the given time period, the process is restarted."));
		tinePollField.setToolTipText(Utilities.createTooltip("The rate in milliseconds at which the TINE property is polled."));
		tineTimeoutField.setToolTipText(Utilities.createTooltip("Timeout in seconds at which the process is considered not responding if no update has been received from the property."));
		tineTimeoutRestartField.setToolTipText(Utilities.createTooltip("Timeout in seconds after which the process will be restarted if TINE property is not responding. Enter 0 if the process should never be restarted. T_RESTART_TIMEOUT should be larger than T_TIMEOUT, otherwise T_TIMEOUT will not play any significant role."));

		// Special handling of parameters with list dialog
		parametersButton = new JButton("...");
		// A small margin and a fixed 20 by 20 size keep the "..." button the same height as the
		// text field beside it.
		parametersButton.setMargin(new Insets(1, 3, 6, 2));
		de.pellerio.tine.apps.common.util.Utilities.setFixedSize(parametersButton, new Dimension(20, 20));
		// Turns the field text into a list with parametersToList, lets the user edit it in
		// ListEntryDialog, and writes it back with parametersToString only when the dialog returns
		// a value, so the field stays as it was otherwise.
		parametersButton.addActionListener(e -> {

			ListEntryDialog.showDialog(SwingUtilities.getWindowAncestor(this), ProcessSettings.parametersToList(parametersField.getText()), "Command Line Parameters").ifPresent(p ->
				parametersField.setText(ProcessSettings.parametersToString(p))
			);
		});
		JPanel parametersPanel = new JPanel(new GridBagLayout());
		parametersPanel.add(parametersField, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 1));
		parametersPanel.add(parametersButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// Special handling of preceding processes with list dialog
		precedingProcessesButton = new JButton("...");
		precedingProcessesButton.setMargin(new Insets(1, 3, 6, 2));
		de.pellerio.tine.apps.common.util.Utilities.setFixedSize(precedingProcessesButton, new Dimension(20, 20));
		precedingProcessesButton.addActionListener(e -> {

			// Same round trip as the parameters button, using the preceding-process list
			// conversions of ProcessSettings.
			ListEntryDialog.showDialog(SwingUtilities.getWindowAncestor(this), ProcessSettings.precedingProcessesToList(precedingProcessesField.getText()), "Preceding Processes").ifPresent(p ->
				precedingProcessesField.setText(ProcessSettings.precedingProcessesToString(p))
			);
		});
		JPanel precedingProcessesPanel = new JPanel(new GridBagLayout());
		precedingProcessesPanel.add(precedingProcessesField, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 1));
		precedingProcessesPanel.add(precedingProcessesButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));


		// Special handling of environment variables with entry dialog
		environmentVariablesButton = new JButton("...");
		environmentVariablesButton.setMargin(new Insets(1, 3, 6, 2));
		de.pellerio.tine.apps.common.util.Utilities.setFixedSize(environmentVariablesButton, new Dimension(20, 20));
		environmentVariablesButton.addActionListener(e -> {
			// Same pattern, but the text is converted to a map of variable names and values, and
			// back, before and after the dialog.
			ListEntryDialog.showDialog(SwingUtilities.getWindowAncestor(this), ProcessSettings.environmentVariablesToMap(environmentVariablesField.getText()), "Environment Variables").ifPresent(p ->
				environmentVariablesField.setText(ProcessSettings.environmentVariablesToString(p))
			);
		});
		JPanel environmentVariablesPanel = new JPanel(new GridBagLayout());
		environmentVariablesPanel.add(environmentVariablesField, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 1));
		environmentVariablesPanel.add(environmentVariablesButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// Special handling of TINE property with property selection dialog
		tinePropertyButton = new JButton("...");
		tinePropertyButton.setMargin(new Insets(1, 3, 6, 2));
		de.pellerio.tine.apps.common.util.Utilities.setFixedSize(tinePropertyButton, new Dimension(20, 20));
		tinePropertyButton.addActionListener(e -> {
			// Works only with a selection, because the dialog needs the entry's context and server
			// to browse TINE and uses the master executor for its queries. updateProcess later
			// splits the chosen text at its last slash into device and property.
			lastSelection.ifPresent(l ->
				PropertySelectorDialog.showDialog(SwingUtilities.getWindowAncestor(this), tinePropertyField.getText(), l.context, l.server, masterPanel.getExecutor()).ifPresent(p ->
					tinePropertyField.setText(p)
				)
			);
		});
		JPanel tinePropertyPanel = new JPanel(new GridBagLayout());
		tinePropertyPanel.add(tinePropertyField, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 1));
		tinePropertyPanel.add(tinePropertyButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// Rows are filled with ++y, so the first row used is 1. y goes back to 0 before each
		// column of labels or fields, and the order of the fields has to match the order of their
		// labels.
		int y = 0;
		boolean firstColumn = true;
		definitionPanel.add(new TooltipLabel("Process ID (FEC):", "Unique Process ID (usually the server FEC name)"), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Alias:", "An alias for the exported device names."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Process Name:", "Name of the process (the same as it appears in the OS process list)."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Windows Service?", "Indicates if the process is a service. WINDOWS ONLY."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Path:", "Path to the process executable (use quotes if it contains spaces). The path to executable is mandatory if the process is not a service."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Match Path?", "Indicates if path of this process should match the path to executable of this process. Use this setting when several processes with the same name are started from different directories."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Parameters:", "Process startup parameters, separated by spaces. Put quotes around individual parameters if they contain spaces."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Match Parameters?", "Indicates if parameters listed for this process should match the parameters in the process' command line. Use this setting when several processes with the same name are started using different command line parameters."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Working Directory:", "Working directory where to start the process. Use quotes if it contains spaces."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Environment Variables:", "Environment variables to use in addition to the default ones. Individual variables should be given in name=value pairs and should be separated by semicolons. If you want to delete a variable that is already set (by watchdog, watchdog setting or OS), set its value to an empty string: VAR=;HOME=foobar."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Preceding Processes:", "Processes to start before this process is started, separated by semicolons. The process has to be the ID or the alias of one of the other processes managed by watchdog, or a system process. The process will only be started if all preceding processes are running."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Process Caption:", "The caption of the process if the process is a console application."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Description:", "The description of the process."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("TINE Property to Monitor:", "TINE property to monitor. If this process is a TINE server, define the property which will be monitored. If no response is received from the property for the given time period, the process is restarted."), constraints(++y, firstColumn, true));
		y = 0;
		definitionPanel.add(fecNameField, constraints(++y, firstColumn, false));
		definitionPanel.add(aliasField, constraints(++y, firstColumn, false));
		definitionPanel.add(processNameField, constraints(++y, firstColumn, false));
		definitionPanel.add(isServiceBox, constraints(++y, firstColumn, false));
		definitionPanel.add(pathToExecutableField, constraints(++y, firstColumn, false));
		definitionPanel.add(matchPathBox, constraints(++y, firstColumn, false));
		definitionPanel.add(parametersPanel, constraints(++y, firstColumn, false));
		definitionPanel.add(matchParametersBox, constraints(++y, firstColumn, false));
		definitionPanel.add(workingFolderField, constraints(++y, firstColumn, false));
		definitionPanel.add(environmentVariablesPanel, constraints(++y, firstColumn, false));
		definitionPanel.add(precedingProcessesPanel, constraints(++y, firstColumn, false));
		definitionPanel.add(processCaptionField, constraints(++y, firstColumn, false));
		// Description lands in row 13 and the TINE property in row 14. The right-hand pair ends at
		// row 12 (twelve labels), so a gridwidth of 3 lets these two stretch from column 1 across
		// the empty columns 2 and 3.
		GridBagConstraints gbc = constraints(++y, firstColumn, false);
		gbc.gridwidth = 3;
		definitionPanel.add(descriptionField, gbc);
		gbc = constraints(++y, firstColumn, false);
		gbc.gridwidth = 3;
		definitionPanel.add(tinePropertyPanel, gbc);
		
		y=0;
		firstColumn = false;
		// Right-hand pair: the "Pause After Previous" row holds pauseNAfterStartField and the
		// "Pause After Start" row holds monitorNAfterStartField (see the field order further
		// down), matching their tooltips.
		definitionPanel.add(new TooltipLabel("Pause After Previous [sec]:","Number of seconds to wait after the previous process was and before this process is started."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Pause After Start [sec]:","Number of seconds to wait after the process was started and before the watchdog starts to watch it. This allows the process to take time for its startup procudere."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Number of Retries:","Number of times the process is started before it is disabled (disabled processes are no longer managed by watchdog until started manually)."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Retry Interval:","Number of seconds to wait before trying to start the process after it was discovered it is not running."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Auto Start:","Indicates if a non-running process should be automatically started by watchdog. If the value is once the process can only be started with a command to the watchdog (e.g. used for script execution); in this case the process will not be monitored."), constraints(++y, firstColumn, true));

		definitionPanel.add(new TooltipLabel("Max CPU Load [%]:", "Maximum allowed CPU load in percentage."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Allowed CPU Violations:", "How many times the max CPU load can be violated, before the process is restarted."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Max Memory [MB]:", "Maximum memory consumption (commit size) in MB."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Allowed Memory Violations:", "How many times the max memory limit can be violated before the process is restarted."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Polling Rate [ms]", "The rate in milliseconds at which the TINE property is polled."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Timeout [sec]", "Timeout in seconds at which the process is considered not responding if no update has been received from the property."), constraints(++y, firstColumn, true));
		definitionPanel.add(new TooltipLabel("Restart Timeout [sec]", "Timeout in seconds after which the process will be restarted if TINE property is not responding. Enter 0 if the process should never be restarted. T_RESTART_TIMEOUT should be larger than T_TIMEOUT, otherwise T_TIMEOUT will not play any significant role."), constraints(++y, firstColumn, true));
		
		y = 0;
		definitionPanel.add(pauseNAfterStartField, constraints(++y, firstColumn, false));
		definitionPanel.add(monitorNAfterStartField, constraints(++y, firstColumn, false));
		definitionPanel.add(numberOfRetriesField, constraints(++y, firstColumn, false));
		definitionPanel.add(retryIntervalField, constraints(++y, firstColumn, false));
		definitionPanel.add(autoStartCombo, constraints(++y, firstColumn, false));

		definitionPanel.add(maxCPUField, constraints(++y, firstColumn, false));
		definitionPanel.add(numberCPUViolationField, constraints(++y, firstColumn, false));
		definitionPanel.add(maxMemoryField, constraints(++y, firstColumn, false));
		definitionPanel.add(numberMemoryViolationField, constraints(++y, firstColumn, false));

		definitionPanel.add(tinePollField, constraints(++y, firstColumn, false));
		definitionPanel.add(tineTimeoutField, constraints(++y, firstColumn, false));
		definitionPanel.add(tineTimeoutRestartField, constraints(++y, firstColumn, false));

		return definitionPanel;
	}

	/**
	 * Maps a row and column choice to grid constraints: x is 0 or 1 for the left label or field,
	 * and 2 or 3 for the right ones. Labels get no extra width, and fields get weight 1.0 on the
	 * left and 0.2 on the right, so the left fields take 1.0/1.2, about 83%, of the spare width.
	 * Example: constraints(5, false, false) gives x = 3 and wx = 0.2.
	 */
	private static GridBagConstraints constraints(int y, boolean firstColumn, boolean label) {

		double wx = label ? 0.0 : firstColumn ? 1.0 : 0.2;
		int x = (firstColumn ? 0 : 2) + (label ? 0 : 1);
		return de.pellerio.tine.apps.common.util.Utilities.gbc(x, y, 1, 1, wx, 0.0, GridBagConstraints.WEST, label ? GridBagConstraints.NONE : GridBagConstraints.BOTH, 0, 0, 5, 5);
	}

	private JPanel createProcessPanel() {
		processesList = new JList<>(new DefaultListModel<ProcessSettingsWrapper>());
		// Every selection change goes to pswSelected, which also handles re-selection and
		// reverting to the previous entry.
		processesList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> pswSelected(processesList.getSelectedValue())));
		// Single selection, because every handler reads only getSelectedValue.
		processesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		de.pellerio.tine.apps.common.util.Utilities.setFixedSize(processesList, new Dimension(1, 1));

		JPanel processPanel = new JPanel(new GridBagLayout());
		processPanel.add(new JScrollPane(processesList), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1));

		JButton addNewButton = new JButton("Add");
		// The chosen entry is appended and then selected, and the selection listener hands it to
		// pswSelected; an entry from availableProcesses has configured 0 and so gets full loading.
		addNewButton.addActionListener(e -> ProcessSelectorDialog.showDialog(SwingUtilities.getWindowAncestor(this), availableProcesses).ifPresent(psw -> {
			((DefaultListModel<ProcessSettingsWrapper>) processesList.getModel()).addElement(psw);
			processesList.setSelectedValue(psw, true);
		}));

		JButton removeButton = new JButton("Remove");
		// Removes the selected entry and unbinds the form. lastSelection is cleared first so that
		// updateGUI(null) and enableButtons leave the form empty and disabled, and so that
		// canProceed no longer compares against the removed entry. A null selection event is
		// ignored by pswSelected.
		removeButton.addActionListener(e -> {
			((DefaultListModel<ProcessSettingsWrapper>) processesList.getModel()).removeElement(processesList.getSelectedValue());
			lastSelection = Optional.empty();
			updateGUI(null);
			enableButtons();
		});

		processPanel.add(addNewButton, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3));
		processPanel.add(removeButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 3));
		return processPanel;
	}

	/**
	 * Enables the inputs from lastSelection in two steps: the first group needs only a selection,
	 * while the second also needs the service box unticked, as in the isServiceBox listener.
	 */
	private void enableButtons() {
		boolean enable = lastSelection.isPresent();
		okButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
		fecNameField.setEnabled(enable);
		aliasField.setEnabled(enable);
		processNameField.setEnabled(enable);
		isServiceBox.setEnabled(enable);
		precedingProcessesField.setEnabled(enable);
		descriptionField.setEnabled(enable);

		monitorNAfterStartField.setEnabled(enable);
		pauseNAfterStartField.setEnabled(enable);
		numberOfRetriesField.setEnabled(enable);
		retryIntervalField.setEnabled(enable);
		autoStartCombo.setEnabled(enable);

		maxCPUField.setEnabled(enable);
		numberCPUViolationField.setEnabled(enable);
		maxMemoryField.setEnabled(enable);
		numberMemoryViolationField.setEnabled(enable);
		tinePropertyField.setEnabled(enable);
		tinePollField.setEnabled(enable);
		tineTimeoutField.setEnabled(enable);
		tineTimeoutRestartField.setEnabled(enable);

		precedingProcessesButton.setEnabled(enable);
		tinePropertyButton.setEnabled(enable);

		enable = !isServiceBox.isSelected() && enable;
		pathToExecutableField.setEnabled(enable);
		parametersField.setEnabled(enable);
		matchPathBox.setEnabled(enable);
		matchParametersBox.setEnabled(enable);
		parametersButton.setEnabled(enable);
		environmentVariablesButton.setEnabled(enable);
		environmentVariablesField.setEnabled(enable);
		workingFolderField.setEnabled(enable);
		processCaptionField.setEnabled(enable);
	}

	public void setSettings(SettingsContainer settings) {

		((DefaultListModel<ProcessSettingsWrapper>) processesList.getModel()).clear();
		this.settings = settings;

		for (ProcessSettings ps : settings.getProcesses()) {

			ProcessSettingsWrapper psw = new ProcessSettingsWrapper();
			psw.settings = ps;
			// Saved entries start at 1 (only the context is missing); a TINE device naming a
			// context and server raises this to 2 below.
			psw.configured = 1;
			psw.name = ps.getId();
			psw.fec = ps.getId();

			String device = ps.getTineDevice();
			if (device != null && !device.isEmpty()) {

				// Example: device "/CTX/SRV/DEV" loses the leading slash, splits into ["CTX",
				// "SRV", "DEV"] and gives context CTX, server SRV and configured 2. A one-part
				// device leaves context and server at their defaults and configured at 1.
				if (device.charAt(0) == '/') {
					device = device.substring(1);
				}

				String[] parts = device.split("/");
				if (parts.length > 1) {

					psw.context = parts[0];
					psw.server = parts[1];
					psw.configured = 2;
				}
			}
			else {
				// Without a device, the process name is taken as the server name for the later FEC
				// and context lookup.
				psw.server = ps.getName();
			}

			((DefaultListModel<ProcessSettingsWrapper>) processesList.getModel()).addElement(psw);
		}

		String host = settings.getHostName();
		// Resolution is needed only when a host name is given but no IP has been stored yet.
		boolean resolve = !Utilities.isNullOrEmpty(host) && settings.getIp() == null;

		// Selecting at once starts pswSelected, whose lookups need the IP, so with a pending
		// resolution the selection waits for the executor task below.
		if (!settings.getProcesses().isEmpty() && !resolve) {
			processesList.setSelectedIndex(0);
		}

		// A host name without a resolved IP is resolved first; findHost then loads the server list
		// itself. Both run on the executor, not the GUI thread. The first entry is then selected
		// once the host has been resolved.
		if (resolve) {
			masterPanel.getExecutor().execute(() -> {
				findHost(host);
				SwingUtilities.invokeLater(() -> processesList.setSelectedIndex(0));
			});
		}
		else {
			masterPanel.getExecutor().execute(() -> loadAvailableServers());
		}
	}

	/**
	 * Collects the entries' settings in list order and stores them in the container as well as
	 * returning them. Edits still only in the form are not included; they reach an entry only
	 * through OK or the YES answer in canProceed.
	 */
	public List<ProcessSettings> getUpdatedSettings() {

		// 20 is only the initial capacity; the list grows to the model size.
		List<ProcessSettings> list = new ArrayList<>(20);
		DefaultListModel<ProcessSettingsWrapper> model = (DefaultListModel<ProcessSettingsWrapper>) processesList.getModel();

		for (int i = 0; i < model.getSize(); i++) {
			list.add(model.getElementAt(i).settings);
		}

		settings.setProcesses(list);
		return list;
	}

	/** Resolve the host address and update the list of available servers */
	private void findHost(String host) {

		try {
			InetAddress addr = InetAddress.getByName(host);
			settings.setIp(addr.getHostAddress());
			loadAvailableServers();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(masterPanel, "Host " + host + " is unreachable.", "Unknown host", JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Load the running servers for the selected host */
	private void loadAvailableServers() {

		// Cleared before querying, so a failed query or a missing IP leaves no stale servers from
		// an earlier host.
		availableProcesses.clear();

		if (settings.getIp() != null) {

			// Output buffer of 200 names wrapped as the call's output data; the input is the text
			// "/ip=<address>", passed with format code 4.
			NAME32[] srvs = new NAME32[200];
			TDataType dout = new TDataType((TCompoundDataObject[]) srvs);
			TDataType din = TDataType.toTDataType("/ip=" + settings.getIp(), (short) 4);

			// executeAndClose returns the completion code: 0 means the data arrived, and any other
			// value is reported with its TErrorList text.
			TLink link = new TLink("/SITE/ENS/#0", "SERVERS", dout, din, (short) 1);
			int cc = link.executeAndClose();

			if (cc != 0) {
				masterPanel.showErrorMessage("Error fetching the list of servers running on " + settings.getIp() +  ". " + TErrorList.toString(cc), "Communication Error");
			}
			else {
				// The completion length is the number of names actually filled, so only that many
				// array slots are read.
				int num = dout.getCompletionLength();
				for (int i = 0; i < num; i++) {

					// Each new entry keeps configured 0; its process name and id are both the
					// server name until loadFECInfo replaces the id with the FEC name.
					ProcessSettingsWrapper psw = new ProcessSettingsWrapper();
					psw.server = srvs[i].getName();
					psw.name = srvs[i].getName();
					psw.settings.setName(psw.name);
					psw.settings.setId(psw.name);
					availableProcesses.add(psw);
				}
			}
		}
	}

	@Override
	public boolean canProceed() {

		if (!lastSelection.isPresent()) {
			return true;
		}

		ProcessSettingsWrapper psw = new ProcessSettingsWrapper();
		updateProcess(psw);

		if (!psw.settings.equals(lastSelection.get().settings)) {
			int ans = JOptionPane.showConfirmDialog(this, "You have unconfirmed changes. Do you want to save them?", "Unconfirmed Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (ans == JOptionPane.YES_OPTION) {
				// Writes the fields back into the entry they were loaded from.
				updateProcess(lastSelection.get());
			}
			return ans != JOptionPane.CANCEL_OPTION;
		}
		return true;
	}

	/** Load settings for the selected process */
	private void pswSelected(ProcessSettingsWrapper psw) {

		if (psw == null) {
			return;
		}

		if (psw.server == null) {
			return;
		}

		if (lastSelection.orElse(null) == psw) {
			return;
		}

		if (lastSelection.isPresent() && !canProceed()) {
			// The user cancelled leaving the current entry, so the list selection is put back on
			// it.
			processesList.setSelectedValue(lastSelection.get(), true);
			return;
		}

		// Bound before any background loading starts, so enableButtons and the TINE property
		// button already follow the new entry.
		lastSelection = Optional.ofNullable(psw);

		if (psw.configured != 2) {

			// Ask TINE for more info
			masterPanel.getExecutor().execute(() -> {

				// Full loading only for entries from the server list; saved entries (1) just get
				// their context resolved.
				boolean fullLoading = psw.configured == 0;

				// Set at the start of the task, so re-selecting the entry while this load runs
				// goes straight to updateGUI instead of starting a second load.
				psw.configured = 2;

				// Load FEC info (the FEC name and context)
				loadFECInfo(psw, fullLoading);

				if (fullLoading) {

					// The context should have defined the server position, so ask for the server info
					loadServerInfo(psw);
				}

				// Update the GUI in the GUI thread with the loaded data
				SwingUtilities.invokeLater(() -> updateGUI(psw));
			});
		}
		else {
			// Nothing left to fetch, so the form is filled at once on the current thread.
			updateGUI(psw);
		}

		// Runs right away, even while a background load is still filling the entry.
		enableButtons();
	}

	/**
	 * Asks TINE which FEC serves psw.server on the stored IP and picks the server's context.
	 * fullLoading decides whether the FEC, id, alias and list name are overwritten and whether
	 * errors are shown. The context is set whenever the query succeeds, in both modes.
	 */
	private void loadFECInfo(ProcessSettingsWrapper psw, boolean fullLoading) {

		NAME32[] fecs = new NAME32[5];
		TDataType dout = new TDataType((TCompoundDataObject[]) fecs);
		// Two input lines: "/s=<server>" and "/ip=<address>"; only the first of up to five
		// returned FEC names is used.
		TDataType din = TDataType.toTDataType("/s=" + psw.server + "\n/ip=" + settings.getIp(), (short) 4);

		TLink link = new TLink("/SITE/ENS/#0", "FECS", dout, din, (short) 1);
		int cc = link.executeAndClose();

		if (cc != 0) {
			// On failure nothing changes in partial mode; in full mode the FEC falls back to the
			// server name. The context is not looked up in either case.
			if (fullLoading) {
				masterPanel.showErrorMessage("Error loading the FEC name for " + psw.server + ". " + TErrorList.toString(cc), "Communication Error");
				psw.fec = psw.server;
			}
		}
		else {
			int num = dout.getCompletionLength();
			if (fullLoading) {
				if (num == 0) {
					masterPanel.showErrorMessage("No FEC associated with " + psw.server + ". ", "Configuration Error");
					psw.fec = psw.server;
				}
				else {
					psw.fec = fecs[0].getName();
				}
			}

			// With no known context the entry gets "DEFAULT"; with exactly one, that one.
			String[] contexts = TQuery.getContexts(psw.server);
			if (contexts.length == 0) {
				psw.context = "DEFAULT";
			}
			else if (contexts.length == 1) {
				psw.context = contexts[0];
			}
			else {

				// With several contexts, a context is kept when its FEC host address equals the
				// stored IP and either the FEC name matches psw.fec or the query returned no FEC.
				// The test reads as (num > 0 && match) || num == 0. The loop does not stop, so the
				// last matching context wins, and with no match the context keeps its previous
				// value.
				String ip = settings.getIp();
				for (int j = 0; j < contexts.length; j++) {
					TSrvEntry entry = new TSrvEntry(psw.server, contexts[j]);

					if (ip != null && ip.equals(entry.getFecAddr().fecHost.getHostAddress())) {
						if (num > 0 && entry.getFecName().equals(psw.fec) || num == 0) {
							psw.context = contexts[j];
						}
					}
				}
			}
		}

		// In full mode the process name becomes the server name, the id and alias become the FEC,
		// and the list shows the FEC, including the fallback FEC after an error.
		if (fullLoading) {
			psw.settings.setName(psw.server);
			psw.settings.setId(psw.fec);
			psw.settings.setAlias(psw.fec);
			psw.name = psw.fec;
		}
	}


	/**
	 * Needs psw.context from loadFECInfo, because it queries the server itself at
	 * "/context/server/#0". It reads the working directory (255-element buffer) and the command
	 * line (1000-element buffer), which parseCommandLine splits into path, name and parameters.
	 */
	private void loadServerInfo(ProcessSettingsWrapper psw) {

		TDataType dout = new TDataType(255, (short) 4);
		String server = "/" + psw.context + "/" + psw.server + "/#0";

		try {

			TLink link = new TLink(server, "SRVCWD", dout, null, (short) 1);
			int cc = link.executeAndClose();
			if (cc == 0) {
				psw.settings.setWorkingDirectory(dout.toString());
			}
			else {
				// Each failure is reported. Completion code 45 ends the method before any further
				// query, while any other failing code still lets the next query run.
				masterPanel.showErrorMessage("Error fetching the working directory for " + server + ". " + TErrorList.toString(cc), "Communication Error");
				if (cc == 45) {
					return;
				}
			}

			dout = new TDataType(1000, (short) 4);
			link = new TLink(server, "SRVCMDLINE", dout, null, (short) 1);
			cc = link.executeAndClose();

			if (cc == 0) {
				parseCommandLine(dout.toString(), psw.settings);
			}
			else {
				masterPanel.showErrorMessage("Error fetching the command line for " + server + ". " + TErrorList.toString(cc), "Communication Error");
				if (cc == 45) {
					return;
				}
			}
		}
		catch (UnresolvedAddressException e) {
			// the server address cannot be resolved, so there is nothing to load
		}

	}

	/**
	 * Copies the entry's settings into the inputs, or clears them all for null; the combo is set
	 * to index -1 so no auto-start value is shown.
	 */
	private void updateGUI(ProcessSettingsWrapper psw) {

		if (psw == null) {

			fecNameField.setText("");
			aliasField.setText("");
			processNameField.setText("");
			isServiceBox.setSelected(false);
			pathToExecutableField.setText("");
			matchPathBox.setSelected(false);
			matchParametersBox.setSelected(false);
			parametersField.setText("");
			workingFolderField.setText("");
			environmentVariablesField.setText("");
			precedingProcessesField.setText("");
			processCaptionField.setText("");
			descriptionField.setText("");
			monitorNAfterStartField.setText("");
			pauseNAfterStartField.setText("");
			numberOfRetriesField.setText("");
			retryIntervalField.setText("");
			autoStartCombo.setSelectedIndex(-1);
			maxCPUField.setText("");
			numberCPUViolationField.setText("");
			maxMemoryField.setText("");
			numberMemoryViolationField.setText("");
			tinePropertyField.setText("");
			tinePollField.setText("");
			tineTimeoutField.setText("");
			tineTimeoutRestartField.setText("");
		}
		else {

			fecNameField.setText(psw.settings.getId());
			aliasField.setText(psw.settings.getAlias());
			processNameField.setText(psw.settings.getName());
			isServiceBox.setSelected(psw.settings.isService());
			pathToExecutableField.setText(psw.settings.getPath());
			matchPathBox.setSelected(psw.settings.isMatchPath());
			matchParametersBox.setSelected(psw.settings.isMatchParameters());
			parametersField.setText(psw.settings.getParametersAsString());
			workingFolderField.setText(psw.settings.getWorkingDirectory());
			environmentVariablesField.setText(psw.settings.getEnvironmentVariablesAsString());
			precedingProcessesField.setText(psw.settings.getPrecedingProcessesAsString());
			processCaptionField.setText(psw.settings.getCaption());
			descriptionField.setText(psw.settings.getDescription());
			monitorNAfterStartField.setText(String.valueOf(psw.settings.getMonitorNSecondsAfter()));
			pauseNAfterStartField.setText(String.valueOf(psw.settings.getPauseNSecondsAfterPrevious()));
			numberOfRetriesField.setText(String.valueOf(psw.settings.getNumberOfRetries()));
			retryIntervalField.setText(String.valueOf(psw.settings.getRetryInterval()));
			autoStartCombo.setSelectedItem(psw.settings.getAutoStart());
			maxCPUField.setText(String.valueOf(psw.settings.getMaxCPU()));
			numberCPUViolationField.setText(String.valueOf(psw.settings.getNumberOfAllowedCPUViolations()));
			maxMemoryField.setText(String.valueOf(psw.settings.getMaxMemory()));
			numberMemoryViolationField.setText(String.valueOf(psw.settings.getNumberOfAllowedMemoryViolations()));

			// The device and property are joined with '/' only when both are non-blank after
			// trimming. Example: "/CTX/SRV/DEV" and "STATUS" give "/CTX/SRV/DEV/STATUS", which
			// updateProcess splits back at the last slash.
			String device = psw.settings.getTineDevice().trim();
			String property = psw.settings.getTineProperty().trim();
			if (device.isEmpty() || property.isEmpty()) {
				tinePropertyField.setText("");
			}
			else {
				tinePropertyField.setText(psw.settings.getTineDevice() + "/" + psw.settings.getTineProperty());
			}

			tinePollField.setText(String.valueOf(psw.settings.getPollingRate()));
			tineTimeoutField.setText(String.valueOf(psw.settings.getTineTimeout()));
			tineTimeoutRestartField.setText(String.valueOf(psw.settings.getRestartTimeout()));
		}

		// Repaints the list because background loading may have changed the entry's name, which
		// toString shows.
		processesList.repaint();
	}

	/**
	 * Writes every input into psw.settings. Numeric fields are applied only when their text
	 * parses, so an empty field keeps the previous number; max memory is parsed as a long and the
	 * other numbers as ints.
	 */
	private void updateProcess(ProcessSettingsWrapper psw) {

		if (psw == null) {
			return;
		}

		psw.settings.setId(fecNameField.getText());
		psw.settings.setAlias(aliasField.getText());
		psw.settings.setName(processNameField.getText());
		psw.settings.setService(isServiceBox.isSelected());
		psw.settings.setPath(pathToExecutableField.getText());
		psw.settings.setMatchPath(matchPathBox.isSelected());
		psw.settings.setMatchParameters(matchParametersBox.isSelected());
		psw.settings.setParametersAsString(parametersField.getText());
		psw.settings.setWorkingDirectory(workingFolderField.getText());
		psw.settings.setEnvironmentVariablesString(environmentVariablesField.getText());
		psw.settings.setPrecedingProcessesAsString(precedingProcessesField.getText());
		psw.settings.setCaption(processCaptionField.getText());
		psw.settings.setDescription(descriptionField.getText());
		Utilities.parseInt(monitorNAfterStartField.getText()).ifPresent(i -> psw.settings.setMonitorNSecondsAfter(i));
		Utilities.parseInt(pauseNAfterStartField.getText()).ifPresent(i -> psw.settings.setPauseNSecondsAfterPrevious(i));
		Utilities.parseInt(numberOfRetriesField.getText()).ifPresent(i -> psw.settings.setNumberOfRetries(i));
		Utilities.parseInt(retryIntervalField.getText()).ifPresent(i -> psw.settings.setRetryInterval(i));
		psw.settings.setAutoStart((ProcessSettings.AutoStart) autoStartCombo.getSelectedItem());
		Utilities.parseInt(maxCPUField.getText()).ifPresent(i -> psw.settings.setMaxCPU(i));
		Utilities.parseInt(numberCPUViolationField.getText()).ifPresent(i -> psw.settings.setNumberOfAllowedCPUViolations(i));
		Utilities.parseLong(maxMemoryField.getText()).ifPresent(i -> psw.settings.setMaxMemory(i));
		Utilities.parseInt(numberMemoryViolationField.getText()).ifPresent(i -> psw.settings.setNumberOfAllowedMemoryViolations(i));

		String deviceProperty = tinePropertyField.getText();
		int idx = deviceProperty.lastIndexOf('/');
		// The split happens only when the slash is neither the first nor the last character.
		// Example: "DEV/PROP" gives idx 3, device "DEV" and property "PROP". Text without such a
		// slash, including an empty field, leaves the stored device and property unchanged.
		if (idx > 0 && idx < deviceProperty.length() - 1) {
			psw.settings.setTineDevice(deviceProperty.substring(0, idx));
			psw.settings.setTineProperty(deviceProperty.substring(idx + 1));
		}

		Utilities.parseInt(tinePollField.getText()).ifPresent(i -> psw.settings.setPollingRate(i));
		Utilities.parseInt(tineTimeoutField.getText()).ifPresent(i -> psw.settings.setTineTimeout(i));
		Utilities.parseInt(tineTimeoutRestartField.getText()).ifPresent(i -> psw.settings.setRestartTimeout(i));
	}

	/** Parses the command line returned by TINE and splits it into process and parameters */
	private static void parseCommandLine(String line, ProcessSettings  ps) {

		String[] command = line.split("[ ]");
		String path = command[0];
		String name = path;

		// Get the executable name
		if (path.indexOf('\\') >= 0) {
			name = path.substring(path.lastIndexOf('\\') + 1);
		}
		else if (path.indexOf('/') >= 0) {
			name = path.substring(path.lastIndexOf('/') + 1);
		}

		ps.setPath(path);
		ps.setName(name);

		for (int i = 1; i < command.length; i++) {
			if (!command[i].trim().isEmpty()) {
				ps.addParameter(command[i]);
			}
		}
	}

	@Override
	protected void defaultValues() {

		if (lastSelection.isPresent()) {
			fecNameField.setText(lastSelection.get().fec);
			processNameField.setText(lastSelection.get().settings.getName());
			pathToExecutableField.setText(lastSelection.get().settings.getPath());
		}
		else {
			fecNameField.setText("");
			processNameField.setText("");
			pathToExecutableField.setText("");
		}

		isServiceBox.setSelected(false);
		matchPathBox.setSelected(true);
		matchParametersBox.setSelected(true);
		parametersField.setText("");
		workingFolderField.setText("<Watchdog executable directory>");
		environmentVariablesField.setText("");
		precedingProcessesField.setText("");
		processCaptionField.setText("<cmd line>");
		descriptionField.setText("");
		monitorNAfterStartField.setText(String.valueOf(10));
		pauseNAfterStartField.setText(String.valueOf(1));
		numberOfRetriesField.setText(String.valueOf(3));
		retryIntervalField.setText(String.valueOf(20));
		autoStartCombo.setSelectedItem(ProcessSettings.AUTO_START_D);
		maxCPUField.setText(String.valueOf(100));
		numberCPUViolationField.setText(String.valueOf(1));
		maxMemoryField.setText(String.valueOf(1048576L));
		numberMemoryViolationField.setText(String.valueOf(1));
		tinePropertyField.setText("");
		tinePollField.setText(String.valueOf(1000));
		tineTimeoutField.setText(String.valueOf(10));
		tineTimeoutRestartField.setText(String.valueOf(0));
	}
}
