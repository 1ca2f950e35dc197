package de.pellerio.tine.server;

/**
 * The answer of the stock property ACTIVITY, in the "AQS" layout of TServerStatistics.
 */
public class TActivityStruct extends TServerStatistics
{
	public TActivityStruct()
	{
		super(null);
	}
}
