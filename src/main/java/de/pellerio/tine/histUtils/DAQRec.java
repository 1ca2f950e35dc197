/*
 * Represents one data-acquisition record of a context's archiver, read and written as a
 * tab-separated row whose columns follow the field declaration order. TArchiver.setDAQRecords
 * merges records by record number, so two records with the same number collapse into the one given
 * last. TArchiver.getDAQRecInput uses the input file name and the input format to fetch the
 * record's input and type it.
 */
package de.pellerio.tine.histUtils;

/**
 * A data-acquisition record of the central archiver: the address it reads, the data's format and
 * length, the optional input, the key file that names its columns, and how often it is read.
 */
public class DAQRec
{
	/**
	 * The record number is the key TArchiver merges on, so changing it stores the record as an
	 * additional one instead of replacing the old one.
	 */
	private int recordNumber;
	/**
	 * These non-zero starts (1 here, 255, 1000 and 60 below) survive whenever a row omits or
	 * garbles the matching column, because fromRow skips columns it cannot parse.
	 */
	private int activeFlag = 1;
	private String context = "";
	private String server = "";
	private String device = "";
	private String property = "";
	private int format;
	private int length;
	private int inputFormat = 255;
	private int inputLength;
	private String inputFileName = "";
	private String keyFileName = "";
	private int filterOption;
	private int timer = 1000;
	private int heartbeat = 60;

	public int getRecordNumber() { return recordNumber; }
	public void setRecordNumber(int n) { recordNumber = n; }
	public int getActiveFlag() { return activeFlag; }
	public void setActiveFlag(int flag) { activeFlag = flag; }
	public String getContext() { return context; }
	public void setContext(String context) { this.context = context; }
	public String getServer() { return server; }
	public void setServer(String server) { this.server = server; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public String getProperty() { return property; }
	public void setProperty(String property) { this.property = property; }
	public int getFormat() { return format; }
	public void setFormat(int format) { this.format = format; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getInputFormat() { return inputFormat; }
	public void setInputFormat(int format) { inputFormat = format; }
	public int getInputLength() { return inputLength; }
	public void setInputLength(int length) { inputLength = length; }
	public String getInputFileName() { return inputFileName; }
	public void setInputFileName(String name) { inputFileName = name; }
	public String getKeyFileName() { return keyFileName; }
	public void setKeyFileName(String name) { keyFileName = name; }
	public int getFilterOption() { return filterOption; }
	public void setFilterOption(int option) { filterOption = option; }
	public int getTimer() { return timer; }
	public void setTimer(int timer) { this.timer = timer; }
	public int getHeartbeat() { return heartbeat; }
	public void setHeartbeat(int heartbeat) { this.heartbeat = heartbeat; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
