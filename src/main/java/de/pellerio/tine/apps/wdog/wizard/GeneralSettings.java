/*
 * Holds the watchdog's general settings and converts them to and from text lines. Each setting has
 * a key string, a help string (_H) and a default (_D), and the default seeds the matching field.
 * Setters change the fields. generateConfiguration writes one "KEY: value" line per setting, and
 * parseLine reads a single line back into the matching field. Environment variables live in an
 * insertion-ordered map and are turned into text and back by ProcessSettings helpers. A separate
 * saved flag is set by package code and only ever becomes true here.
 */
package de.pellerio.tine.apps.wdog.wizard;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeneralSettings {
        
	
	/**
	 * Every setting below uses the same pattern: a key that appears in the configuration text, a
	 * help string and a default value. A new setting also needs a field, a line in
	 * generateConfiguration and a branch in parseLine.
	 */
	public static final String START_SERVER = "START_SERVER";
    public static final String START_SERVER_H = "Indicates if the watchdog should be started as a TINE server or run only as a regular application.";
    public static final boolean START_SERVER_D = true;
    
    public static final String CPU_MEASURING_PERIOD = "CPU_MEASURING_PERIOD";
    public static final String CPU_MEASURING_PERIOD_H = "Time in milliseconds how long the CPU load is measured. Longer time will lead to more averaged values, while shorter time will register peak values.";
    public static final int CPU_MEASURING_PERIOD_D = 150;
    
    public static final String WATCH_CYCLE_PERIOD_H = "Time in milliseconds between two consecutive checks of all processes.";
    public static final String WATCH_CYCLE_PERIOD = "WATCH_CYCLE_PERIOD";
    public static final int WATCH_CYCLE_PERIOD_D = 1000;
    
    public static final String PRINT_INFO_ON_EACH_CYCLE = "PRINT_INFO_ON_EACH_CYCLE";
    public static final String PRINT_INFO_ON_EACH_CYCLE_H = "Indicates if a process status should be printed to console in each cycle (default: No).";
    public static final boolean PRINT_INFO_ON_EACH_CYCLE_D = false;
    
    public static final String SUSPENDED_TIMEOUT = "SUSPENDED_TIMEOUT";
    public static final String SUSPENDED_TIMEOUT_H = "Time in seconds how long the watchdog remains suspended before it is automatically resumed.";
    public static final int SUSPENDED_TIMEOUT_D = 600;
    
    public static final String PID_REFRESH_RATE = "PID_REFRESH_RATE";
    public static final String PID_REFRESH_RATE_H = "Time in seconds how often the PID of the processes are refreshed. " +
            "This assures that if a process is killed and its PID is recycled there is not a different process hiding under the PID associated with a watched process.";
    public static final int PID_REFRESH_RATE_D = 60;
    
    public static final String ALLOW_MONITORING_OTHER_HOSTS = "ALLOW_MONITORING_OTHER_HOSTS";
    public static final String ALLOW_MONITORING_OTHER_HOSTS_H = "Indicates if watchdog is allowed to monitor properties from other hosts.";
    public static final boolean ALLOW_MONITORING_OTHER_HOSTS_D = false;
    
    public static final String CONSOLE_COMMAND = "CONSOLE_COMMAND";
    public static final String CONSOLE_COMMAND_H = "The shell command which is used to start a process in a separated console. " +
            "LINUX ONLY.";
    /**
     * The default console command is empty, and generateConfiguration treats an empty command as
     * unset and writes no line for it.
     */
    public static final String CONSOLE_COMMAND_D = "";
    
    public static final String STOP_ALL_ON_SHUTDOWN = "STOP_ALL_ON_SHUTDOWN";
    public static final String STOP_ALL_ON_SHUTDOWN_H = "Indicates if all watched processes are sent a stop signal if watchdog terminates gracefully.";
    public static final boolean STOP_ALL_ON_SHUTDOWN_D = false;
    
    public static final String SHORT_TERM_HISTORY = "SHORT_TERM_HISTORY";
    public static final String SHORT_TERM_HISTORY_H = "The time in seconds how long to keep the archive data in short term history.";
    public static final int SHORT_TERM_HISTORY_D = 300;
    
    public static final String LONG_TERM_HISTORY = "LONG_TERM_HISTORY";
    public static final String LONG_TERM_HISTORY_H = "The time in months how long to keep the archive data in long term history.";
    public static final int LONG_TERM_HISTORY_D = 1;
    
    public static final String GRACE_PERIOD_BEFORE_KILL = "GRACE_PERIOD_BEFORE_KILL";
    public static final String GRACE_PERIOD_BEFORE_KILL_H = "Grace period in seconds between term and kill signals sent to a bad process.";
    public static final int GRACE_PERIOD_BEFORE_KILL_D = 10;
    
    public static final String ENVIRONMENT_VARIABLES = "ENVIRONMENT_VARIABLES";
    public static final String ENVIRONMENT_VARIABLES_H = "List of common environment variables used for all processes";
    public static final String ENVIRONMENT_VARIABLES_D = "";
    
    
    private boolean startServer = START_SERVER_D;
    private int cpuMeasuringPeriod =  CPU_MEASURING_PERIOD_D;
    private int watchCyclePeriod = WATCH_CYCLE_PERIOD_D;
    private boolean printInfoOnEachCycle = PRINT_INFO_ON_EACH_CYCLE_D;
    private int suspendedTimeout = SUSPENDED_TIMEOUT_D;
    private int pidRefreshRate = PID_REFRESH_RATE_D;
    private boolean allowMonitoringOtherHosts = ALLOW_MONITORING_OTHER_HOSTS_D;
    private String consoleCommand = CONSOLE_COMMAND_D;
    private boolean stopAllOnShutdown = STOP_ALL_ON_SHUTDOWN_D;
    private int shortTermHistory = SHORT_TERM_HISTORY_D;
    private int longTermHistory = LONG_TERM_HISTORY_D;
    private int gracePeriodBeforeKill = GRACE_PERIOD_BEFORE_KILL_D;
    /**
     * A LinkedHashMap iterates in insertion order, so variables keep the order in which they were
     * parsed. In this class only setEnvironmentVariablesString changes the map, and
     * getEnvironmentVariables exposes it read-only.
     */
    private Map<String, String> environmentVariables = new LinkedHashMap<>();
    /**
     * Starts false and is set by setSaved; nothing in this class sets it back to false.
     */
    private boolean saved = false;
    
    public boolean isStartServer() {
        return startServer;
    }

    public void setStartServer(boolean startServer) {
        this.startServer = startServer;
    }

    public int getCpuMeasuringPeriod() {
        return cpuMeasuringPeriod;
    }

    public void setCpuMeasuringPeriod(int cpuMeasuringPeriod) {
        this.cpuMeasuringPeriod = cpuMeasuringPeriod;
    }

    public int getWatchCyclePeriod() {
        return watchCyclePeriod;
    }

    public void setWatchCyclePeriod(int watchCyclePeriod) {
        this.watchCyclePeriod = watchCyclePeriod;
    }

    public boolean isPrintInfoOnEachCycle() {
        return printInfoOnEachCycle;
    }

    public void setPrintInfoOnEachCycle(boolean printInfoOnEachCycle) {
        this.printInfoOnEachCycle = printInfoOnEachCycle;
    }
    
    public int getSuspendedTimeout() {
        return suspendedTimeout;
    }

    public void setSuspendedTimeout(int suspendedTimeout) {
        this.suspendedTimeout = suspendedTimeout;
    }

    public int getPIDRefreshRate() {
        return pidRefreshRate;
    }

    public void setPIDRefreshRate(int refreshRate) {
        this.pidRefreshRate = refreshRate;
    }

    public boolean isAllowMonitoringOtherHosts() {
        return allowMonitoringOtherHosts;
    }

    public void setAllowMonitoringOtherHosts(boolean allowMonitoringOtherHosts) {
        this.allowMonitoringOtherHosts = allowMonitoringOtherHosts;
    }

    public String getConsoleCommand() {
        return consoleCommand;
    }

    public void setConsoleCommand(String consoleCommand) {
        this.consoleCommand = consoleCommand;
    }

    public boolean isStopAllOnShutdown() {
        return stopAllOnShutdown;
    }

    public void setStopAllOnShutdown(boolean stopAllOnShutdown) {
        this.stopAllOnShutdown = stopAllOnShutdown;
    }

    public int getShortTermHistory() {
        return shortTermHistory;
    }

    public void setShortTermHistory(int shortTermHistory) {
        this.shortTermHistory = shortTermHistory;
    }

    public int getLongTermHistory() {
        return longTermHistory;
    }

    public void setLongTermHistory(int longTermHistory) {
        this.longTermHistory = longTermHistory;
    }

    public int getGracePeriodBeforeKill() {
        return gracePeriodBeforeKill;
    }

    public void setGracePeriodBeforeKill(int gracePeriodBeforeKill) {
        this.gracePeriodBeforeKill = gracePeriodBeforeKill;
    }

    /**
     * Converts the map with ProcessSettings.environmentVariablesToString; generateConfiguration
     * calls this for its ENVIRONMENT_VARIABLES line.
     */
    public String getEnvironmentVariablesAsString() {
        return ProcessSettings.environmentVariablesToString(environmentVariables);
    }

    void setEnvironmentVariablesString(String environmentVariablesAsString) {
        // Clearing first makes this a full replacement, so variables missing from the new string
        // are dropped rather than kept from earlier input.
        environmentVariables.clear();
        environmentVariables.putAll(ProcessSettings.environmentVariablesToMap(environmentVariablesAsString));
    }
    
    public Map<String, String> getEnvironmentVariables() {
        // Returns a read-only view, not a copy. Callers see later changes, but put or remove on
        // the view throws UnsupportedOperationException.
        return Collections.unmodifiableMap(environmentVariables);
    }

    /**
     * Package-private and one-way: once called, isSaved stays true for the life of this object.
     */
    void setSaved() {
        saved = true;
    }
    
    public boolean isSaved() {
        return saved;
    }

    /**
     * Writes booleans as Yes or No and integers in decimal, in the fixed order of the append calls
     * below, not the order of the constants. With all defaults the text has eleven lines, such as
     * "START_SERVER: Yes", "PID_REFRESH_RATE: 60" and "WATCH_CYCLE_PERIOD: 1000", and no
     * CONSOLE_COMMAND or ENVIRONMENT_VARIABLES line.
     */
    public String generateConfiguration() {
        // 390 is only an initial capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(390);
        sb.append(START_SERVER).append(": ").append(startServer ? "Yes" : "No").append('\n');
        sb.append(STOP_ALL_ON_SHUTDOWN).append(": ").append(stopAllOnShutdown ? "Yes" : "No").append('\n');
        sb.append(ALLOW_MONITORING_OTHER_HOSTS).append(": ").append(allowMonitoringOtherHosts ? "Yes" : "No").append('\n');
        sb.append(PID_REFRESH_RATE).append(": ").append(pidRefreshRate).append('\n');
        sb.append(PRINT_INFO_ON_EACH_CYCLE).append(": ").append(printInfoOnEachCycle ? "Yes" : "No").append('\n');
        sb.append(WATCH_CYCLE_PERIOD).append(": ").append(watchCyclePeriod).append('\n');
        sb.append(CPU_MEASURING_PERIOD).append(": ").append(cpuMeasuringPeriod).append('\n');
        sb.append(GRACE_PERIOD_BEFORE_KILL).append(": ").append(gracePeriodBeforeKill).append('\n');
        sb.append(SUSPENDED_TIMEOUT).append(": ").append(suspendedTimeout).append('\n');
        sb.append(LONG_TERM_HISTORY).append(": ").append(longTermHistory).append('\n');
        sb.append(SHORT_TERM_HISTORY).append(": ").append(shortTermHistory).append('\n');
        // These two lines are optional: the console command is written only when non-empty, and
        // the variables only when the map has entries.
        if(!"".equals(consoleCommand)) {
            sb.append(CONSOLE_COMMAND).append(": ").append(consoleCommand).append('\n');
        }
        if(!environmentVariables.isEmpty()) {
            sb.append(ENVIRONMENT_VARIABLES).append(": ").append(getEnvironmentVariablesAsString()).append('\n');
        }        
        return sb.toString();
    }
    
    
    /**
     * Returns true when a known key was found and stored, and false when Utilities.splitSetting
     * cannot split the line or the key is unknown. Booleans go through Utilities.parseBoolean and
     * integers through Integer.parseInt. Integer.parseInt throws NumberFormatException for text
     * such as "abc" rather than returning false.
     */
    public boolean parseLine(String line) {
        String[] data = Utilities.splitSetting(line);
        if(data == null) {
            return false;
        }
        // Trimming means a PID_REFRESH_RATE value of " 30 " stores 30.
        String value = data[1].trim();
        // Keys match by prefix, so a key that begins with a constant followed by more characters
        // still selects that setting. No current key is a prefix of another, so branch order does
        // not change the result. A new key that extends an existing name would have to be tested
        // before the shorter one.
        if(data[0].startsWith(START_SERVER)) {
            setStartServer(Utilities.parseBoolean(value));
            return true;
        }
        if(data[0].startsWith(STOP_ALL_ON_SHUTDOWN)) {
            setStopAllOnShutdown(Utilities.parseBoolean(value));
            return true;
        }
        if(data[0].startsWith(ALLOW_MONITORING_OTHER_HOSTS)) {
            setAllowMonitoringOtherHosts(Utilities.parseBoolean(value));
            return true;
        }
        if(data[0].startsWith(PID_REFRESH_RATE)) {
            setPIDRefreshRate(Integer.parseInt(value));
            return true;
        }
        if(data[0].startsWith(PRINT_INFO_ON_EACH_CYCLE)) {
            setPrintInfoOnEachCycle(Utilities.parseBoolean(value));
            return true;
        }
        if(data[0].startsWith(WATCH_CYCLE_PERIOD)) {
            setWatchCyclePeriod(Integer.parseInt(value));
            return true;
        }
        if(data[0].startsWith(CPU_MEASURING_PERIOD)) {
            setCpuMeasuringPeriod(Integer.parseInt(value));
            return true;
        }
         if(data[0].startsWith(GRACE_PERIOD_BEFORE_KILL)) {
            setGracePeriodBeforeKill(Integer.parseInt(value));
            return true;
        }
        if(data[0].startsWith(SUSPENDED_TIMEOUT)) {
            setSuspendedTimeout(Integer.parseInt(value));
            return true;
        }
        if(data[0].startsWith(LONG_TERM_HISTORY)) {
            setLongTermHistory(Integer.parseInt(value));
            return true;
        }
        if(data[0].startsWith(SHORT_TERM_HISTORY)) {
            setShortTermHistory(Integer.parseInt(value));
            return true;
        }
        if(data[0].startsWith(CONSOLE_COMMAND)) {
            setConsoleCommand(value);
            return true;
        }
        if(data[0].startsWith(ENVIRONMENT_VARIABLES)) {
            setEnvironmentVariablesString(value);
            return true;
        }
        // An unknown key changes no field.
        return false;
    }

}
