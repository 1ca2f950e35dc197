package de.pellerio.tine.addrUtils;

/**
 * A member of a server group: the server, the prefix and postfix its device names get in the
 * group, its index in the group and whether its devices are appended.
 */
public class GrpMbr {

	private String server = "";
	private String devPrefix = "";
	private String devPostfix = "";
	private int index;
	private int append;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getDevPrefix() {
		return devPrefix;
	}

	public void setDevPrefix(String devPrefix) {
		this.devPrefix = devPrefix;
	}

	public String getDevPostfix() {
		return devPostfix;
	}

	public void setDevPostfix(String devPostfix) {
		this.devPostfix = devPostfix;
	}

	public int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	public void setAppend(int append) {
		this.append = append;
	}

	public String toString() {
		return server + " [" + index + "] " + devPrefix + "*" + devPostfix + (append != 0 ? " (appended)" : "");
	}
}
