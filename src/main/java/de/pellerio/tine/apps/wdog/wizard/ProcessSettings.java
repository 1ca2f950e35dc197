/*
 * Holds the settings of one process managed by the watchdog and converts them to and from the text
 * form of a configuration section. Reading goes through parseLine, which splits one line with
 * Utilities.splitSetting, picks a setter by key prefix and converts the value. Writing goes
 * through generateConfiguration, which emits a bracketed id header and then KEY: value lines,
 * leaving out many keys whose values match their defaults or do not apply. Every setter clears the
 * shared saved flag when it changes a value, so isSaved reports true only after setSaved with no
 * later change. Parameters, preceding processes and environment variables are stored parsed, and
 * the static helpers at the end render them back to strings.
 */
package de.pellerio.tine.apps.wdog.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Mutable settings object with no synchronization. Each field that has a matching default constant
 * below starts at that constant's value, while id, name, alias and path start null.
 */
public class ProcessSettings
{
    /**
     * Each setting has a key constant, which generateConfiguration writes and parseLine matches as
     * a prefix, a constant ending in _H with its help text, and for some settings a constant
     * ending in _D with its default. The id has no key constant and appears only as the [id]
     * header.
     */
    public static final String ID_H = "Unique Process ID (usually the server FEC name)";
    public static final String NAME = "NAME";
    public static final String NAME_H = "Name of the process (the same as it appears in the OS process list).";
    public static final String PATH_TO_EXECUTABLE = "PATH_TO_EXECUTABLE";
    public static final String PATH_TO_EXECUTABLE_H = "Path to the process executable (use quotes if it contains spaces). "
            + "The path to executable is mandatory if the process is not a service.";
    public static final String ALIAS = "ALIAS";
    public static final String ALIAS_H = "An alias for the exported device names.";
    public static final String SERVICE = "SERVICE";
    public static final String SERVICE_H = "Indicates if the process is a service. WINDOWS ONLY.";
    public static final boolean SERVICE_D = false;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String DESCRIPTION_H = "The description of the process.";
    public static final String WORKING_DIRECTORY = "WORKING_DIRECTORY";
    public static final String WORKING_DIRECTORY_H = "Working directory where to start the process. Use quotes if it contains spaces.";
    /**
     * The workingDirectory field starts at this same text, and generateConfiguration always writes
     * the directory, so this text is written when it is left unchanged.
     */
    public static final String WORKING_DIRECTORY_D = "<Watchdog executable directory>";
    public static final String COMMAND_LINE_PARAMETERS = "COMMAND_LINE_PARAMETERS";
    public static final String COMMAND_LINE_PARAMETERS_H = "Process startup parameters, separated by spaces. Put quotes around individual parameters if they contain spaces.";
    public static final String COMMAND_LINE_PARAMETERS_D = "";
    public static final String MATCH_PARAMETERS = "MATCH_PARAMETERS";
    public static final String MATCH_PARAMETERS_H = "Indicates if parameters listed for this process should match the parameters in the "
            + "process' command line. Use this setting when several processes with the same name are started using different command line parameters.";
    public static final boolean MATCH_PARAMETERS_D = true;
    public static final String MATCH_PATH = "MATCH_PATH";
    public static final String MATCH_PATH_H = "Indicates if path of this process should match the path to executable of this process. "
            + "Use this setting when several processes with the same name are started from different directories.";
    public static final boolean MATCH_PATH_D = true;
    public static final String PROCESS_CAPTION = "PROCESS_CAPTION";
    public static final String PROCESS_CAPTION_H = "The caption of the process if the process is a console application.";
    /**
     * generateConfiguration compares the caption with this text and writes PROCESS_CAPTION only
     * when they differ.
     */
    public static final String PROCESS_CAPTION_D = "<cmd line>";
    public static final String ENVIRONMENT_VARIABLES = "ENVIRONMENT_VARIABLES";
    public static final String ENVIRONMENT_VARIABLES_H = "Environment variables to use in addition to the default ones. "
            + "Individual variables should be given in name=value pairs and should be separated by semicolons. "
            + "If you want to delete a variable that is already set (by watchdog, watchdog setting or OS), set its value to an empty string: VAR=;HOME=foobar.";
    public static final String ENVIRONMENT_VARIABLES_D = "";
    public static final String PRECEDING_PROCESSES = "PRECEDING_PROCESSES";
    public static final String PRECEDING_PROCESSES_H = "Processes to start before this process is started, separated by semicolons. "
                + "The process has to be the ID or the alias of one of the other processes managed by watchdog, or a system process. "
                + "The process will only be started if all preceding processes are running.";
    public static final String PRECEDING_PROCESSES_D = "";
    public static final String MONITOR_N_SECONDS_AFTER_START = "MONITOR_N_SECONDS_AFTER_START";
    public static final String MONITOR_N_SECONDS_AFTER_START_H = "Number of seconds to wait after the process was started and before the watchdog starts to watch it. "
            + "This allows the process to take time for its startup procudere.";
    public static final int MONITOR_N_SECONDS_AFTER_START_D = 10;
    public static final String PAUSE_N_SECONDS_AFTER_PREVIOUS_PROCESS = "PAUSE_N_SECONDS_AFTER_PREVIOUS_PROCESS";
    public static final String PAUSE_N_SECONDS_AFTER_PREVIOUS_PROCESS_H = "Number of seconds to wait after the previous process was and "
            + "before this process is started.";
    public static final int PAUSE_N_SECONDS_AFTER_PREVIOUS_PROCESS_D = 1;
    public static final String NUMBER_OF_RETRIES = "NUMBER_OF_RETRIES";
    public static final String NUMBER_OF_RETRIES_H = "Number of times the process is started before it is disabled (disabled "
            + "processes are no longer managed by watchdog until started manually).";
    public static final int NUMBER_OF_RETRIES_D = 3;
    public static final String RETRY_INTERVAL = "RETRY_INTERVAL";
    public static final String RETRY_INTERVAL_H = "Number of seconds to wait before trying to start the process after it was discovered it is not running.";
    public static final int RETRY_INTERVAL_D = 20;
    public static final String AUTO_START = "AUTO_START";
    public static final String AUTO_START_H = "Indicates if a non-running process should be automatically started by watchdog. "
            + "If the value is once the process can only be started with a command to the watchdog "
            + "(e.g. used for script execution); in this case the process will not be monitored.";
    
    /**
     * Values for AUTO_START. generateConfiguration writes the constant name itself, so the exact
     * spelling Yes, No or Once ends up in the output.
     */
    public enum AutoStart
    {
        Yes, No, Once;
        
        /**
         * Matches value against the constant names ignoring case, so "once" and "ONCE" both give
         * Once. Null or any unknown text, such as "true", falls back to Yes, the same as
         * AUTO_START_D, instead of failing.
         */
        public static AutoStart fromString(String value)
        {
            for (AutoStart as : AutoStart.values())
            {
                if (as.name().equalsIgnoreCase(value))
                {
                    return as;
                }
            }
            
            return Yes;
        }
    }
    
    public static final AutoStart AUTO_START_D = AutoStart.Yes;
    public static final String MAX_CPU_LOAD = "MAX_CPU_LOAD";
    public static final String MAX_CPU_LOAD_H = "Maximum allowed CPU load in percentage.";
    public static final int MAX_CPU_LOAD_D = 100;
    public static final String NUMBER_OF_ALLOWED_CPU_LOAD_VIOLATIONS = "NUMBER_OF_ALLOWED_CPU_LOAD_VIOLATIONS";
    public static final String NUMBER_OF_ALLOWED_CPU_LOAD_VIOLATIONS_H = "How many times the max CPU load can be violated, before the process is restarted.";
    public static final int NUMBER_OF_ALLOWED_CPU_LOAD_VIOLATIONS_D = 1;
    public static final String MAX_MEMORY = "MAX_MEMORY";
    public static final String MAX_MEMORY_H = "Maximum memory consumption (commit size) in MB.";
    /**
     * 1024 * 1024 evaluates to 1048576; the maxMemory field starts at the same product.
     */
    public static final long MAX_MEMORY_D = 1024 * 1024;
    public static final String NUMBER_OF_ALLOWED_MEMORY_VIOLATIONS = "NUMBER_OF_ALLOWED_MEMORY_VIOLATIONS";
    public static final String NUMBER_OF_ALLOWED_MEMORY_VIOLATIONS_H = "How many times the max memory limit can be violated before the process is restarted.";
    public static final int NUMBER_OF_ALLOWED_MEMORY_VIOLATIONS_D = 1;
    public static final String T_PROPERTY = "T_PROPERTY";
    public static final String T_PROPERTY_H = "TINE property to monitor. If this process is a TINE server, define the property which will be monitored. "
            + "If no response is received from the property for the given time period, the process is restarted.";
    public static final String T_DEVICE = "T_DEVICE";
    public static final String T_DEVICE_H = "TINE device that owns the monitored property (default: none).";
    public static final String T_POLLING_RATE = "T_POLLING_RATE";
    public static final String T_POLLING_RATE_H = "The rate in milliseconds at which the TINE property is polled.";
    public static final int T_POLLING_RATE_D = 1000;
    public static final String T_TIMEOUT = "T_TIMEOUT";
    public static final String T_TIMEOUT_H = "Timeout in seconds at which the process is considered not responding if no update has been received from the property.";
    public static final int T_TIMEOUT_D = 10;
    public static final String T_RESTART_TIMEOUT = "T_RESTART_TIMEOUT";
    public static final String T_RESTART_TIMEOUT_H = "Timeout in seconds after which the process will be restarted "
            + "if TINE property is not responding. Enter 0 if the process should never be restarted. "
            + "T_RESTART_TIMEOUT should be larger than T_TIMEOUT, otherwise T_TIMEOUT will not play any significant role.";
    public static final int T_RESTART_TIMEOUT_D = 0;
    
    /**
     * Written as the section header. parseLine has no branch for it, so it changes only through
     * setId.
     */
    private String id;
    private String name;
    /**
     * Stays null until setId or setAlias assigns it. generateConfiguration writes ALIAS only when
     * it differs from id.
     */
    private String alias;
    private String path;
    private boolean matchPath = true;
    /**
     * Owned list, changed only through addParameter and setParametersAsString; the getter hands
     * out a read-only view.
     */
    private List<String> parameters = new ArrayList<>();
    private boolean matchParameters = true;
    private boolean service = false;
    private String workingDirectory = "<Watchdog executable directory>";
    private String description = "";
    private String caption = "<cmd line>";
    /**
     * LinkedHashMap keeps insertion order, so the variables are written back in the order they
     * were read.
     */
    private Map<String, String> environmentVariables = new LinkedHashMap<String, String>();
    private List<String> precedingProcesses = new ArrayList<>();
    private int monitorNSecondsAfter = 10;
    private int pauseNSecondsAfterPrevious = 1;
    private int numberOfRetries = 3;
    private int retryInterval = 20;
    private AutoStart autoStart = AUTO_START_D;
    private int maxCPU = 100;
    private int numberOfAllowedCPUViolations = 1;
    private long maxMemory = 1024 * 1024;
    private int numberOfAllowedMemoryViolations = 1;
    private String tineProperty = "";
    private String tineDevice = "";
    private int pollingRate = 1000;
    private int tineTimeout = 10;
    private int restartTimeout = 0;
    
    /**
     * Left out of equals and hashCode. Every setter that changes a value clears it, including the
     * setters parseLine calls.
     */
    private boolean saved = false;

    /**
     * Package-private, so only code in this package can mark the settings as stored. Any later
     * change through a setter resets the flag.
     */
    void setSaved()
    {
        saved = true;
    }

    public boolean isSaved()
    {
        return saved;
    }
    
    public String getId()
    {
        return id;
    }

    /**
     * While alias is still null it takes the id set here, so setId("SRV1") on fresh settings gives
     * the alias SRV1. Later id changes leave that alias alone because it is no longer null. The
     * early return fires only when the current id is non-null and equal, so setting null over null
     * still clears saved.
     */
    public void setId(String id)
    {
        if (this.id != null && this.id.equals(id))
        {
            return;  // no change
        }
        
        saved = false;
        this.id = id;
        
        if (alias == null)
        {
            alias = id;
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Same pattern as the other string setters. equals is called on the current value, so a null
     * current value always counts as a change, and a new null value is stored as is.
     */
    public void setName(String name)
    {
        if (this.name != null && this.name.equals(name))
        {
            return;  // no change
        }
        
        saved = false;
        this.name = name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        if (this.alias != null && this.alias.equals(alias))
        {
            return;  // no change
        }
        
        saved = false;
        this.alias = alias;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        if (this.path != null && this.path.equals(path))
        {
            return;  // no change
        }
        
        saved = false;
        this.path = path;
    }

    public boolean isMatchPath()
    {
        return matchPath;
    }

    /**
     * The boolean and numeric setters return early on an equal value, so saved drops only on a
     * real change.
     */
    public void setMatchPath(boolean matchPath)
    {
        if (this.matchPath == matchPath)
        {
            return;  // no change
        }
        
        saved = false;
        this.matchPath = matchPath;
    }

    /**
     * The view is backed by the field. It reflects later changes but throws on add or remove.
     */
    public List<String> getParameters()
    {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Unlike the other setters, this clears saved even when no argument is passed. Each argument
     * is trimmed and appended with no duplicate check. A null argument throws
     * NullPointerException, and the arguments before it have already been appended.
     */
    public void addParameter(String... parameter)
    {
        saved = false;
        for (String s : parameter)
        {
            parameters.add(s.trim());
        }
    }

    /**
     * Renders the list through parametersToString, which quotes entries that hold a space.
     * setParametersAsString compares against this rendered string, not against the list.
     */
    public String getParametersAsString()
    {
        return parametersToString(parameters);
    }

    /**
     * Because the check is on the rendered string, text that parses to the same list but is
     * spelled differently, for example with extra spaces, still clears saved and is reparsed. The
     * list is replaced, not merged. A null argument passes the check, the list is cleared, and
     * then parametersToList throws NullPointerException.
     */
    void setParametersAsString(String parametersAsString)
    {
        if (getParametersAsString().equals(parametersAsString))
        {
            return;  // no change
        }
        
        saved = false;
        parameters.clear();
        parameters.addAll(parametersToList(parametersAsString));
    }

    public boolean isMatchParameters()
    {
        return matchParameters;
    }

    public void setMatchParameters(boolean matchParameters)
    {
        if (this.matchParameters == matchParameters)
        {
            return;  // no change
        }
        
        saved = false;
        this.matchParameters = matchParameters;
    }

    public String getWorkingDirectory()
    {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory)
    {
        if (this.workingDirectory != null && this.workingDirectory.equals(workingDirectory))
        {
            return;  // no change
        }
        
        saved = false;
        this.workingDirectory = workingDirectory;
    }

    public boolean isService()
    {
        return service;
    }

    public void setService(boolean service)
    {
        if (this.service == service)
        {
            return;  // no change
        }
        
        saved = false;
        this.service = service;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        if (this.description != null && this.description.equals(description))
        {
            return;  // no change
        }
        
        saved = false;
        this.description = description;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        if (this.caption != null && this.caption.equals(caption))
        {
            return;  // no change
        }
        
        saved = false;
        this.caption = caption;
    }

    /**
     * Each pair is written as name=value followed by a semicolon, in insertion order. VAR with an
     * empty value and HOME=foobar render as VAR=;HOME=foobar; with the trailing semicolon.
     */
    public String getEnvironmentVariablesAsString()
    {
        return environmentVariablesToString(environmentVariables);
    }

    /**
     * Replaces the whole map after comparing the input with the rendered form. Input without the
     * trailing semicolon, such as VAR=;HOME=foobar, differs from the rendered VAR=;HOME=foobar;,
     * so it is reparsed to the same map and still clears saved.
     */
    void setEnvironmentVariablesString(String environmentVariablesAsString)
    {
        if (getEnvironmentVariablesAsString().equals(environmentVariablesAsString))
        {
            return;  // no change
        }
        
        saved = false;
        environmentVariables.clear();
        environmentVariables.putAll(environmentVariablesToMap(environmentVariablesAsString));
    }
    
    /**
     * Read-only view backed by the map, so later changes to the settings show through it.
     */
    public Map<String, String> getEnvironmentVariables()
    {
        return Collections.unmodifiableMap(environmentVariables);
    }
    
    public List<String> getPrecedingProcesses()
    {
        return Collections.unmodifiableList(precedingProcesses);
    }

    public String getPrecedingProcessesAsString()
    {
        return precedingProcessesToString(precedingProcesses);
    }
    
    /**
     * Same compare-then-replace scheme. The rendered form always ends in a semicolon, so [A, B]
     * renders as A;B;, and the input A;B counts as a change and is reparsed to the same list.
     */
    void setPrecedingProcessesAsString(String ppsAsString)
    {
        if (getPrecedingProcessesAsString().equals(ppsAsString))
        {
            return;  // no change
        }
        
        saved = false;
        precedingProcesses.clear();
        precedingProcesses.addAll(precedingProcessesToList(ppsAsString));
    }
    
    public int getMonitorNSecondsAfter()
    {
        return monitorNSecondsAfter;
    }

    /**
     * The numeric setters store any value, negative or zero included, with no range check.
     */
    public void setMonitorNSecondsAfter(int monitorNSecondsAfter)
    {
        if (this.monitorNSecondsAfter == monitorNSecondsAfter)
        {
            return;  // no change
        }

        saved = false;
        this.monitorNSecondsAfter = monitorNSecondsAfter;
    }

    public int getPauseNSecondsAfterPrevious()
    {
        return pauseNSecondsAfterPrevious;
    }

    public void setPauseNSecondsAfterPrevious(int pauseNSecondsAfterPrevious)
    {
        if (this.pauseNSecondsAfterPrevious == pauseNSecondsAfterPrevious)
        {
            return;  // no change
        }

        saved = false;
        this.pauseNSecondsAfterPrevious = pauseNSecondsAfterPrevious;
    }

    public int getNumberOfRetries()
    {
        return numberOfRetries;
    }

    public void setNumberOfRetries(int numberOfRetries)
    {
        if (this.numberOfRetries == numberOfRetries)
        {
            return;  // no change
        }

        saved = false;
        this.numberOfRetries = numberOfRetries;
    }

    public int getRetryInterval()
    {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval)
    {
        if (this.retryInterval == retryInterval)
        {
            return;  // no change
        }

        saved = false;
        this.retryInterval = retryInterval;
    }

    /**
     * Never null unless null is passed to setAutoStart; parseLine always supplies a constant
     * through fromString.
     */
    public AutoStart getAutoStart()
    {
        return autoStart;
    }

    public void setAutoStart(AutoStart autoStart)
    {
        if (this.autoStart == autoStart)
        {
            return;  // no change
        }

        saved = false;
        this.autoStart = autoStart;
    }

    public int getMaxCPU()
    {
        return maxCPU;
    }

    public void setMaxCPU(int maxCPU)
    {
        if (this.maxCPU == maxCPU)
        {
            return;  // no change
        }

        saved = false;
        this.maxCPU = maxCPU;
    }

    public int getNumberOfAllowedCPUViolations()
    {
        return numberOfAllowedCPUViolations;
    }

    public void setNumberOfAllowedCPUViolations(int numberOfAllowedCPUViolations)
    {
        if (this.numberOfAllowedCPUViolations == numberOfAllowedCPUViolations)
        {
            return;  // no change
        }

        saved = false;
        this.numberOfAllowedCPUViolations = numberOfAllowedCPUViolations;
    }

    public long getMaxMemory()
    {
        return maxMemory;
    }

    /**
     * Stored as long, matching MAX_MEMORY_D, so parseLine accepts values beyond the int range
     * here.
     */
    public void setMaxMemory(long maxMemory)
    {
        if (this.maxMemory == maxMemory)
        {
            return;  // no change
        }

        saved = false;
        this.maxMemory = maxMemory;
    }

    public int getNumberOfAllowedMemoryViolations()
    {
        return numberOfAllowedMemoryViolations;
    }

    public void setNumberOfAllowedMemoryViolations(int numberOfAllowedMemoryViolations)
    {
        if (this.numberOfAllowedMemoryViolations == numberOfAllowedMemoryViolations)
        {
            return;  // no change
        }

        saved = false;
        this.numberOfAllowedMemoryViolations = numberOfAllowedMemoryViolations;
    }

    public String getTineProperty()
    {
        return tineProperty;
    }

    public void setTineProperty(String tineProperty)
    {
        if (this.tineProperty != null && this.tineProperty.equals(tineProperty))
        {
            return;  // no change
        }

        saved = false;
        this.tineProperty = tineProperty;
    }

    public String getTineDevice()
    {
        return tineDevice;
    }

    public void setTineDevice(String tineDevice)
    {
        if (this.tineDevice != null && this.tineDevice.equals(tineDevice))
        {
            return;  // no change
        }

        saved = false;
        this.tineDevice = tineDevice;
    }

    public int getPollingRate()
    {
        return pollingRate;
    }

    public void setPollingRate(int pollingRate)
    {
        if (this.pollingRate == pollingRate)
        {
            return;  // no change
        }

        saved = false;
        this.pollingRate = pollingRate;
    }

    public int getTineTimeout()
    {
        return tineTimeout;
    }

    public void setTineTimeout(int tineTimeout)
    {
        if (this.tineTimeout == tineTimeout)
        {
            return;  // no change
        }

        saved = false;
        this.tineTimeout = tineTimeout;
    }

    public int getRestartTimeout()
    {
        return restartTimeout;
    }

    /**
     * generateConfiguration writes this only inside the TINE block and only when it is not 0.
     */
    public void setRestartTimeout(int restartTimeout)
    {
        if (this.restartTimeout == restartTimeout)
        {
            return;  // no change
        }

        saved = false;
        this.restartTimeout = restartTimeout;
    }

    /**
     * Builds one configuration section: an [id] header, then KEY: value lines that each end with a
     * newline. NAME, MATCH_PATH, WORKING_DIRECTORY, AUTO_START and the CPU, memory, timing and
     * retry keys are always written. The other keys appear only when they apply or differ from
     * their defaults.
     */
    public String generateConfiguration()
    {
        // 1350 is only the initial capacity; the builder grows if the section is longer.
        StringBuilder sb = new StringBuilder(1350);

        sb.append('[').append(id).append(']').append('\n');
        sb.append(NAME).append(": ").append(name).append('\n');
        // Path and SERVICE exclude each other. A service gets SERVICE: Yes and no path line, any
        // other process gets its path and no SERVICE line, so a false SERVICE value is never
        // written.
        if (!service)
        {
            sb.append(PATH_TO_EXECUTABLE).append(": ").append(path).append('\n');
        }
        // id must be non-null here, or equals throws NullPointerException. An alias equal to the
        // id is left out, which matches the default that setId gives the alias.
        if (!id.equals(alias))
        {
            sb.append(ALIAS).append(": ").append(alias).append('\n');
        }
        if (service)
        {
            sb.append(SERVICE).append(": ").append(service ? "Yes" : "No").append('\n');
        }
        sb.append(MATCH_PATH).append(": ").append(matchPath ? "Yes" : "No").append('\n');
        // MATCH_PARAMETERS is written only together with the parameters, so when the list is empty
        // the output does not carry its value.
        if (!parameters.isEmpty())
        {
            sb.append(COMMAND_LINE_PARAMETERS).append(": ").append(getParametersAsString()).append('\n');
            sb.append(MATCH_PARAMETERS).append(": ").append(matchParameters ? "Yes" : "No").append('\n');
        }
        sb.append(WORKING_DIRECTORY).append(": ").append(workingDirectory).append('\n');
        if (!environmentVariables.isEmpty())
        {
            sb.append(ENVIRONMENT_VARIABLES).append(": ").append(getEnvironmentVariablesAsString()).append('\n');
        }
        if (!PROCESS_CAPTION_D.equals(caption))
        {
            sb.append(PROCESS_CAPTION).append(": ").append(caption).append('\n');
        }
        // Skipped whenever Utilities.isNullOrEmpty reports the description.
        if (!Utilities.isNullOrEmpty(description))
        {
            sb.append(DESCRIPTION).append(": ").append(description).append('\n');
        }
        // Appends the enum constant's name, such as Once.
        sb.append(AUTO_START).append(": ").append(autoStart).append('\n');
        if (!precedingProcesses.isEmpty())
        {
            sb.append(PRECEDING_PROCESSES).append(": ").append(getPrecedingProcessesAsString()).append('\n');
        }
        sb.append(MAX_CPU_LOAD).append(": ").append(maxCPU).append('\n');
        sb.append(NUMBER_OF_ALLOWED_CPU_LOAD_VIOLATIONS).append(": ").append(numberOfAllowedCPUViolations).append('\n');
        sb.append(MAX_MEMORY).append(": ").append(maxMemory).append('\n');
        sb.append(NUMBER_OF_ALLOWED_MEMORY_VIOLATIONS).append(": ").append(numberOfAllowedMemoryViolations).append('\n');
        sb.append(MONITOR_N_SECONDS_AFTER_START).append(": ").append(monitorNSecondsAfter).append('\n');
        sb.append(PAUSE_N_SECONDS_AFTER_PREVIOUS_PROCESS).append(": ").append(pauseNSecondsAfterPrevious).append('\n');
        sb.append(NUMBER_OF_RETRIES).append(": ").append(numberOfRetries).append('\n');
        sb.append(RETRY_INTERVAL).append(": ").append(retryInterval).append('\n');
        // The TINE block needs both property and device to be non-empty. If either is missing, all
        // five T_ keys are left out, including non-default polling and timeout values.
        if (tineProperty != null && !tineProperty.isEmpty() && tineDevice != null && !tineDevice.isEmpty())
        {
            sb.append(T_PROPERTY).append(": ").append(tineProperty).append('\n');
            sb.append(T_DEVICE).append(": ").append(tineDevice).append('\n');
            // These literals equal T_POLLING_RATE_D, T_TIMEOUT_D and T_RESTART_TIMEOUT_D, so only
            // non-default values are written. Changing one of those constants does not change
            // these checks.
            if (pollingRate != 1000)
            {
                sb.append(T_POLLING_RATE).append(": ").append(pollingRate).append('\n');
            }
            if (tineTimeout != 10)
            {
                sb.append(T_TIMEOUT).append(": ").append(tineTimeout).append('\n');
            }
            if (restartTimeout != 0)
            {
                sb.append(T_RESTART_TIMEOUT).append(": ").append(restartTimeout).append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * Applies one KEY: value line to these settings. Returns true when a known key was handled,
     * and false when splitSetting returns null or the key is unknown. Numbers are converted before
     * the setter runs, so a malformed number throws NumberFormatException out of this method and
     * leaves the setting unchanged.
     */
    public boolean parseLine(String line)
    {
        String[] data = Utilities.splitSetting(line);
        if (data == null)
        {
            return false;
        }

        // Relies on splitSetting returning at least two elements whenever it returns non-null. The
        // value is trimmed here; the key is used as splitSetting returns it.
        String value = data[1].trim();

        // Keys are tested with startsWith in this fixed order and the first hit wins, so ALIAS_X
        // is treated as ALIAS. A new key that begins with an existing key must be tested before
        // that key.
        if (data[0].startsWith(ALIAS))
        {
            setAlias(value);
            return true;
        }

        if (data[0].startsWith(AUTO_START))
        {
            // Unknown text becomes Yes through fromString rather than being rejected.
            setAutoStart(AutoStart.fromString(value));
            return true;
        }

        if (data[0].startsWith(COMMAND_LINE_PARAMETERS))
        {
            setParametersAsString(value);
            return true;
        }

        if (data[0].startsWith(DESCRIPTION))
        {
            setDescription(value);
            return true;
        }

        if (data[0].startsWith(ENVIRONMENT_VARIABLES))
        {
            setEnvironmentVariablesString(value);
            return true;
        }

        if (data[0].startsWith(MATCH_PARAMETERS))
        {
            // Utilities.parseBoolean decides which words count as true.
            setMatchParameters(Utilities.parseBoolean(value));
            return true;
        }

        if (data[0].startsWith(MATCH_PATH))
        {
            setMatchPath(Utilities.parseBoolean(value));
            return true;
        }

        // parseInt accepts an optional sign, so negative values pass straight to the setter.
        if (data[0].startsWith(MAX_CPU_LOAD))
        {
            setMaxCPU(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(MAX_MEMORY))
        {
            setMaxMemory(Long.parseLong(value));
            return true;
        }

        if (data[0].startsWith(MONITOR_N_SECONDS_AFTER_START))
        {
            setMonitorNSecondsAfter(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(NAME))
        {
            setName(value);
            return true;
        }

        if (data[0].startsWith(NUMBER_OF_ALLOWED_CPU_LOAD_VIOLATIONS))
        {
            setNumberOfAllowedCPUViolations(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(NUMBER_OF_ALLOWED_MEMORY_VIOLATIONS))
        {
            setNumberOfAllowedMemoryViolations(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(NUMBER_OF_RETRIES))
        {
            setNumberOfRetries(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(PATH_TO_EXECUTABLE))
        {
            setPath(value);
            return true;
        }
        
        if (data[0].startsWith(PAUSE_N_SECONDS_AFTER_PREVIOUS_PROCESS))
        {
            setPauseNSecondsAfterPrevious(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(PRECEDING_PROCESSES))
        {
            setPrecedingProcessesAsString(value);
            return true;
        }

        if (data[0].startsWith(PROCESS_CAPTION))
        {
            setCaption(value);
            return true;
        }

        if (data[0].startsWith(RETRY_INTERVAL))
        {
            setRetryInterval(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(SERVICE))
        {
            setService(Utilities.parseBoolean(value));
            return true;
        }

        if (data[0].startsWith(T_DEVICE))
        {
            setTineDevice(value);
            return true;
        }

        if (data[0].startsWith(T_PROPERTY))
        {
            setTineProperty(value);
            return true;
        }

        if (data[0].startsWith(T_POLLING_RATE))
        {
            setPollingRate(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(T_RESTART_TIMEOUT))
        {
            setRestartTimeout(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(T_TIMEOUT))
        {
            setTineTimeout(Integer.parseInt(value));
            return true;
        }

        if (data[0].startsWith(WORKING_DIRECTORY))
        {
            setWorkingDirectory(value);
            return true;
        }

        // No key matched, so nothing is changed.
        return false;
    }

    /**
     * Hashes the same 27 fields that equals compares, leaving out saved. The hash therefore
     * changes whenever a setter changes a value, so an instance in a hash-based collection must be
     * removed before it is changed and added back afterwards.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(alias, autoStart, caption, description, environmentVariables,
                id, matchParameters, matchPath, maxCPU, maxMemory, monitorNSecondsAfter,
                name, numberOfAllowedCPUViolations, numberOfAllowedMemoryViolations,
                numberOfRetries, parameters, path, pauseNSecondsAfterPrevious,
                pollingRate, precedingProcesses, restartTimeout, retryInterval,
                service, tineDevice, tineProperty, tineTimeout, workingDirectory);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares field by field and ignores saved, so a stored copy and an edited copy with the
        // same values are equal. The lists compare in order; the map compares by its entries
        // regardless of order.
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a
        // ProcessSettings.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ProcessSettings other = (ProcessSettings) obj;
        return Objects.equals(alias, other.alias) && autoStart == other.autoStart
                && Objects.equals(caption, other.caption)
                && Objects.equals(description, other.description)
                && Objects.equals(id, other.id)
                && matchParameters == other.matchParameters && matchPath == other.matchPath
                && maxCPU == other.maxCPU && maxMemory == other.maxMemory
                && monitorNSecondsAfter == other.monitorNSecondsAfter
                && Objects.equals(name, other.name)
                && numberOfAllowedCPUViolations == other.numberOfAllowedCPUViolations
                && numberOfAllowedMemoryViolations == other.numberOfAllowedMemoryViolations
                && numberOfRetries == other.numberOfRetries
                && Objects.equals(path, other.path)
                && pauseNSecondsAfterPrevious == other.pauseNSecondsAfterPrevious
                && pollingRate == other.pollingRate
                && restartTimeout == other.restartTimeout
                && retryInterval == other.retryInterval
                && service == other.service
                && Objects.equals(tineDevice, other.tineDevice)
                && Objects.equals(tineProperty, other.tineProperty)
                && tineTimeout == other.tineTimeout
                && Objects.equals(workingDirectory, other.workingDirectory)
                && Objects.equals(precedingProcesses, other.precedingProcesses)
                && Objects.equals(parameters, other.parameters)
                && Objects.equals(environmentVariables, other.environmentVariables);
    }

    /**
     * Returns the full configuration section, so it needs a non-null id, just as
     * generateConfiguration does.
     */
    @Override
    public String toString()
    {
        return generateConfiguration();
    }

    /**
     * Joins entries with single spaces. An entry is wrapped in double quotes when it holds a space
     * after its first character and has no quote of its own, so [a b, c] gives "a b" c. An entry
     * that already has quotes, such as x="a b", is written unchanged.
     */
    public static String parametersToString(List<String> parameters)
    {
        StringBuilder sb = new StringBuilder(parameters.size() * 50);
        parameters.forEach(e ->
        {
            if (e.indexOf(' ') > 0 && e.indexOf('"') < 0)
            {
                sb.append('"').append(e).append('"');
            }
            else
            {
                sb.append(e);
            }

            sb.append(' ');
        });

        // trim drops the separator after the last entry; an empty list gives an empty string.
        return sb.toString().trim();
    }

    /**
     * Splits a parameter string back into entries, reversing parametersToString for the strings
     * that method produces. Null input throws NullPointerException, and an empty string gives an
     * empty list.
     */
    public static List<String> parametersToList(String parametersAsString)
    {
        List<String> parameters = new ArrayList<>();
        if (!parametersAsString.isEmpty())
        {
            // Any quote switches to a token walk that keeps quoted spans together. Quotes around a
            // token that starts with a quote are removed; quotes inside a token are kept.
            if (parametersAsString.indexOf('"') >= 0)
            {
                String remaining = parametersAsString;
                while (remaining.length() > 0)
                {
                    // A token that starts with a quote runs to the next quote, so "a b" c first
                    // yields a b, and the remaining c is handled by the bare-token branch.
                    if (remaining.charAt(0) == '"')
                    {
                        int idx = remaining.indexOf('"', 1);
                        if (idx < 0)
                        {
                            // An opening quote with no closing quote ends parsing, and the
                            // unterminated text is not added.
                            return parameters;
                        }

                        parameters.add(remaining.substring(1, idx).trim());
                        // The closing quote is the last character, so nothing is left to parse.
                        if (idx == remaining.length() - 1)
                        {
                            return parameters;
                        }

                        remaining = remaining.substring(idx + 1).trim();
                    }
                    else
                    {
                        // A bare token ends at the first space, unless a quote comes before that
                        // space; then it runs to the closing quote. So x="a b" c yields x="a b"
                        // with its quotes, then c.
                        int idx = remaining.indexOf(' ');
                        int idxQuote = remaining.indexOf('"');
                        if (idxQuote > 0 && idxQuote < idx)
                        {
                            idx = remaining.indexOf('"', idxQuote + 1);
                            // With no closing quote, or one at the very end, the whole rest
                            // becomes the last token.
                            if (idx < 0 || idx == remaining.length() - 1)
                            {
                                parameters.add(remaining.trim());
                                return parameters;
                            }
                            parameters.add(remaining.substring(0, idx + 1).trim());
                            remaining = remaining.substring(idx + 1).trim();
                        }
                        else if (idx > 0)
                        {
                            parameters.add(remaining.substring(0, idx).trim());
                            // A trailing space leaves nothing after it, so parsing stops.
                            if (idx == remaining.length() - 1)
                            {
                                return parameters;
                            }
                            
                            remaining = remaining.substring(idx + 1);
                        }
                        else
                        {
                            // No space is left, so the rest is the final token.
                            parameters.add(remaining.trim());
                            return parameters;
                        }
                    }
                }
                
                return parameters;
            }

            // Without quotes the string is split on every single space, and the entries are not
            // trimmed. String.split drops trailing empty strings, but two adjacent spaces give an
            // empty entry, so a, two spaces, b gives [a, , b].
            String[] params = parametersAsString.split("[ ]");
            parameters.addAll(Arrays.asList(params));
        }

        return parameters;
    }

    /**
     * Appends a semicolon after every entry, so [A, B] gives A;B;. trim removes only whitespace,
     * so the trailing semicolon stays.
     */
    public static String precedingProcessesToString(List<String> precedingProcesses)
    {
        StringBuilder sb = new StringBuilder(precedingProcesses.size() * 50);
        precedingProcesses.forEach(e ->
        {
            sb.append(e).append(';');
        });

        return sb.toString().trim();
    }
    
    /**
     * Splits on semicolons without trimming the entries. String.split drops trailing empty
     * strings, so A;B; and A;B both give [A, B], while A;;B keeps an empty middle entry. Null
     * input throws NullPointerException.
     */
    public static List<String> precedingProcessesToList(String ppsAsString)
    {
        List<String> precedingProcesses = new ArrayList<>();
        if (!ppsAsString.isEmpty())
        {
            String[] processes = ppsAsString.split("\\;");
            for (String s : processes)
            {
                precedingProcesses.add(s);
            }
        }
        
        return precedingProcesses;
    }

    /**
     * Writes name=value; for every entry in the map's iteration order, keeping the trailing
     * semicolon, so an empty value comes out as VAR=;.
     */
    public static String environmentVariablesToString(Map<String, String> environmentVariables)
    {
        StringBuilder sb = new StringBuilder(environmentVariables.size() * 50);
        environmentVariables.entrySet().forEach(e ->
        {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        });

        return sb.toString().trim();
    }

    /**
     * Parses semicolon-separated name=value pairs into an insertion-ordered map. A repeated name
     * keeps its first position but takes the last value, so A=1;B=2;A=3 gives {A=3, B=2}.
     */
    public static Map<String, String> environmentVariablesToMap(String environmentVariablesAsString)
    {
        Map<String, String> environmentVariables = new LinkedHashMap<>();
        if (!environmentVariablesAsString.isEmpty())
        {
            // A trailing semicolon adds no entry because split drops trailing empty strings. An
            // empty piece in the middle, as in A=1;;B=2, has no '=' and fails as described below.
            // Each piece is trimmed, so spaces around a pair are dropped but spaces inside a value
            // are kept.
            String[] variables = environmentVariablesAsString.split("\\;");
            for (String s : variables)
            {
                // The limit 2 keeps an empty value and any further '=' inside the value, so "VAR="
                // maps VAR to an empty string, the form the help text uses to delete a variable.
                // Every entry must contain '='; otherwise v has one element and v[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] v = s.trim().split("\\=", 2);
                environmentVariables.put(v[0], v[1]);
            }
        }

        return environmentVariables;
    }
}
