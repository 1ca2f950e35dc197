/*
 * Holds one data-acquisition step of a trigger as properties with defaults, and does no checking
 * of its own. TEventArchiveDataBase.getTriggerDataBase builds arrays of it from the TRIGGERDB rows
 * of /ctx/EVENTA, and setTriggerDataBase writes an array back under the trigger's name;
 * resetServer then makes the event archiver apply it.
 */
package de.pellerio.tine.eventArchive;

/**
 * A data-acquisition step of a trigger in the event archiver's trigger database: the address
 * read when the trigger fires, the names it is archived under, output and input format, size and
 * tag, the input file, how it is monitored (mode, rate, time), waits, timeout, the value that
 * fires and the scaling.
 */
public class DASQS {
	/**
	 * The string fields start empty, so a new step's getters return null only after a setter has
	 * stored null.
	 */
	private String context = "";
	private String server = "";
	private String device = "";
	private String property = "";
	private String serverArchiveName = "";
	private String propertyArchiveName = "";
	private int dataFormat;
	/**
	 * dataSize defaults to 1, while dataFormat keeps Java's int default of 0.
	 */
	private int dataSize = 1;
	private String dataTag = "";
	/**
	 * The input format has its own default of 255, kept apart from dataFormat, so input and output
	 * formats can differ.
	 */
	private int inputDataFormat = 255;
	private String inputDataTag = "";
	private String inputFileName = "";
	private int mode = 1;
	/**
	 * monitorRate and timeout both default to 1000; monitorTime and wait default to 0.
	 */
	private int monitorRate = 1000;
	private int monitorTime;
	private int wait;
	private int timeout = 1000;
	private int value;
	private float scale = 1;
	private float shift;
	/**
	 * access defaults to 1; getAccessString casts it to short before TAccess.toString, so only the
	 * low 16 bits show in the text form.
	 */
	private int access = 1;

	/** @return the access bits as text ("READ", "WRITE|CONNECT", ...) */
	public static String getAccessString(int access) { return de.pellerio.tine.definitions.TAccess.toString((short) access); }

	public String getContext() { return context; }
	/**
	 * The setters store any value as given, including null, negative or zero, with no range check.
	 */
	public void setContext(String context) { this.context = context; }
	public String getServer() { return server; }
	public void setServer(String server) { this.server = server; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public String getProperty() { return property; }
	public void setProperty(String property) { this.property = property; }
	public String getServerArchiveName() { return serverArchiveName; }
	public void setServerArchiveName(String name) { serverArchiveName = name; }
	public String getPropertyArchiveName() { return propertyArchiveName; }
	public void setPropertyArchiveName(String name) { propertyArchiveName = name; }
	public int getDataFormat() { return dataFormat; }
	public void setDataFormat(int format) { dataFormat = format; }
	public int getDataSize() { return dataSize; }
	public void setDataSize(int size) { dataSize = size; }
	public String getDataTag() { return dataTag; }
	public void setDataTag(String tag) { dataTag = tag; }
	public int getInputDataFormat() { return inputDataFormat; }
	public void setInputDataFormat(int format) { inputDataFormat = format; }
	public String getInputDataTag() { return inputDataTag; }
	public void setInputDataTag(String tag) { inputDataTag = tag; }
	public String getInputFileName() { return inputFileName; }
	public void setInputFileName(String name) { inputFileName = name; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public int getMonitorRate() { return monitorRate; }
	public void setMonitorRate(int rate) { monitorRate = rate; }
	public int getMonitorTime() { return monitorTime; }
	public void setMonitorTime(int time) { monitorTime = time; }
	public int getWait() { return wait; }
	public void setWait(int wait) { this.wait = wait; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }
	public float getScale() { return scale; }
	public void setScale(float scale) { this.scale = scale; }
	public float getShift() { return shift; }
	public void setShift(float shift) { this.shift = shift; }
	/**
	 * Returns the raw bits; getAccessString gives their text form.
	 */
	public int getAccess() { return access; }
	public void setAccess(int access) { this.access = access; }
}
