package de.pellerio.tine.histUtils;

/**
 * A declared procedure of the operation history: a named group of states kept in a file.
 */
public class DclProc
{
	private String deviceName = "";
	private String file = "";
	private int machine;
	private int numberStates;

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String name) { deviceName = name; }
	public void setFile(String file) { this.file = file; }
	public int getMachine() { return machine; }
	public void setMachine(int machine) { this.machine = machine; }
	public void setNumberStates(int n) { numberStates = n; }

	@Override
	public String toString() { return deviceName + " (file " + file + ", machine " + machine + ", " + numberStates + " states)"; }
}
