package de.pellerio.tine.histUtils;

/**
 * A declared state of the operation history (state server): its device name, its tag and the
 * machine it belongs to.
 */
public class DclState
{
	private String deviceName = "";
	private String stateTag = "";
	private int machine;

	public DclState() {}

	public DclState(DclState s)
	{
		deviceName = s.deviceName;
		stateTag = s.stateTag;
		machine = s.machine;
	}

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String name) { deviceName = name; }
	public String getStateTag() { return stateTag; }
	public void setStateTag(String tag) { stateTag = tag; }
	public int getMachine() { return machine; }
	public void setMachine(int machine) { this.machine = machine; }

	@Override
	public String toString() { return deviceName + " (" + stateTag + ", machine " + machine + ")"; }
}
