package de.pellerio.tine.eventArchive;

/**
 * A component of a transient-recorder configuration: the recorder server and its trigger.
 */
public class TrgCmp {
	private String context = "";
	private String server = "";
	private String trigger = "";
	private String description = "";

	public String getContext() { return context; }
	public String getServer() { return server; }
	public String getTrigger() { return trigger; }
	public String getDescription() { return description; }
}
