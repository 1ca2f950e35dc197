package de.pellerio.mst.common.util.cam.tcpIpSupport;

import de.pellerio.mst.common.util.cam.ConnectionManager;
import de.pellerio.mst.common.util.cam.FrameGeometry;
import de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation.CAMframeControl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Socket server for applications that are managed without JMX. It listens on the loopback address,
 * port CAMMANAGER_PORT + 1 (50001 by default, or the system property cam.tcpip.port), one line
 * per message:
 * <pre>
 * client: CONNECT &lt;applicationId&gt; &lt;preferredPort&gt;     CAM: PORT &lt;port&gt;   (-1: refused)
 * client: GEOMETRY &lt;x&gt; &lt;y&gt; &lt;width&gt; &lt;height&gt; &lt;state&gt; &lt;frameId&gt;
 * client: DISCONNECT
 * CAM:    SETGEOMETRY &lt;x&gt; &lt;y&gt; &lt;width&gt; &lt;height&gt; &lt;state&gt; &lt;frameId&gt;
 * CAM:    CLOSE
 * </pre>
 * Closing the socket disconnects as well.
 */
public class TcpIpConnector {

	public static final int DEFAULT_PORT = CAMframeControl.CAM_MANAGER_PORT + 1;

	/** The connected clients by their port. */
	private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<Integer, Session>();

	/** Listeners added for a port before its client's session was registered; the session takes them. */
	private static final Map<Integer, List<ActionListener>> WAITING = new HashMap<Integer, List<ActionListener>>();

	private final ConnectionManager connectionManager;
	private ServerSocket serverSocket;

	public TcpIpConnector(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		int port = Integer.getInteger("cam.tcpip.port", DEFAULT_PORT);
		try {
			serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			Thread t = new Thread(this::acceptLoop, "CAM TcpIpConnector " + serverSocket.getLocalPort());
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			System.out.println("-WARNING: TcpIpConnector cannot listen on port " + port + ": " + e);
			serverSocket = null;
		}
	}

	/** @return the listening port, or -1 if the server is not running. */
	public int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	/**
	 * @return the session of the client holding this port, or null.
	 */
	public static Session findSession(int port) {
		return SESSIONS.get(port);
	}

	/**
	 * Adds the listener to the session of the client holding this port, or keeps it for the session
	 * registered with the port later.
	 */
	public static void addListener(int port, ActionListener l) {
		synchronized (WAITING) {
			Session s = SESSIONS.get(port);
			if (s != null) {
				s.addListener(l);
			} else {
				WAITING.computeIfAbsent(port, k -> new ArrayList<ActionListener>()).add(l);
			}
		}
	}

	public static void removeListener(int port, ActionListener l) {
		synchronized (WAITING) {
			Session s = SESSIONS.get(port);
			if (s != null) {
				s.removeListener(l);
			}
			List<ActionListener> w = WAITING.get(port);
			if (w != null && w.remove(l) && w.isEmpty()) {
				WAITING.remove(port);
			}
		}
	}

	public void close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		for (Session s : new ArrayList<Session>(SESSIONS.values())) {
			s.close();
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Session s = new Session(socket);
				Thread t = new Thread(s::run, "CAM TcpIp client " + socket.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.out.println("--ERROR: TcpIpConnector accept: " + e);
				}
			}
		}
	}

	/**
	 * One connected client.
	 */
	public class Session {
		private final Socket socket;
		private final PrintWriter out;
		private final Map<String, FrameGeometry> frames = new LinkedHashMap<String, FrameGeometry>();
		private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
		private String applicationId;
		private String host = "localhost";
		private int port = -1;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (!handle(line.trim())) {
						break;
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		/**
		 * @return false when the client is done.
		 */
		private boolean handle(String line) {
			String[] parts = line.split(" ", 7);
			String command = parts[0].toUpperCase();
			try {
				if (command.equals("CONNECT") && parts.length >= 3 && port < 0) {
					applicationId = parts[1];
					port = connectionManager.getPortForTcpIpConnection(applicationId, host, Integer.parseInt(parts[2]));
					out.println("PORT " + port);
					if (port < 0) {
						return false;
					}
					synchronized (WAITING) {
						SESSIONS.put(port, this);
						List<ActionListener> w = WAITING.remove(port);
						if (w != null) {
							listeners.addAll(w);
						}
					}
				} else if (command.equals("GEOMETRY") && parts.length == 7) {
					FrameGeometry fg = new FrameGeometry(parts[6]);
					fg.setBounds(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
							Integer.parseInt(parts[4]));
					fg.setState(Integer.parseInt(parts[5]));
					synchronized (frames) {
						frames.put(fg.getFrameId(), fg);
					}
					ActionEvent e = new ActionEvent(this, 0, "new frame geometry");
					for (ActionListener l : listeners) {
						l.actionPerformed(e);
					}
				} else if (command.equals("DISCONNECT")) {
					return false;
				} else {
					out.println("ERROR unknown or misplaced command: " + line);
				}
			} catch (NumberFormatException e) {
				out.println("ERROR bad number: " + line);
			}
			return true;
		}

		public FrameGeometry[] getFrames() {
			synchronized (frames) {
				return frames.values().toArray(new FrameGeometry[frames.size()]);
			}
		}

		public void setGeometry(FrameGeometry fg) {
			String id = fg.getFrameId();
			if (id == null || id.isEmpty()) {
				FrameGeometry[] known = getFrames();
				id = known.length > 0 ? known[0].getFrameId() : "";
			}
			out.println("SETGEOMETRY " + fg.x + " " + fg.y + " " + fg.width + " " + fg.height + " " + fg.getState() + " " + id);
		}

		public void sendClose() {
			out.println("CLOSE");
		}

		public void addListener(ActionListener l) {
			listeners.add(l);
		}

		public void removeListener(ActionListener l) {
			listeners.remove(l);
		}

		void close() {
			boolean wasConnected;
			synchronized (this) {
				wasConnected = port >= 0 && SESSIONS.remove(port, this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			if (wasConnected) {
				connectionManager.disconnectTcpIpClient(applicationId, host, port);
			}
		}
	}
}
