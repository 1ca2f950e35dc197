package de.pellerio.tine.histUtils;

/**
 * A state correction of the operation history: the state from/to which a time span is corrected,
 * by whom and why. Times are set in milliseconds and read in seconds since 1970.
 */
public class StateCor
{
	private double startTime;
	private double stopTime;
	private String fromState = "";
	private String toState = "";
	private String user = "";
	private String comment = "";
	private int counts;

	public double getStartTime() { return startTime; }
	/** @param ms start in milliseconds since 1970 */
	public void setStartTime(double ms) { startTime = ms / 1000.0; }
	public double getStopTime() { return stopTime; }
	/** @param ms stop in milliseconds since 1970 */
	public void setStopTime(double ms) { stopTime = ms / 1000.0; }
	public String getFromState() { return fromState; }
	public void setFromState(String state) { fromState = state; }
	public String getToState() { return toState; }
	public void setToState(String state) { toState = state; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	/** @return how often the correction was applied (the server counts them) */
	public int getCounts() { return counts; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
