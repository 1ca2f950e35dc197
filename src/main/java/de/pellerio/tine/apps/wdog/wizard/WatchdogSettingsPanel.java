/*
 * Edits the general watchdog settings as one wizard step, with a label and an input in each row of
 * a two-column grid. setSettings copies a GeneralSettings object into the controls, and
 * getUpdatedSettings writes the controls back into that same object. defaultValues resets the
 * controls without touching the object. Numeric fields use RangeIntegerDocument with bounds set
 * per field, and a number reaches the settings only when its text parses. setSettings has to run
 * before getUpdatedSettings, which dereferences the stored object.
 */
package de.pellerio.tine.apps.wdog.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WatchdogSettingsPanel extends WizardStepPage {

    private static final long serialVersionUID = -8121178438222321053L;

    /**
     * The start-server box and the CPU period field are created here and the remaining controls in
     * the constructor, so every control exists once the constructor returns.
     */
    private JCheckBox startServerBox = new JCheckBox("");
    private JTextField cpuMeasuringPeriodField = new JTextField();
    private JTextField watchPeriodField;
    private JCheckBox printInfoOnEachCycleBox;
    private JTextField suspendedTimeoutField;
    private JTextField pidRefreshRateField;
    private JCheckBox allowMonitoringOtherHostsBox;
    private JTextField consoleCommandField;
    private JCheckBox stopAllOnShutdownBox;
    private JTextField shortTermHistoryField;
    private JTextField longTermHistoryField;
    private JTextField gracePeriodBeforeKillField;

    /**
     * Object last passed to setSettings; getUpdatedSettings changes and returns this same instance
     * rather than a copy.
     */
    private GeneralSettings settings;

    public WatchdogSettingsPanel(WizardMasterPanel master) {
        super(master, Step.Watchdog, "General Watchdog Behaviour settings", Optional.of("if not sure about any setting, leave it as it is"));

        // Built with bounds 10 and 1000 for the CPU period in milliseconds; the default of 150
        // lies inside them.
        cpuMeasuringPeriodField.setDocument(new RangeIntegerDocument(10L, 1000L));
        watchPeriodField = new JTextField();
        // Watch cycle bounds are 1000 to 100000 ms; the default of 1000 sits exactly on the lower
        // bound.
        watchPeriodField.setDocument(new RangeIntegerDocument(1000L, 100000L));

        printInfoOnEachCycleBox = new JCheckBox("");
        suspendedTimeoutField = new JTextField();
        // Suspended timeout bounds are 10 to 1800 seconds, with a default of 600.
        suspendedTimeoutField.setDocument(new RangeIntegerDocument(10L, 1800L));
        pidRefreshRateField = new JTextField();
        // PID refresh bounds are 20 to 600 seconds, with a default of 60.
        pidRefreshRateField.setDocument(new RangeIntegerDocument(20L, 600L));
        allowMonitoringOtherHostsBox = new JCheckBox("");
        consoleCommandField = new JTextField();
        stopAllOnShutdownBox = new JCheckBox("");
        shortTermHistoryField = new JTextField();
        // Both history fields and the grace period take 1 up to Integer.MAX_VALUE, so only the
        // lower bound restricts them.
        shortTermHistoryField.setDocument(new RangeIntegerDocument(1L, Integer.MAX_VALUE));
        longTermHistoryField = new JTextField();
        longTermHistoryField.setDocument(new RangeIntegerDocument(1L, Integer.MAX_VALUE));
        gracePeriodBeforeKillField = new JTextField();
        gracePeriodBeforeKillField.setDocument(new RangeIntegerDocument(1L, Integer.MAX_VALUE));

        startServerBox.setToolTipText(Utilities.createTooltip("Indicates if the watchdog should be started as a TINE server or run only as a regular application."));
        cpuMeasuringPeriodField.setToolTipText(Utilities.createTooltip("Time in milliseconds how long the CPU load is measured. Longer time will lead to more averaged values, while shorter time will register peak values."));
        watchPeriodField.setToolTipText(Utilities.createTooltip("Time in milliseconds between two consecutive checks of all processes."));
        printInfoOnEachCycleBox.setToolTipText(Utilities.createTooltip("Indicates if a process status should be printed to console in each cycle (default: No)."));
        suspendedTimeoutField.setToolTipText(Utilities.createTooltip("Time in seconds how long the watchdog remains suspended before it is automatically resumed."));
        pidRefreshRateField.setToolTipText(Utilities.createTooltip("Time in seconds how often the PID of the processes are refreshed. This assures that if a process is killed and its PID is recycled there is not a different process hiding under the PID associated with a watched process."));
        allowMonitoringOtherHostsBox.setToolTipText(Utilities.createTooltip("Indicates if watchdog is allowed to monitor properties from other hosts."));
        consoleCommandField.setToolTipText(Utilities.createTooltip("The shell command which is used to start a process in a separated console. LINUX ONLY."));
        stopAllOnShutdownBox.setToolTipText(Utilities.createTooltip("Indicates if all watched processes are sent a stop signal if watchdog terminates gracefully."));
        shortTermHistoryField.setToolTipText(Utilities.createTooltip("The time in seconds how long to keep the archive data in short term history."));
        longTermHistoryField.setToolTipText(Utilities.createTooltip("The time in months how long to keep the archive data in long term history."));
        gracePeriodBeforeKillField.setToolTipText(Utilities.createTooltip("Grace period in seconds between term and kill signals sent to a bad process."));

        JPanel settingsPanel = new JPanel(new GridBagLayout());
        // y is incremented before each row, so the first row is 1 and row 0 of this grid stays
        // empty; each label and its control share the same y.
        int y = 0;

        // Each label carries the same text as its control's tooltip, so hovering over either shows
        // the explanation.
        TooltipLabel label = new TooltipLabel("Start Server?", "Indicates if the watchdog should be started as a TINE server or run only as a regular application.");
        settingsPanel.add(label, constraints(++y,true));
        settingsPanel.add(startServerBox, constraints(y, false));

        TooltipLabel label1 = new TooltipLabel("CPU Measuring Period [ms]:", "Time in milliseconds how long the CPU load is measured. Longer time will lead to more averaged values, while shorter time will register peak values.");
        settingsPanel.add(label1, constraints(++y,true));
        settingsPanel.add(cpuMeasuringPeriodField, constraints(y, false));

        TooltipLabel label2 = new TooltipLabel("Watch Cycle [ms]:", "Time in milliseconds between two consecutive checks of all processes.");
        settingsPanel.add(label2, constraints(++y,true));
        settingsPanel.add(watchPeriodField, constraints(y, false));

        TooltipLabel label3 = new TooltipLabel("Suspended Timeout [s]:", "Time in seconds how long the watchdog remains suspended before it is automatically resumed.");
        settingsPanel.add(label3, constraints(++y,true));
        settingsPanel.add(suspendedTimeoutField, constraints(y, false));

        TooltipLabel label4 = new TooltipLabel("PID Refresh Rate [s]:", "Time in seconds how often the PID of the processes are refreshed. This assures that if a process is killed and its PID is recycled there is not a different process hiding under the PID associated with a watched process.");
        settingsPanel.add(label4, constraints(++y, true));
        settingsPanel.add(pidRefreshRateField, constraints(y, false));
        
        TooltipLabel label5 = new TooltipLabel("Stop All Processes on Shutdown?", "Indicates if all watched processes are sent a stop signal if watchdog terminates gracefully.");
        settingsPanel.add(label5, constraints(++y, true));
        settingsPanel.add(stopAllOnShutdownBox, constraints(y, false));

        TooltipLabel label6 = new TooltipLabel("Short Term History [s]:", "The time in seconds how long to keep the archive data in short term history.");
        settingsPanel.add(label6, constraints(++y, true));
        settingsPanel.add(shortTermHistoryField, constraints(y, false));

        TooltipLabel label7 = new TooltipLabel("Long Term History [month]:", "The time in months how long to keep the archive data in long term history.");
        settingsPanel.add(label7, constraints(++y, true));
        settingsPanel.add(longTermHistoryField, constraints(y, false));

        TooltipLabel label8 = new TooltipLabel("Grace Period Before Kill [s]:", "Grace period in seconds between term and kill signals sent to a bad process.");
        settingsPanel.add(label8, constraints(++y, true));
        settingsPanel.add(gracePeriodBeforeKillField, constraints(y, false));

        TooltipLabel label9 = new TooltipLabel("Allow Monitoring Other Hosts?", "Indicates if watchdog is allowed to monitor properties from other hosts.");
        settingsPanel.add(label9, constraints(++y, true));
        settingsPanel.add(allowMonitoringOtherHostsBox, constraints(y, false));

        // The console command is free text with no range document; empty is allowed and is the
        // default.
        TooltipLabel label10 = new TooltipLabel("Console Command:", "The shell command which is used to start a process in a separated console. LINUX ONLY.");
        settingsPanel.add(label10, constraints(++y, true));
        settingsPanel.add(consoleCommandField, constraints(y, false));

        TooltipLabel label11 = new TooltipLabel("Print Info Every Cycle?", "Indicates if a process status should be printed to console in each cycle (default: No).");
        settingsPanel.add(label11, constraints(++y, true));
        settingsPanel.add(printInfoOnEachCycleBox, constraints(y, false));

        // Spacer panels in columns 0 and 2, each with weight 0.4, flank the settings grid (weight
        // 1) in row 2. The grid therefore gets 1/1.8, about 56%, of any extra width and stays
        // centred.
        add(new JPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 0.4, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(settingsPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
        add(new JPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 2, 1, 1, 0.4, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

    }
    
    /**
     * Label cells go in column 0 with zero weight and no fill, and controls go in column 1 with
     * weight 1 and fill BOTH, so only the control column grows with the panel.
     */
    private static GridBagConstraints constraints(int y, boolean label) {
        return de.pellerio.tine.apps.common.util.Utilities.gbc(label ? 0 : 1, y, 1, 1, label ? 0.0 : 1.0, 0.0, GridBagConstraints.WEST, label ? GridBagConstraints.NONE : GridBagConstraints.BOTH, 0, 0, 5, 5);
    }

    public void setSettings(GeneralSettings settings) {
	// Identity check: passing the same object again leaves the controls alone, so edits not yet
	// written back survive. A different object always reloads the controls, even one with equal
	// values.
	if (this.settings == settings)
	    return;
	this.settings = settings;

	allowMonitoringOtherHostsBox.setSelected(settings.isAllowMonitoringOtherHosts());
	// A null console command clears the field, because JTextComponent.setText treats null as empty
	// text.
	consoleCommandField.setText(settings.getConsoleCommand());
	// Numbers are shown via String.valueOf; for example 150 becomes "150".
	cpuMeasuringPeriodField.setText(String.valueOf(settings.getCpuMeasuringPeriod()));
	gracePeriodBeforeKillField.setText(String.valueOf(settings.getGracePeriodBeforeKill()));
	longTermHistoryField.setText(String.valueOf(settings.getLongTermHistory()));
	pidRefreshRateField.setText(String.valueOf(settings.getPIDRefreshRate()));
	printInfoOnEachCycleBox.setSelected(settings.isPrintInfoOnEachCycle());
	shortTermHistoryField.setText(String.valueOf(settings.getShortTermHistory()));
	startServerBox.setSelected(settings.isStartServer());
	stopAllOnShutdownBox.setSelected(settings.isStopAllOnShutdown());
	suspendedTimeoutField.setText(String.valueOf(settings.getSuspendedTimeout()));
	watchPeriodField.setText(String.valueOf(settings.getWatchCyclePeriod()));
    }

    public GeneralSettings getUpdatedSettings() {
	// The checkboxes and the console command are copied back every time.
	settings.setAllowMonitoringOtherHosts(allowMonitoringOtherHostsBox.isSelected());
	settings.setConsoleCommand(consoleCommandField.getText());
	// Each numeric setter runs only when Utilities.parseInt returns a value; when it returns
	// empty, the earlier value in settings stays.
	Utilities.parseInt(cpuMeasuringPeriodField.getText()).ifPresent(i -> settings.setCpuMeasuringPeriod(i));
	Utilities.parseInt(gracePeriodBeforeKillField.getText()).ifPresent(i -> settings.setGracePeriodBeforeKill(i));
	Utilities.parseInt(longTermHistoryField.getText()).ifPresent(i -> settings.setLongTermHistory(i));
	Utilities.parseInt(pidRefreshRateField.getText()).ifPresent(i -> settings.setPIDRefreshRate(i));
	settings.setPrintInfoOnEachCycle(printInfoOnEachCycleBox.isSelected());
	Utilities.parseInt(shortTermHistoryField.getText()).ifPresent(i -> settings.setShortTermHistory(i));
	settings.setStartServer(startServerBox.isSelected());
	settings.setStopAllOnShutdown(stopAllOnShutdownBox.isSelected());
	Utilities.parseInt(suspendedTimeoutField.getText()).ifPresent(i -> settings.setSuspendedTimeout(i));
	Utilities.parseInt(watchPeriodField.getText()).ifPresent(i -> settings.setWatchCyclePeriod(i));
	// Returns the stored object itself, now updated, so callers already holding it see the
	// changes.
	return settings;
    }

    /**
     * Resets only the controls; the stored settings object stays unchanged until
     * getUpdatedSettings is called.
     */
    @Override
    protected void defaultValues() {
        allowMonitoringOtherHostsBox.setSelected(false);
        consoleCommandField.setText("");
        cpuMeasuringPeriodField.setText(String.valueOf(150));
        gracePeriodBeforeKillField.setText(String.valueOf(10));
        longTermHistoryField.setText(String.valueOf(1));
        pidRefreshRateField.setText(String.valueOf(60));
        printInfoOnEachCycleBox.setSelected(false);
        shortTermHistoryField.setText(String.valueOf(300));
        // Start server is the only checkbox that defaults to selected.
        startServerBox.setSelected(true);
        stopAllOnShutdownBox.setSelected(false);
        suspendedTimeoutField.setText(String.valueOf(600));
        watchPeriodField.setText(String.valueOf(1000));
        
    }

}
