package de.pellerio.tine.startup;

/**
 * Settings of this process's library: where TINE_HOME is, the library version and the client
 * receive buffer size that links use for their sockets.
 */
public class TInitializer {

	private static final String VERSION = "1.0";

	private volatile int clnRcvBufferSize = 64 * 1024;

	TInitializer() {
	}

	/** The TINE_HOME folder: system property TINE_HOME, else environment TINE_HOME, else the working folder. */
	public String getTineHome() {
		String home = System.getProperty("TINE_HOME");
		if (home == null || home.isEmpty()) {
			home = System.getenv("TINE_HOME");
		}
		return home == null || home.isEmpty() ? "." : home;
	}

	public String getVersion() {
		return VERSION;
	}

	/** The build of the library: the implementation version of its jar, if it has one. */
	public String getBuildId() {
		String v = TInitializer.class.getPackage().getImplementationVersion();
		return v == null ? "dev" : v;
	}

	/** Sets the receive buffer (bytes) of the client sockets; to be called before links are created. */
	public void setClnRcvBufferSize(int size) {
		clnRcvBufferSize = size;
	}

	public int getClnRcvBufferSize() {
		return clnRcvBufferSize;
	}
}
