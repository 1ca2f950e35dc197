package de.pellerio.tine.histUtils;

/**
 * A profile of the operation history: a named set of states shown as one type (e.g. "Slice")
 * in one color.
 */
public class PrfCfg
{
	private String profileName = "";
	private String[] states = new String[0];
	private String type = "";
	private String color = "";

	public String getProfileName() { return profileName; }
	public void setProfileName(String name) { profileName = name; }
	public String[] getStates() { return states; }
	public void setStates(String[] states) { this.states = states; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }
}
