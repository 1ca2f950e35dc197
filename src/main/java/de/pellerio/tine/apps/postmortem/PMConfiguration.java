package de.pellerio.tine.apps.postmortem;

/**
 * The <code>PMConfiguration</code> stores the configuration for a post mortem server. The configuration is
 * immutable.
 *
 */
public class PMConfiguration
{
	/** Post mortem server context. */
	private String context;

	/** Tine server where the post mortem server is running. */
	private String server;

	/** Tine server that has the device that holds the storage directory. */
	private String storageServer;

	/** Tine server that stores the post mortem events. */
	private String eventServer;

	/**
	 * Build the configuration for a post mortem server.
	 *
	 * @param context The context for a post mortem server.
	 * @param server The tine server that is running the post mortem server.
	 * @param storageServer The tine server that holds the device with the directory that has the post mortem files.
	 * @param eventServer The tine server that stores the post mortem events.
	 */
	public PMConfiguration( String context, String server, String storageServer, String eventServer )
	{
		// All four values are required to be non-null and non-empty, which lets equals compare
		// fields without null checks.
		if ( context == null || server == null || storageServer == null || eventServer == null ) {
			throw new IllegalArgumentException( "Null and empty values not allowed in configuration" );
		}

		if ( context.length() == 0 || server.length() == 0 || storageServer.length() == 0 || eventServer.length() == 0 ) {
			throw new IllegalArgumentException( "Null and empty values not allowed in configuration" );
		}

		this.context = context;
		this.server = server;
		this.storageServer = storageServer;
		this.eventServer = eventServer;
	}

	/**
	 * Get the context for the post mortem server.
	 *
	 * @return Context for the post mortem server.
	 */
	public String getContext()
	{
		return context;
	}

	/**
	 * Get the tine server that stores the post mortem events.
	 *
	 * @return Tine server that stores the post mortem events.
	 */
	public String getEventServer()
	{
		return eventServer;
	}

	/**
	 * Get the tine server that is running the post mortem server.
	 *
	 * @return Tine server that is running the post mortem server.
	 */
	public String getServer()
	{
		return server;
	}

	/**
	 * Get the tine server that holds the directory with the post mortem files.
	 *
	 * @return Tine server that holds the directory with the post mortem files.
	 */
	public String getStorageServer()
	{
		return storageServer;
	}

	@Override
	public String toString()
	{
		// One value per line, each followed by a newline, including the last.
		return context + "\n" + server + "\n" + storageServer + "\n" + eventServer + "\n";
	}

	@Override
	public boolean equals( Object obj )
	{
		// Also returns false for null, because instanceof is false for null.
		if ( !( obj instanceof PMConfiguration ) ) {
			return false;
		}

		PMConfiguration pmc = (PMConfiguration)obj;

		// Two configurations are equal only when all four fields match exactly, including case.
		if ( pmc.context.equals( context ) && pmc.eventServer.equals( eventServer ) && pmc.server.equals( server ) && pmc.storageServer
		.equals( storageServer ) ) {
			return true;
		}

		return false;
	}
}
