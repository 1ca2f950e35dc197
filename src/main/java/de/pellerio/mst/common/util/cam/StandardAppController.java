/*
 * Controls one application over JMX. The constructor starts a daemon thread that connects to the
 * application's RMI connector, builds one proxy per frame-controller MBean and subscribes to the
 * manager MBean's notifications. Each notification feeds the heart beat consumer, and any message
 * other than "heartbeat" makes it re-query the frame MBeans. When the consumer's action fires
 * before cleanup, the connection manager disconnects the application. Proxy events are passed on
 * to the listeners registered here.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Controls an application that registered over JMX (its CAMframeControl). It connects back to the
 * application's connector at rmi://host:port/jmxrmi, makes a CAMframeControlProxy for every
 * camAgent:type=FrameController* MBean and watches the heart beat of the application's
 * CAMframeControlManager: when it stays silent, the application is disconnected.
 */
public class StandardAppController implements AppController {

	private static final String FRAME_CONTROLLERS = "camAgent:type=FrameController*";
	private static final String FRAME_CONTROL_MANAGER = "camAgent:type=CAMframeControlManager";

	private final String applicationId;
	private final String host;
	private final int port;
	private final ConnectionManager connectionManager;

	/**
	 * Copy-on-write, so getFramesGeometry, kill and the listeners can iterate while refreshProxies
	 * adds or removes proxies on the notification thread.
	 */
	private final List<CAMframeControlProxy> proxies = new CopyOnWriteArrayList<CAMframeControlProxy>();
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
	private final HeartBeatConsumer heartBeat = new HeartBeatConsumer();

	private final Thread connectThread;
	private volatile JMXConnector connector;
	/**
	 * Volatile because cleanup sets it on another thread than the connect thread and the heart
	 * beat listener that read it.
	 */
	private volatile boolean cleanedUp;

	public StandardAppController(String applicationId, String daemon, int port, ConnectionManager connectionManager) {
		this.applicationId = applicationId;
		this.host = daemon;
		this.port = port;
		this.connectionManager = connectionManager;
		heartBeat.addActionListener(e -> {
			// After cleanup a silent heart beat is expected, so no disconnect is requested.
			if (!cleanedUp) {
				System.out.println("-WARNING: no heart beat from " + this + ", disconnecting.");
				connectionManager.disconnect(applicationId, host, port);
			}
		});
		// The application waits for the answer of its getPort call, so the connection back to it is
		// made on another thread.
		connectThread = new Thread(this::connect, "CAM controller " + applicationId);
		connectThread.setDaemon(true);
		connectThread.start();
	}

	private void connect() {
		String h = (host == null || host.isEmpty()) ? "localhost" : host;
		try {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + h + ":" + port + "/jmxrmi");
			connector = JMXConnectorFactory.connect(url, null);
			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			refreshProxies(mbsc);
			mbsc.addNotificationListener(new ObjectName(FRAME_CONTROL_MANAGER), new NotificationListener() {
				@Override
				public void handleNotification(Notification n, Object handback) {
					// Every notification counts as a sign of life, frame changes included.
					heartBeat.signal();
					if (!"heartbeat".equals(n.getMessage())) {
						// The number of frames changed.
						refreshProxies(mbsc);
					}
				}
			}, null, null);
			heartBeat.signal();
			// cleanup may have run while the connect call was still blocked, when there was no
			// connector to close yet; closing it here keeps it from staying open.
			if (cleanedUp) {
				cleanup();
			}
		} catch (Exception e) {
			System.out.println("--ERROR: cannot connect to " + this + ": " + e);
		}
	}

	/**
	 * Synchronized because it runs both on the connect thread and on the JMX notification thread.
	 */
	private synchronized void refreshProxies(MBeanServerConnection mbsc) {
		try {
			Set<String> current = new HashSet<String>();
			for (ObjectName on : mbsc.queryNames(new ObjectName(FRAME_CONTROLLERS), null)) {
				String name = on.getCanonicalName();
				current.add(name);
				boolean known = false;
				for (CAMframeControlProxy p : proxies) {
					// Once any proxy matches the name, known stays true.
					known |= p.getProxyName().equals(name);
				}
				if (!known) {
					CAMframeControlProxy p = new CAMframeControlProxy(mbsc, name, this);
					p.addListener(this::fire);
					proxies.add(p);
				}
			}
			// This pass drops the proxies whose MBean is gone; canonical names make the comparison
			// independent of key order. Removing inside the loop is allowed because the iteration
			// works on a snapshot.
			for (CAMframeControlProxy p : proxies) {
				if (!current.contains(p.getProxyName())) {
					proxies.remove(p);
				}
			}
		} catch (IOException | javax.management.MalformedObjectNameException e) {
			System.out.println("--ERROR: cannot query the frames of " + this + ": " + e);
		}
	}

	private void fire(ActionEvent e) {
		for (ActionListener l : listeners) {
			l.actionPerformed(e);
		}
	}

	public List<CAMframeControlProxy> getProxies() {
		return proxies;
	}

	@Override
	public void addListener(ActionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void cleanup() {
		cleanedUp = true;
		heartBeat.stop();
		// The connector is read once and set to null, so a second call finds null and closes
		// nothing.
		JMXConnector c = connector;
		connector = null;
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// the application is gone already
			}
		}
	}

	@Override
	public FrameGeometry[] getFramesGeometry() {
		FrameGeometry[] fg = new FrameGeometry[proxies.size()];
		for (int i = 0; i < fg.length; i++) {
			fg[i] = proxies.get(i).getGeometry();
		}
		return fg;
	}

	@Override
	public void setFrameGeometry(CAMframeControlProxy proxy, FrameGeometry fg) {
		CAMframeControlProxy p = proxy;
		// A null proxy targets the first frame; with no frames the call does nothing.
		if (p == null) {
			if (proxies.isEmpty()) {
				return;
			}
			p = proxies.get(0);
		}
		p.setBounds(fg.x, fg.y, fg.width, fg.height);
		p.setState(fg.getState());
	}

	/**
	 * A geometry goes to the frame of the same id; geometries without such a frame go to the frames
	 * in order.
	 */
	@Override
	public void setFramesGeometry(FrameGeometry[] fg) {
		for (int i = 0; i < fg.length; i++) {
			CAMframeControlProxy target = null;
			for (CAMframeControlProxy p : proxies) {
				// When two proxies share a frame id, the later one in the list wins.
				if (p.getFrameId() != null && p.getFrameId().equals(fg[i].getFrameId())) {
					target = p;
				}
			}
			// Example: proxies A (id "a") and B (id "b"), geometries with ids "b" and "x": the
			// first goes to B by id, the second matches nothing and goes to index 1, which is B
			// again.
			if (target == null && i < proxies.size()) {
				target = proxies.get(i);
			}
			if (target != null) {
				setFrameGeometry(target, fg[i]);
			}
		}
	}

	/**
	 * Closes every frame of the application, once the connection to it is made (waiting at most 10
	 * seconds for it).
	 */
	@Override
	public boolean kill() {
		try {
			// Waits for connect so the proxies exist; after 10000 ms it goes on with whatever
			// proxies there are, and an interrupt is restored for the caller.
			connectThread.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean killed = false;
		for (CAMframeControlProxy p : proxies) {
			// With |= every proxy is asked to close; the result is true if any one of them
			// reported success.
			killed |= p.kill();
		}
		return killed;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return applicationId + "@" + host + ":" + port;
	}
}
