/*
 * Holds one configured channel as strings that all start empty, plus an append code. Its toString
 * lists every field through ServiceRecords.describe in declaration order. The two query methods
 * read the append code as independent bit flags rather than as a single choice.
 */
package de.pellerio.tine.histUtils;

/**
 * One entry of a multi-channel (MCA) or operation-history configuration: the address of a
 * channel with its tag, description, alias, partner and shell.
 */
public class McaCfg
{
	private String context = "";
	private String server = "";
	private String device = "";
	private String property = "";
	private String tag = "";
	private String description = "";
	private String alias = "";
	private String partner = "";
	private String shell = "";
	/** 1: append the channel to the previous one, 2: in reverse order */
	private int append;

	public String getContext() { return context; }
	public void setContext(String context) { this.context = context; }
	public String getServer() { return server; }
	public void setServer(String server) { this.server = server; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public String getProperty() { return property; }
	public void setProperty(String property) { this.property = property; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getPartner() { return partner; }
	public void setPartner(String partner) { this.partner = partner; }
	public String getShell() { return shell; }
	public void setShell(String shell) { this.shell = shell; }
	/**
	 * There is no getter for the raw code, so callers see it only through the two bit tests.
	 */
	public void setAppend(int append) { this.append = append; }
	/**
	 * Tests bit 0 while reverseEntry tests bit 1, each on its own. A code of 3 makes both true,
	 * and 0 or 4 makes both false.
	 */
	public boolean appendEntry() { return (append & 1) != 0; }
	public boolean reverseEntry() { return (append & 2) != 0; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
