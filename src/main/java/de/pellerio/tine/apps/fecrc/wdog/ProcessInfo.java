/*
 * Holds the watchdog configuration of one process and exposes it through string keys, so a generic
 * settings view can list, describe, read and edit entries without knowing the fields. SETTINGS and
 * DESCRIPTIONS are parallel arrays: getDescription finds a key's index in SETTINGS and returns the
 * text at that index in DESCRIPTIONS. getValueOf maps a key to its field, boxing primitives, and
 * setValue changes only the monitoring and timing settings; identity settings such as alias, path
 * or parameters are final and rejected. When setValue really changes a value, the whole object is
 * passed to the controller through setInfo.
 */
package de.pellerio.tine.apps.fecrc.wdog;

public class ProcessInfo
{

   /**
    * These strings are both the lookup keys for getValueOf and setValue and the labels a settings
    * view can show.
    */
   public static final String ALIAS = "Alias";
   public static final String NAME = "Process Name";
   public static final String IS_SERVICE = "Is Service";
   public static final String PATH = "Path";
   public static final String STARTUP_PARAMETERS = "Startup Parameters";
   public static final String MATCH_PARAMETERS = "Match Parameters";
   public static final String MATCH_PATH = "Match Path";
   public static final String WORKING_DIRECTORY = "Working Directory";
   public static final String CONSOLE_CAPTION = "Console Caption";
   public static final String PRECEDING_PROCESSES = "Preceding Processes";
   public static final String ENVIRONMENT_VARIABLES = "Environment Variables";
   public static final String MONITOR_N_SECONDS_AFTER_START = "Monitor N Seconds After Start";
   public static final String PAUSE_N_SECONDS_AFTER_START = "Pause N Seconds After Start";
   public static final String NUMBER_OF_RETRIES = "Number of Retries";
   public static final String RETRY_INTERVAL = "Retry Interval";
   public static final String AUTOSTART = "Autostart";
   public static final String MAX_CPU_LOAD = "Max CPU Load";
   public static final String NUM_ALLOWED_CPU_VIOLATIONS = "No. of Allowed CPU Violations";
   public static final String MAX_MEMORY = "Max Memory";
   public static final String NUM_ALLOWED_MEMORY_VIOLATIONS = "No. of Allowed Memory Violations";
   public static final String TINE_PROPERTY = "TINE Property";
   public static final String POLLING_RATE = "Polling Rate";
   public static final String TIMEOUT = "Timeout";
   public static final String TIMEOUT_RESTART = "Timeout Restart";
   /**
    * Order matters: DESCRIPTIONS must hold each setting's text at the same index, so a new key
    * needs an entry at the same position in both arrays; both now hold 24 entries.
    */
   public static final String[] SETTINGS =
   { ALIAS, NAME, IS_SERVICE, PATH, STARTUP_PARAMETERS, MATCH_PARAMETERS, MATCH_PATH, WORKING_DIRECTORY, CONSOLE_CAPTION,
           PRECEDING_PROCESSES, ENVIRONMENT_VARIABLES, MONITOR_N_SECONDS_AFTER_START, PAUSE_N_SECONDS_AFTER_START,
           NUMBER_OF_RETRIES, RETRY_INTERVAL, AUTOSTART, MAX_CPU_LOAD, NUM_ALLOWED_CPU_VIOLATIONS, MAX_MEMORY,
           NUM_ALLOWED_MEMORY_VIOLATIONS, TINE_PROPERTY, POLLING_RATE, TIMEOUT, TIMEOUT_RESTART };

   public static final String[] DESCRIPTIONS =
   {
           "Process unique identifier",
           "The name of the process as recognized by the operating system",
           "Is this process a service (true) or a normal process (false)",
           "The path to the executable",
           "Command line startup parameters",
           "Should watchdog match the startup parameters when searching for the process",
           "Should watchdog match the path when searching for the process",
           "Working directory of the process",
           "The caption of the console of the process (only if started by watchdog)",
           "The processes that are started before this process",
           "Process specific environment variables",
           "Start monitoring the process this many seconds after it has been started (gives enough boot time to the process)",
           "When starting the process pause this many seconds after previous process was started",
           "Number of attempts to start the process before giving up",
           "The interval between two consecutive attempts to start the process",
           "Should watchdog start this process automatically if it is not running",
           "Maximum CPU usage (all cores) by the process",
           "Number of allowed consecutive violations of max CPU usage before process is restarted",
           "Maximum memory consumption by the process",
           "Number of allowed consecutive violations of max memory consumption before process is restarted",
           "The TINE property to monitor",
           "The polling rate used for monitoring the TINE property",
           "The timeout after which the TINE property is labelled not responding if no event received",
           "The timeout after which the process is restarted if TINE property is not responding" };

   /**
    * The final fields below identify and launch the process and are fixed at construction;
    * setValue refuses every one of their keys.
    */
   private final String alias;
   private final String name;
   private final boolean isService;
   private final String path;
   private final String parameters;
   private final boolean matchParameters;
   private final boolean matchPath;
   private final String workingDirectory;
   private final String caption;
   private final String precedingProcesses;
   private final String environment;
   /**
    * The fields from here on are the only ones setValue may change, and it changes them only when
    * the new value differs.
    */
   private int monitorNSecondsAfterStart;
   private int pauseNSecondsAfterStart;
   private int numberOfRetries;
   private int retryInterval;
   private TProcessInfo.AutoStart autoStart;
   private int maxCpuLoad;
   private int numberOfAllowedCpuLoadViolations;
   private double maxMemory;
   private int numberOfAllowedMemoryViolations;
   private String tineProperty;
   private int pollingRate;
   private int timeout;
   private int timeoutRestart;

   /**
    * Receives this object through setInfo after any effective change made by setValue.
    */
   private final ProcessController controller;

   public ProcessInfo( ProcessController controller, String alias, String name, boolean isService, String path,
           String parameters, boolean matchParameters, boolean matchPath, String workingDirectory, String caption,
           String precedingProcesses, String environment, int monitorNSecondsAfterStart, int pauseNSecondsAfterStart,
           int numberOfRetries, int retryInterval, TProcessInfo.AutoStart autoStart, int maxCpuLoad,
           int numberOfAllowedCpuLoadViolations, double maxMemory, int numberOfAllowedMemoryViolations,
           String tineProperty, int pollingRate, int timeout, int timeoutRestart )
   {
      this.alias = alias;
      this.name = name;
      this.isService = isService;
      // Backslashes are turned into forward slashes, so "C:\bin\x.exe" is kept as "C:/bin/x.exe";
      // path and workingDirectory must be non-null or the constructor fails with
      // NullPointerException.
      this.path = path.replace( '\\', '/' );
      this.parameters = parameters;
      this.matchParameters = matchParameters;
      this.matchPath = matchPath;
      this.workingDirectory = workingDirectory.replace( '\\', '/' );
      this.caption = caption;
      this.precedingProcesses = precedingProcesses;
      // All other strings, including parameters and environment, are stored exactly as passed,
      // with no normalisation.
      this.environment = environment;
      this.monitorNSecondsAfterStart = monitorNSecondsAfterStart;
      this.pauseNSecondsAfterStart = pauseNSecondsAfterStart;
      this.numberOfRetries = numberOfRetries;
      this.retryInterval = retryInterval;
      this.autoStart = autoStart;
      this.maxCpuLoad = maxCpuLoad;
      this.numberOfAllowedCpuLoadViolations = numberOfAllowedCpuLoadViolations;
      this.maxMemory = maxMemory;
      this.numberOfAllowedMemoryViolations = numberOfAllowedMemoryViolations;
      this.tineProperty = tineProperty;
      this.pollingRate = pollingRate;
      this.timeout = timeout;
      this.timeoutRestart = timeoutRestart;
      this.controller = controller;
   }

   /**
    * Compares the key against each constant in SETTINGS order and returns the matching field;
    * booleans, ints and the double come back boxed, so callers get Boolean, Integer or Double. An
    * unknown or null key matches nothing and yields null.
    */
   public Object getValueOf( String setting )
   {
      if ( ALIAS.equals( setting ) )
      {
         return alias;
      }
      if ( NAME.equals( setting ) )
      {
         return name;
      }
      if ( IS_SERVICE.equals( setting ) )
      {
         return isService;
      }
      if ( PATH.equals( setting ) )
      {
         return path;
      }
      if ( STARTUP_PARAMETERS.equals( setting ) )
      {
         return parameters;
      }
      if ( MATCH_PARAMETERS.equals( setting ) )
      {
         return matchParameters;
      }
      if ( MATCH_PATH.equals( setting ) )
      {
         return matchPath;
      }
      if ( WORKING_DIRECTORY.equals( setting ) )
      {
         return workingDirectory;
      }
      if ( CONSOLE_CAPTION.equals( setting ) )
      {
         return caption;
      }
      if ( PRECEDING_PROCESSES.equals( setting ) )
      {
         return precedingProcesses;
      }
      if ( ENVIRONMENT_VARIABLES.equals( setting ) )
      {
         return environment;
      }
      if ( MONITOR_N_SECONDS_AFTER_START.equals( setting ) )
      {
         return monitorNSecondsAfterStart;
      }
      if ( PAUSE_N_SECONDS_AFTER_START.equals( setting ) )
      {
         return pauseNSecondsAfterStart;
      }
      if ( NUMBER_OF_RETRIES.equals( setting ) )
      {
         return numberOfRetries;
      }
      if ( RETRY_INTERVAL.equals( setting ) )
      {
         return retryInterval;
      }
      if ( AUTOSTART.equals( setting ) )
      {
         return autoStart;
      }
      if ( MAX_CPU_LOAD.equals( setting ) )
      {
         return maxCpuLoad;
      }
      if ( NUM_ALLOWED_CPU_VIOLATIONS.equals( setting ) )
      {
         return numberOfAllowedCpuLoadViolations;
      }
      if ( MAX_MEMORY.equals( setting ) )
      {
         return maxMemory;
      }
      if ( NUM_ALLOWED_MEMORY_VIOLATIONS.equals( setting ) )
      {
         return numberOfAllowedMemoryViolations;
      }
      if ( TINE_PROPERTY.equals( setting ) )
      {
         return tineProperty;
      }
      if ( POLLING_RATE.equals( setting ) )
      {
         return pollingRate;
      }
      if ( TIMEOUT.equals( setting ) )
      {
         return timeout;
      }
      if ( TIMEOUT_RESTART.equals( setting ) )
      {
         return timeoutRestart;
      }

      return null;
   }

   /**
    * Accepts only the keys from MONITOR_N_SECONDS_AFTER_START to TIMEOUT_RESTART; any other key,
    * including null, hits the final else and throws IllegalArgumentException before any field
    * changes. The value must be the boxed type of the target field, otherwise the cast throws
    * ClassCastException, and null throws NullPointerException on unboxing.
    */
   public void setValue( String setting, Object value )
   {
      // Set only when a value actually differs, so writing the current value again does not notify
      // the controller.
      boolean fire = false;

      if ( MONITOR_N_SECONDS_AFTER_START.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != monitorNSecondsAfterStart )
         {
            fire = true;
            monitorNSecondsAfterStart = a;
         }
      }
      else if ( PAUSE_N_SECONDS_AFTER_START.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != pauseNSecondsAfterStart )
         {
            fire = true;
            pauseNSecondsAfterStart = a;
         }
      }
      else if ( NUMBER_OF_RETRIES.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != numberOfRetries )
         {
            fire = true;
            numberOfRetries = a;
         }
      }
      else if ( RETRY_INTERVAL.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != retryInterval )
         {
            fire = true;
            retryInterval = a;
         }
      }
      else if ( AUTOSTART.equals( setting ) )
      {
         // Enum constants are compared by identity; a null value is accepted here and stored if it
         // differs.
         TProcessInfo.AutoStart a = ( TProcessInfo.AutoStart ) value;
         if ( a != autoStart )
         {
            fire = true;
            autoStart = a;
         }
      }
      else if ( MAX_CPU_LOAD.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != maxCpuLoad )
         {
            fire = true;
            maxCpuLoad = a;
         }
      }
      else if ( NUM_ALLOWED_CPU_VIOLATIONS.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != numberOfAllowedCpuLoadViolations )
         {
            fire = true;
            numberOfAllowedCpuLoadViolations = a;
         }
      }
      else if ( MAX_MEMORY.equals( setting ) )
      {
         // Compared as primitive doubles; a NaN value always counts as a change because NaN !=
         // NaN.
         double a = ( Double ) value;
         if ( a != maxMemory )
         {
            fire = true;
            maxMemory = a;
         }
      }
      else if ( NUM_ALLOWED_MEMORY_VIOLATIONS.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != numberOfAllowedMemoryViolations )
         {
            fire = true;
            numberOfAllowedMemoryViolations = a;
         }
      }
      else if ( TINE_PROPERTY.equals( setting ) )
      {
         // Uses equals on the new value, so a null value throws NullPointerException here while a
         // null stored tineProperty simply counts as different.
         String a = ( String ) value;
         if ( !a.equals( tineProperty ) )
         {
            fire = true;
            tineProperty = a;
         }
      }
      else if ( POLLING_RATE.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != pollingRate )
         {
            fire = true;
            pollingRate = a;
         }
      }
      else if ( TIMEOUT.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != timeout )
         {
            fire = true;
            timeout = a;
         }
      }
      else if ( TIMEOUT_RESTART.equals( setting ) )
      {
         int a = ( Integer ) value;
         if ( a != timeoutRestart )
         {
            fire = true;
            timeoutRestart = a;
         }
      }
      else
      {
         throw new IllegalArgumentException( "Setting " + setting + " cannot be changed" );
      }

      // The controller gets the whole object once per call, after the field has been updated, so
      // it sees the new value.
      if ( fire )
      {
         controller.setInfo( this );
      }
   }

   /**
    * Linear search over SETTINGS; the index found is reused in DESCRIPTIONS, e.g. RETRY_INTERVAL
    * at index 14 returns the interval text at index 14. Null or unknown keys return null.
    */
   public static String getDescription( String setting )
   {
      for ( int i = 0; i < SETTINGS.length; i++ )
      {
         if ( SETTINGS[i].equals( setting ) )
         {
            return DESCRIPTIONS[i];
         }
      }

      return null;
   }

}
