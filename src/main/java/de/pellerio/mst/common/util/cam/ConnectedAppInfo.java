package de.pellerio.mst.common.util.cam;

/*
 * Data class as a container for applications which are already running and the manager is connecting to. 
 */
class ConnectedAppInfo {
	private final int		port;
	private final String	id;    			//	original application id 
    private final String	host;
    private final McsAppInfo	info;   //  may be null
	
	/**
	 * Leaves info null, so callers of getInfo must handle null.
	 */
	public ConnectedAppInfo( int port, String host, String id )
	{
		this( port, host, id, null );
	}

	public ConnectedAppInfo( int port, String host, String id, McsAppInfo info )
	{
		this.port = port;
		this.id = id;
		this.host = host;
		this.info = info;
	}

	public McsAppInfo getInfo() {
		return info;
	}

	public String getHost() {
		return host;
	}

	public String getId() {
		return id;
	}

	public int getPort() {
		return port;
	}
	
}
