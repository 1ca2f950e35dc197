package de.pellerio.tine.eventArchive;

/**
 * A trigger of the event archiver's trigger table: its name and description, the archive file
 * extension, how many months events are kept, the queue size and whether events are recorded.
 */
public class ARBQS {
	private String trigger = "";
	private String description = "";
	private String extension = "";
	private int depthInMonths = 1;
	private int maxQueueSize = 10;
	private int recordEvents = 1;

	public String getTrigger() { return trigger; }
	public void setTrigger(String trigger) { this.trigger = trigger; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getExtension() { return extension; }
	public void setExtension(String extension) { this.extension = extension; }
	public int getDepthInMonths() { return depthInMonths; }
	public void setDepthInMonths(int months) { depthInMonths = months; }
	public int getMaxQueueSize() { return maxQueueSize; }
	public void setMaxQueueSize(int size) { maxQueueSize = size; }
	public int getRecordEvents() { return recordEvents; }
	public void setRecordEvents(int record) { recordEvents = record; }
}
