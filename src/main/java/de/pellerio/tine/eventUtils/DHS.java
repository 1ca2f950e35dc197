package de.pellerio.tine.eventUtils;

/**
 * The header of an archived event's data ("DHS"): the channel, the event code, the data's format,
 * length and array size, units, comment, and the trigger parameters (sampling rate, values before
 * the trigger, time offset, count and engineering-unit ranges) that scale a trace.
 */
public class DHS
{
	public String channelID = "";
	public int eventCode;
	public int datatype;
	public int datalength;
	public int arraysize;
	public String egu = "";
	public String comment = "";
	public float SamplingRate;
	public int numPreTriggerValues;
	public int TimeOffset;
	public int LowCount;
	public int HighCount;
	public double LowEGU;
	public double HighEGU;

	@Override
	public String toString()
	{
		return "channel : " + channelID + "\nevent code : " + eventCode + "\ndata type : " + de.pellerio.tine.definitions.TFormat.toString(datatype)
				+ "\ndata length : " + datalength + "\narray size : " + arraysize + "\nunits : " + egu + "\ncomment : " + comment
				+ "\nsampling rate : " + SamplingRate + "\npre-trigger values : " + numPreTriggerValues + "\ntime offset : " + TimeOffset
				+ "\ncounts : " + LowCount + " .. " + HighCount + "\nEGU : " + LowEGU + " .. " + HighEGU;
	}
}
