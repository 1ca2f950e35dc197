/*
 * Runs the TineAccess servlet inside an embedded Jetty server on loopback under /rest and drives
 * it with HTTP GETs, covering listings, reads, writes, trends, alarms, pings and errors against
 * the servers StandInForTests starts. Every request goes through get, which also asserts status
 * 200 and the CORS header. The Jetty server and the served values are shared by all tests, so
 * values written by one test (Frequency, Description, Voltage) remain for the others.
 */
package tine.rest.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pellerio.tine.client.StandInForTests;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TineAccess servlet in a Jetty container on loopback (context path /rest), against the
 * stand-in server of the test run.
 */
public class TineAccessTest {
	private static Server jetty;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		StandInForTests.start();
		// Port 0 lets Jetty pick a free port, and base is built from the port the connector
		// actually bound.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/rest");
		context.addServlet(TineAccess.class, "/*");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/rest";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(15000);
		// Any answer other than 200 fails the test, with the path as the message, so even error
		// answers must arrive as 200.
		assertEquals(path, 200, c.getResponseCode());
		assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Reads the whole body and decodes it as UTF-8.
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8.name());
		}
	}

	private static JsonElement json(String path) throws Exception {
		return JsonParser.parseString(get(path));
	}

	/**
	 * Returns whether any element has a "name" member equal to name. Each element must be a JSON
	 * object with that member, otherwise this throws.
	 */
	private static boolean hasName(JsonArray a, String name) {
		for (JsonElement e : a) {
			if (e.getAsJsonObject().get("name").getAsString().equals(name)) return true;
		}
		return false;
	}

	@Test(timeout = 30000)
	public void listsContextsServersDevicesAndProperties() throws Exception {
		assertTrue(hasName(json("/?content=json").getAsJsonArray(), "TEST"));
		JsonArray servers = json("/TEST?content=json").getAsJsonArray();
		assertTrue(hasName(servers, "SineServer"));
		assertEquals("SINEFEC", servers.get(0).getAsJsonObject().get("fec").getAsString());
		// Text content lists one device per line with CRLF line ends, so splitting gives the four
		// device names in order.
		assertArrayEquals(new String[] { "SineGen0", "SineGen1", "SineGen2", "SineGen3" }, get("/TEST/SineServer?content=text").split("\r\n"));
		String xml = get("/TEST/SineServer/SineGen0?content=xml");
		assertTrue(xml, xml.contains("<name>Amplitude</name>") && xml.contains("<name>Sine</name>"));
		// Without a content parameter, the answer is plain text that begins with the version line.
		assertTrue(get("/TEST/SineServer/SineGen0").startsWith("REST Version: "));
	}

	@Test(timeout = 30000)
	public void writesAndReadsAValue() throws Exception {
		JsonObject w = json("/TEST/SoSineServer/SineGen1/Frequency?input=7.25&access=write&content=json").getAsJsonObject();
		assertEquals("success", w.get("status").getAsString());
		JsonObject r = json("/TEST/SoSineServer/SineGen1/Frequency?content=json").getAsJsonObject();
		assertEquals(0, r.get("stsCode").getAsInt());
		assertEquals("7.25", r.get("data").getAsString());
		assertEquals("Hz", r.get("units").getAsString());
		assertEquals("number", r.get("data_type").getAsString());
		// The answer puts the values after " : ", separated by ", ", so five parts means size=5
		// was honoured.
		assertEquals(5, get("/TEST/SoSineServer/SineGen1/Sine?size=5").split(" : ")[1].split(", ").length);
		assertTrue(get("/TEST/SineServer/SineGen0/SineInfo?format=STRUCT.SineInfo").contains("amplitude -> "));
	}

	@Test(timeout = 30000)
	public void structureInputReachesTheServerAsAStructure() throws Exception {
		get("/TEST/SineServer/SineGen0/SineInfo?format=STRUCT.SineInfo&input=A");
		// The structure written just before is checked through the server's contract list, which
		// must show SineInfo with the access and input format values given.
		String contracts = get("/TEST/SineServer/SineGen0/SRVCONTRACTS?format=STRUCT.TContractStruct&size=40");
		assertTrue(contracts, contracts.contains("eqpProperty -> SineInfo\neqpAccess -> 1\neqpFormatIn -> 7\n"));
	}

	@Test(timeout = 30000)
	public void writesTextAsGivenWithAnEncodedAmpersand() throws Exception {
		get("/TEST/SineServer/SineGen3/Description?input=Main%20%26%20Spare&access=write");
		// %26 is an encoded '&', so the servlet must keep it inside the value and not split the
		// query there, while %20 becomes a space.
		assertEquals("Main & Spare", json("/TEST/SineServer/SineGen3/Description?content=json").getAsJsonObject().get("data").getAsString());
	}

	@Test(timeout = 30000)
	public void trendReturnsTheArchivedPointsOfTheWindow() throws Exception {
		// The current time in seconds, the same unit as the point times checked below.
		double now = System.currentTimeMillis() / 1000.0;
		JsonObject t = null;
		// Retries up to 25 times, 200 ms apart (about 5 s), until stsCode is 0, because the
		// history may hold no point yet just after start.
		for (int i = 0; i < 25 && (t == null || t.get("stsCode").getAsInt() != 0); i++) {
			if (t != null) Thread.sleep(200); // the stand-in's history records once a second from its start
			t = json("/LINAC2/Chop.CDI/Chopper/Voltage?trend=1%20hours&content=jsonobjects").getAsJsonObject();
		}
		assertEquals(0, t.get("stsCode").getAsInt());
		assertEquals("number+utc", t.get("data_type").getAsString());
		JsonArray points = t.get("data").getAsJsonArray();
		assertTrue(points.size() > 0);
		assertEquals(points.size(), t.get("numElements").getAsInt());
		for (JsonElement p : points) {
			double time = p.getAsJsonArray().get(1).getAsDouble();
			// Each point's time is its second element and must fall inside the one-hour window,
			// with up to 60 s ahead of now allowed.
			assertTrue(time > now - 3600 && time < now + 60);
		}
	}

	@Test(timeout = 30000)
	public void alarmsListTheAlarmOfAValueAboveItsLimit() throws Exception {
		// Writing 14 to Voltage is expected to raise the alarm. The alarm appears later, so the
		// loop polls up to 50 times, 200 ms apart, until the text shows up.
		assertEquals(0, json("/LINAC2/Chop.CDI/Chopper/Voltage?input=14&access=write&content=json").getAsJsonObject().get("stsCode").getAsInt());
		String data = "";
		for (int i = 0; i < 50 && !data.contains("value_too_high"); i++) {
			Thread.sleep(200);
			data = json("/LINAC2/Chop.CDI/Chopper/ALARMS?content=json").getAsJsonObject().get("data").getAsString();
		}
		assertTrue(data, data.contains("/LINAC2/Chop.CDI/Chopper : value_too_high"));
	}

	@Test(timeout = 30000)
	public void pingAllFindsEveryServerOfTheContextActive() throws Exception {
		JsonArray servers = json("/TEST?content=json").getAsJsonArray();
		// timeout=2000 bounds the ping, and there must be one answer per server of TEST, each with
		// value 1 in the object at its second element.
		JsonArray pings = json("/TEST/all/all/all?ping=all&timeout=2000&content=json").getAsJsonObject().get("data").getAsJsonArray();
		assertEquals(servers.size(), pings.size());
		for (JsonElement p : pings) {
			assertEquals(p.toString(), 1, p.getAsJsonArray().get(1).getAsJsonObject().get("value").getAsInt());
		}
	}

	@Test(timeout = 30000)
	public void wrongPropertyReturnsItsError() throws Exception {
		JsonObject r = json("/TEST/SineServer/SineGen0/NoSuchProperty?content=json").getAsJsonObject();
		// An unknown property answers with stsCode 54, a status text and an ERR data string inside
		// an HTTP 200 reply.
		assertEquals(54, r.get("stsCode").getAsInt());
		assertEquals("invalid property", r.get("status").getAsString());
		assertEquals("ERR: unavailable", r.get("data").getAsString());
	}
}
