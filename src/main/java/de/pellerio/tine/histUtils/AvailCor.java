package de.pellerio.tine.histUtils;

/**
 * An availability correction of the operation history: whether a system was available over a
 * time span, by whom and why. Times are set in milliseconds and read in seconds since 1970.
 */
public class AvailCor
{
	private double startTime;
	private double stopTime;
	private String system = "";
	private boolean isAvailable;
	private String state = "";
	private String user = "";
	private String comment = "";
	/** marked corrections are removed by the server when sent again */
	private boolean remove;

	public double getStartTime() { return startTime; }
	/** @param ms start in milliseconds since 1970 */
	public void setStartTime(double ms) { startTime = ms / 1000.0; }
	public double getStopTime() { return stopTime; }
	/** @param ms stop in milliseconds since 1970 */
	public void setStopTime(double ms) { stopTime = ms / 1000.0; }
	public String getSystem() { return system; }
	public void setSystem(String system) { this.system = system; }
	public boolean getIsAvailable() { return isAvailable; }
	public void setIsAvailable(boolean available) { isAvailable = available; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public void markForRemoval() { remove = true; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
