package de.pellerio.tine.server;

/**
 * The answer of the stock property SRVSTATS: a server's statistics as integers.
 */
public class TStatsStruct
{
	private static final String[] names = { "up time (s)", "calls", "errors", "clients", "contracts", "devices", "properties",
			"calls per minute" };

	public final int[] payload = new int[names.length];

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) sb.append(names[i]).append(" : ").append(payload[i]).append('\n');
		return sb.toString();
	}
}
