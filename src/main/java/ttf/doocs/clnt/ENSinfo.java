package ttf.doocs.clnt;

/**
 * What the ENS tells about a server: where it runs and under which RPC program number.
 * server_mask: 1 = the whole facility, 2 = facility/device, 4 = facility/device/location.
 */
public class ENSinfo {
	public int server_mask;
	public byte[] hostname = new byte[0];
	public int prog_number;
	public long nextRetry;
}
