/*
 * Exercises CAM's rules without its windows. The port distributor is tested on reserving,
 * assigning, returning and clearing ports. ConnectionManager is checked to keep an already
 * connected local application when a second one is awaited. A connection listener added as a
 * TCP/IP client connects must still hear that client's messages. An AppGroup saved with
 * IndentFileWriter must read back with its types, daemon, escaped text and frame geometry intact.
 */
package de.pellerio.mst.common.util.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.common.util.cam.tcpIpSupport.TcpIpConnector;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The rules CAM's jobs rest on: port distribution, local applications awaited beside connected ones, and a
 * saved group read back as it was.
 */
public class CamRulesTest {

	@Test
	public void portsAreReservedAssignedAndFreedAgain() {
		// Three ports starting at 50002: 50002, 50003 and 50004.
		PortNumberDistributor pnd = new PortNumberDistributor(50002, 3);
		assertEquals(50002, pnd.reserve());
		// The application launched with the reserved port gets it when it connects.
		assertEquals(50002, pnd.assign(50002));
		// A port held by a connected application is not handed out twice.
		assertEquals(50003, pnd.assign(50002));
		assertEquals(50004, pnd.assign(-1));
		// All three ports are in use, so reserve returns -1.
		assertEquals(-1, pnd.reserve());
		pnd.unget(50003);
		assertEquals(50003, pnd.reserve());
		pnd.clear();
		// After clear all ports are free; 4711 lies outside the range, so the first port, 50002,
		// is assigned.
		assertEquals(50002, pnd.assign(4711));
	}

	@Test
	public void startingALocalApplicationLeavesTheConnectedOnesConnected() throws Exception {
		ConnectionManager cm = new ConnectionManager();
		CountDownLatch disconnected = new CountDownLatch(1);
		cm.addNotificationListener((n, handback) -> {
			if ("DISCONNECT".equals(n.getType())) {
				disconnected.countDown();
			}
		}, null, null);
		// The first local application was launched with its port and has connected over JMX.
		int first = cm.getPnd().reserve();
		// Connecting with its reserved port gives the first application that same port.
		assertEquals(first, cm.getPort("first", first));
		McsAppInfo second = new McsAppInfo("second.exe");
		second.setDaemon("localhost");
		cm.await(second, cm.getPnd().reserve());
		// No DISCONNECT within 2 s and still one connection: awaiting the second application did
		// not drop the first.
		assertFalse(disconnected.await(2, TimeUnit.SECONDS));
		assertEquals(1, cm.getConnectionsNumber());
	}

	@Test(timeout = 20000)
	public void aListenerAddedWhenATcpIpClientConnectsHearsItsFrames() throws Exception {
		// Port 0 lets the connector's server take any free port, read back via getPort. The
		// property is cleared right after construction so other code does not see it.
		System.setProperty("cam.tcpip.port", "0");
		ConnectionManager cm = new ConnectionManager();
		TcpIpConnector connector = new TcpIpConnector(cm);
		System.clearProperty("cam.tcpip.port");
		CountDownLatch heard = new CountDownLatch(1);
		// CAM makes the controller while the client connects, before the client's session is registered.
		cm.addMapplConnectionListener(new MapplConnectionListener() {
			public void connected(MapplConnectionEvent e) {
				new TcpIpController(e.getId(), e.getDaemon(), e.getPort(), cm).addListener(a -> heard.countDown());
			}

			public void disconnected(MapplConnectionEvent e) {
			}

			public void timeouted(MapplConnectionEvent e) {
			}
		});
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), connector.getPort());
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			out.println("CONNECT tool -1");
			// Waits for the reply to CONNECT before sending, so the GEOMETRY line follows an
			// accepted connection.
			new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			out.println("GEOMETRY 1 2 300 200 0 main");
			assertTrue(heard.await(5, TimeUnit.SECONDS));
		} finally {
			connector.close();
		}
	}

	@Test
	public void aSavedGroupIsReadBackWithTypesHostsAndFrames() throws Exception {
		Element app = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<application><title>Tool</title><path>tool.exe</path>"
						+ "<description>a &amp; b</description><launcher>run</launcher></application>").getBytes()))
				.getDocumentElement();
		// Quotes in the name must survive being written as XML and parsed again.
		AppGroup group = new AppGroup("Group \"1\"");
		McsAppInfo console = new McsConsoleAppInfo(app);
		console.setDaemon("HOST1");
		console.getStoredFramesConfiguration().add(frame("main", 1, 2, 300, 200, Frame.MAXIMIZED_BOTH));
		group.add(console);
		File jnlp = File.createTempFile("cam", ".jnlp");
		Files.write(jnlp.toPath(), "<jnlp><information><title>Viewer</title></information></jnlp>".getBytes());
		group.add(new McsAppInfo(jnlp));

		File saved = File.createTempFile("cam", ".ccg");
		try (IndentFileWriter w = new IndentFileWriter(saved)) {
			group.save(w);
		}
		byte[] bytes = Files.readAllBytes(saved.toPath());
		String xml = new String(bytes, StandardCharsets.UTF_8);
		// The saved group indents its application elements by two spaces and records the console
		// type as an attribute.
		assertTrue(xml, xml.contains("\n  <application type=\"McsConsoleAppInfo\">"));

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
		AppGroup read = new AppGroup(root);
		assertEquals("Group \"1\"", read.getName());
		assertEquals(2, read.size());
		McsAppInfo first = read.get(0);
		assertTrue(first instanceof McsConsoleAppInfo);
		assertEquals("HOST1", first.getDaemon());
		assertEquals("a & b", first.getDescription());
		assertTrue(first.isExeType());
		// A console application with daemon HOST1 is not local.
		assertFalse(first.isLocal());
		FrameGeometry fg = first.getStoredFramesConfiguration().get(0);
		assertEquals("main", fg.getFrameId());
		assertEquals(300, fg.width);
		assertEquals(Frame.MAXIMIZED_BOTH, fg.getState());
		McsAppInfo second = read.get(1);
		assertFalse(second instanceof McsConsoleAppInfo);
		assertEquals("Viewer", second.getTitle());
		assertTrue(second.isJnlpType());
		// The JNLP application takes its title from the JNLP file and is local, having no daemon
		// set.
		assertTrue(second.isLocal());
	}

	private static FrameGeometry frame(String id, int x, int y, int w, int h, int state) {
		FrameGeometry fg = new FrameGeometry(id);
		fg.setBounds(x, y, w, h);
		fg.setState(state);
		return fg;
	}
}
