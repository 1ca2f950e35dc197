package de.pellerio.tine.server.connections;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * One client connection of a server (stock property SRVCLIENTS): who is connected, from where,
 * and how many contracts it holds. The getters return the structure's field arrays.
 */
public class TClientStruct extends TTaggedStructure {

	private final char[] userName = new char[32];
	private final char[] IPaddress = new char[40];
	private final short[] IPfamily = new short[1];
	private final int[] IPport = new int[1];
	private final short[] protocol = new short[1];
	private final int[] ncontracts = new int[1];

	public TClientStruct() {
		super("TClientStruct");
		addField(userName, "userName");
		addField(IPaddress, "IPaddress");
		addField(IPfamily, "IPfamily");
		addField(IPport, "IPport");
		addField(protocol, "protocol");
		addField(ncontracts, "ncontracts");
		initDone();
	}

	public char[] getUserName() {
		return userName;
	}

	public char[] getIPaddress() {
		return IPaddress;
	}

	public short[] getIPfamily() {
		return IPfamily;
	}

	public int[] getIPport() {
		return IPport;
	}

	public short[] getProtocol() {
		return protocol;
	}

	public int[] getNcontracts() {
		return ncontracts;
	}
}
