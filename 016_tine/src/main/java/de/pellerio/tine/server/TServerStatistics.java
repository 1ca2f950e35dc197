package de.pellerio.tine.server;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * The activity of a server as its stock property ACTIVITY delivers it (structure tag "AQS"):
 * start time and last call (epoch seconds), number of calls and errors, clients and contracts.
 * Making one registers the "AQS" layout.
 */
public class TServerStatistics extends TTaggedStructure
{
	public final int[] startTime = new int[1];
	public final int[] lastCall = new int[1];
	public final int[] numberCalls = new int[1];
	public final int[] numberErrors = new int[1];
	public final int[] numberClients = new int[1];
	public final int[] numberContracts = new int[1];

	/** @param server the server the statistics are for (may be null) */
	public TServerStatistics(String server)
	{
		super("AQS");
		addField(startTime, "startTime");
		addField(lastCall, "lastCall");
		addField(numberCalls, "numberCalls");
		addField(numberErrors, "numberErrors");
		addField(numberClients, "numberClients");
		addField(numberContracts, "numberContracts");
		initDone();
	}
}
