/*
 * Holds one recorder configuration's strings, all starting empty, plus a component count.
 */
package de.pellerio.tine.eventArchive;

/**
 * A transient-recorder configuration: its context, trigger, description, file and number of
 * components.
 */
public class TrgView {
	private String context = "";
	private String trigger = "";
	private String description = "";
	private String file = "";
	private int numComponents;

	public String getContext() { return context; }
	public void setContext(String context) { this.context = context; }
	public String getTrigger() { return trigger; }
	public void setTrigger(String trigger) { this.trigger = trigger; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getFile() { return file; }
	public void setFile(String file) { this.file = file; }
	/**
	 * The count can be set, but this class has no getter for it, and it starts at zero.
	 */
	public void setNumComponents(int n) { numComponents = n; }
}
