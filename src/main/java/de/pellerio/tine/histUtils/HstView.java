package de.pellerio.tine.histUtils;

/**
 * An entry of the list of viewer configurations: its description and file.
 */
public class HstView
{
	private String description = "";
	private String fileName = "";

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
}
