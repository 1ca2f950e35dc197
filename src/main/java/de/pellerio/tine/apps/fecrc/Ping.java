/*
 * Checks one FEC in up to three ways: a TINE link to the server's SRVSTARTTIME, a daemon ping
 * through the Controller, and an ICMP reachability test. Results are written into the TableData
 * and each stage is reported to the PingListener. startPing runs the three checks in order on the
 * calling thread; the daemon and ICMP checks finish before it returns, while the server result
 * arrives through callback. checkAndStop ends the ping once the server check is done and both
 * other checks have completed, sending pingCompleted and closing the link. abort ends it early and
 * suppresses the later listener events.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;

public class Ping implements TCallback {

	/**
	 * Chosen once per JVM from os.name. Windows and macOS send one echo with a one-second wait;
	 * other systems send one echo with no timeout option.
	 */
	private static String PING_COMMAND;

	private TableData data;
	private String server;
	private PingListener listener;
	/**
	 * Number of server results received. Reaching 5 counts the server check as finished even if
	 * the server never answered as active.
	 */
	private volatile short responseCount = 0;
	private volatile TLink tLink;
	private volatile boolean aborted = false;
	private volatile boolean active = false;
	private Controller controller;
	private String address;
	private String hostname;
	private volatile boolean icmpCompleted = false;
	private volatile boolean daemonCompleted = false;
	private final boolean pingOnlyServer;

	static {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			PING_COMMAND = "ping -n 1 -w 1000 ";
		} else if (os.contains("mac")) {
			PING_COMMAND = "ping -c 1 -W 1 ";
		} else {
			PING_COMMAND = "ping -c 1 ";
		}
	}

	public Ping(TableData data, String server, PingListener listener, Controller controller, String address,
			String hostname) {
		// Starts immediately and runs all three checks.
		this(data, server, listener, controller, address, hostname, true, false);
	}

	public Ping(TableData data, String server, PingListener listener, Controller controller, String address,
			String hostname, boolean start, boolean pingOnlyServer) {
		this.data = data;
		// A null server falls back to the entry's DS name.
		this.server = (server != null) ? server : data.getDSName();
		this.listener = listener;
		this.controller = controller;
		this.address = address;
		this.hostname = hostname;
		this.pingOnlyServer = pingOnlyServer;

		if (start) {
			startPing();
			if (pingOnlyServer) {
				data.setDaemonError("No ping executed");
			}
		} else {
			data.setDaemonError("No ping executed");
			data.setDaemonActive(false);
			data.setICMPActive(false);
			data.setActive(false);
			abort();
		}
	}

	private synchronized void startPing() {
		if (listener != null) {
			listener.pingStarted(new PingEvent(this, this, server, data, System.currentTimeMillis()));
		}

		// Results from an earlier ping are cleared before the new checks run.
		data.setDaemonActive(false);
		data.setICMPActive(false);

		data.setServerPinging(true);
		if (!pingOnlyServer) {
			data.setICMPPinging(true);
			data.setDaemonPinging(true);
		}

		pingServer();
		if (!pingOnlyServer) {
			pingDaemon();
			pingICMP();

		} else {
			// In server-only mode the other two checks are marked done at once and their
			// completion events are still sent, so the listener always sees all three stages.
			icmpCompleted = true;
			daemonCompleted = true;
			if (!aborted) {
				listener.daemonCompleted(getPingEvent());
				listener.icmpCompleted(getPingEvent());
			}
		}
		// Needed when the server check already finished before the daemon and ICMP checks, for
		// example after a failed attach. The checkAndStop inside setActive ran too early to stop
		// the ping in that case.
		checkAndStop();
	}

	private void pingServer() {
		int handle = -1;
		try {
			TDataType dataOut = new TDataType(32, (short) 4);
			tLink = new TLink("/" + data.getContext() + "/" + server + "/#0", "SRVSTARTTIME", dataOut, new TDataType(),
					(short) 1);
			// A thrown RuntimeException leaves handle at -1, so it is handled the same way as a
			// negative handle.
			handle = tLink.attach((short) 3, this, 500);
		} catch (RuntimeException ex) {

		}
		// Setting the count to 5 makes setActive raise it to 6, which completes the server check
		// as inactive at once.
		if (handle < 0) {
			responseCount = 5;
			setActive(false);
		}

	}

	private void pingDaemon() {
		if (controller != null) {
			try {
				Controller.Message m = controller.ping(data.getQuery().getOs(), data.getContext(), server, address,
						hostname);
				if (m != null) {					
					data.setDaemonActive(m.isSuccessful);
					data.setDaemonError(m.daemonError);
					data.setDaemonDescription(m.daemonDescription);
				} else {
					data.setDaemonActive(false);
				}
			} catch (Exception ex) {
				data.setDaemonActive(false);
			}
		}
		// The pinging flag is cleared even after an abort, but the completion event is sent only
		// when the ping was not aborted.
		data.setDaemonPinging(false);
		if (!aborted) {
			listener.daemonCompleted(getPingEvent());
		}
		daemonCompleted = true;
	}

	private void pingICMP() {
		if (controller != null) {
			try {
				// When isReachable fails, the system ping runs; an output line starting with
				// "Reply" or containing " bytes from " counts as reachable.
				boolean b = InetAddress.getByName(address).isReachable(1000); // using InetAddress to ping
				if (!b) { // using system ping command to ping
					// For example, "ping -c 1 " becomes {"ping", "-c", "1", address}; passing an
					// array avoids shell parsing of the address.
					String[] options = PING_COMMAND.trim().split(" ");
					String[] command = Arrays.copyOf(options, options.length + 1);
					command[options.length] = address;
					Process p = Runtime.getRuntime().exec(command);

					try (InputStream is = p.getInputStream()) {
						try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
							String line = null;
							while (null != (line = br.readLine())) {
								if (line.startsWith("Reply") || line.contains(" bytes from ")) {
									b = true;
									// The process is stopped as soon as a reply line is seen, so
									// the remaining output is not waited for.
									p.destroy();
									break;
								}
							}
						}
					}
				}
				data.setICMPActive(b);
			} catch (Exception ex) {
				data.setICMPActive(false);
			}
		}
		data.setICMPPinging(false);
		if (!aborted) {
			listener.icmpCompleted(getPingEvent());
		}
		icmpCompleted = true;
	}

	@Override
	public void callback(int linkIndex, int linkStatus) {
		// Link statuses 45, 86 and 98 count as not reachable; every other status counts as active.
		setActive(linkStatus != 45 && linkStatus != 86 && linkStatus != 98);

	}

	private void setActive(boolean active) {
		this.active = active;
		if (!aborted && data != null) {
			data.setActive(active);
		}
		responseCount++;
		// The server check completes on the first active answer or on the fifth result.
		if (!aborted && (active || responseCount >= 5)) {
			data.setServerPinging(false);
			listener.serverCompleted(getPingEvent());
		}
		checkAndStop();
	}

	private void checkAndStop() {
		// Parsed as aborted || ((active || responseCount >= 5) && icmpCompleted &&
		// daemonCompleted).
		if (aborted || (active || responseCount >= 5) && icmpCompleted && daemonCompleted) {
			stopPing();
		}
	}

	private synchronized void stopPing() {
		// The link is closed and set to null on the first call, so any later call does nothing and
		// pingCompleted is sent at most once.
		if (tLink != null) {
			data.setICMPPinging(false);
			data.setDaemonPinging(false);
			data.setServerPinging(false);

			if (!aborted) {
				listener.pingCompleted(getPingEvent());
			}

			tLink.close();
			tLink = null;
		}
	}

	private PingEvent getPingEvent() {
		return new PingEvent(this, this, server, data, System.currentTimeMillis());
	}

	public void abort() {
		// Has no effect once the server has answered as active or five results have arrived.
		// Inactive is written only for entries that are not yet initialized.
		if (!active && !aborted && responseCount < 5) {
			aborted = true;
			if (data != null && !data.isInitialized()) {
				data.setActive(false);
			}
			PingEvent e = new PingEvent(this, this, server, data, System.currentTimeMillis());
			// Because aborted is already set, stopPing sends no pingCompleted; the listener
			// receives pingAborted instead, carrying an event created before the stop.
			stopPing();
			listener.pingAborted(e);
		}
	}

	public boolean isAborted() {
		return aborted;
	}

	public boolean isActive() {
		return active;
	}

	public String getServer() {
		return server;
	}

}
