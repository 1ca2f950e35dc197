package de.pellerio.mst.common.util.cam;

/**
 * The process and port of a launched application; the process is null when a daemon launched it,
 * the port -1 when it has none.
 */
public class RunningAppInfo {

	private final Process process;
	private final int port;

	public RunningAppInfo(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	public Process getProcess() {
		return process;
	}

	public int getPort() {
		return port;
	}
}
