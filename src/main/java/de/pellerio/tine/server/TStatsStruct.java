/*
 * Pairs a fixed list of sixteen statistic labels with an int payload that the caller fills by
 * position, and prints one "label : value" line for each pair.
 */
package de.pellerio.tine.server;

/**
 * The answer of the stock property SRVSTATS: a server's statistics as integers.
 */
public class TStatsStruct
{
	private static final String[] names = { "ave busy time (%)", "cycle counts", "max cycle counts", "sgl link counts", "client misses",
			"client reconnects", "client retries", "contract misses", "contract delays", "burst limit reached count",
			"data timestamp offset (ms)", "up time (s)", "contracts", "devices", "properties", "calls per minute" };

	/**
	 * Sized from names, so payload index i always matches label i.
	 */
	public final int[] payload = new int[names.length];

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// For example, payload[11] = 3600 prints "up time (s) : 3600".
		for (int i = 0; i < names.length; i++) sb.append(names[i]).append(" : ").append(payload[i]).append('\n');
		return sb.toString();
	}
}
