package de.pellerio.tine.apps.daq.data;

/**
 * Special form of channel Exception.
 *
 */
public class DAQException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * The detail fields are set only by the full constructor; the other constructors leave them
     * null or 0.
     */
    private String experiment;
    private String description;
    private long startTime;
    private long stopTime;

    private int status;

    /**
     * Initializes this class as a generic exception
     */
    public DAQException() {
        super();
    }

    /**
     * Initializes this class as a generic exception with a message
     * 
     * @param message
     *            the exception message
     */
    public DAQException(String message) {
        super(message);
    }

    /**
     * Initializes this class as a generic exception with a complete set of parameters specifying the exception
     * 
     * @param message
     *            the exception message
     * @param description
     *            the exceptions description
     * @param experiment
     *            the experiment that generated the exception
     */
    public DAQException(String message, String description, String experiment, int status, long startTime,
            long stopTime) {
        // The argument order differs from the field order: description comes before experiment,
        // and status before the start and stop times.
        super(message);
        this.experiment = experiment;
        this.description = description;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.status = status;
    }

    /**
     * Creates a new exception given a super-exception
     * 
     * @param message
     *            the original exception message
     * @param cause
     *            the original exception
     */
    public DAQException(String message, Throwable cause) {
        // The cause is kept, so getCause() returns the original exception.
        super(message, cause);
    }

    /**
     * Get the experiment name
     * 
     * @return the experiment name
     */
    public String getExperiment() {
        return experiment;
    }

    /**
     * Get the start time
     * 
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get the stop time
     * 
     * @return the stop time
     */
    public long getStopTime() {
        return stopTime;
    }

    /**
     * Get the status
     * 
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Get the exceptions description
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

}
