/*
 * Exercises the DOOCS client classes against a DoocsStandIn started once per class with the name
 * service on loopback. It covers the MyShortReadExample program, EqCall error codes and writes,
 * and the polling, file, ZeroMQ and MQTT monitor items. Monitored results reach a test through
 * into, which queues a copy of each callback result; the test then polls that queue with a
 * timeout. Writes such as GAIN and SVR.TINE_MCA change the server's values for the tests that run
 * after.
 */
package ttf.doocs.clnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.doocs.DoocsStandIn;

/**
 * The client jobs against the DOOCS-side stand-in: the short read example, the error answers of
 * calls, and the monitor server with its file, ZeroMQ and MQTT items.
 */
public class DoocsJobsTest {
	private static DoocsStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		System.setProperty("ENSHOST", "127.0.0.1");
		standIn = DoocsStandIn.start("stubs/doocs/servers.txt", 0, 0);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	/** a callback that hands each result (a copy) to a queue */
	private static EqCallback into(BlockingQueue<EqData> q) {
		// copy_from fills a new EqData, so the queued value is the test's own object and not the
		// one passed to the callback. offer drops the result if the queue is full.
		return (result, user) -> {
			EqData c = new EqData();
			c.copy_from(result);
			q.offer(c);
		};
	}

	@Test(timeout = 30000)
	public void shortReadExamplePrintsWhatTheStandInServes() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is redirected to a buffer to catch the example's prints, and the finally
		// restores it even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// The example class is found by name in the default package and its main is run
			// through reflection. The cast to Object stops the empty String[] from being spread as
			// the varargs array.
			Class.forName("MyShortReadExample").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.contains("type = 112 A_XYZS"));
		assertTrue(s, s.contains("2  BPM '7DBC2'  z=125.4"));
		assertTrue(s, s.contains("BPM name= 9DBC2"));
		assertTrue(s, s.contains("other NAME: type = 103 A_USTR"));
		assertTrue(s, s.contains("3  BPM '9DBC2'  x=0.")); // the X read of all BPMs
		assertTrue(s, s.contains("0  BPM '7DBC2'  x=0.")); // the single BPM
	}

	@Test(timeout = 30000)
	public void callsAnswerErrorsAndWritesStick() {
		EqCall call = new EqCall();
		EqData in = new EqData();
		EqData out = new EqData();
		// Each wrong part of the address gives its own code: an unknown property, an unknown
		// location, a server the name service lacks, or a protocol prefix the client doesn't take.
		assertEquals(EqErrors.ILL_PROPERTY, call.get(new EqAdr("TTF2.DIAG/BPM/7DBC2/NOPE"), in, out));
		assertEquals("illegal property", out.get_string());
		assertEquals(EqErrors.ILL_LOCATION, call.get(new EqAdr("TTF2.DIAG/BPM/NOWHERE/X"), in, out));
		assertEquals(EqErrors.ENS_NOT_FOUND, call.get(new EqAdr("TTF2.DIAG/NOSERVER/7DBC2/X"), in, out));
		assertEquals(EqErrors.ILL_PROTOCOL, call.get(new EqAdr("epics:some:pv"), in, out));

		EqData v = new EqData();
		v.set(1.0f);
		// X refuses writes. GAIN rejects the text "many" but accepts "12", which it stores and
		// returns as an int.
		assertEquals(EqErrors.READ_ONLY, call.set(new EqAdr("TTF2.DIAG/BPM/7DBC2/X"), v).error());
		v.set("many");
		assertEquals(EqErrors.ILL_TYPE, call.set(new EqAdr("TTF2.DIAG/BPM/7DBC2/GAIN"), v).error());
		v.set("12");
		assertEquals(0, call.set(new EqAdr("TTF2.DIAG/BPM/7DBC2/GAIN"), v).error());
		EqData r = call.get(new EqAdr("TTF2.DIAG/BPM/7DBC2/GAIN"), new EqData());
		assertEquals(eq_rpc.DATA_INT, r.type());
		assertEquals(12, r.get_int());

		// A wildcard location lists the names, with the server entry first and 9DBC2 last.
		EqData names = call.names(new EqAdr("TTF2.DIAG/BPM/*"));
		assertEquals("BPM._SVR", names.get_string(0));
		assertEquals("9DBC2", names.get_string(names.array_length() - 1));
	}

	@Test(timeout = 30000)
	public void monitorServerPollsAValue() throws Exception {
		BlockingQueue<EqData> q = new ArrayBlockingQueue<EqData>(100);
		MonitorItem mi = new MonitorItem();
		mi.adr = new EqAdr("TTF2.MAGNETS/QUAD.DB/Q1UBC2/CURRENT");
		mi.rate = 0.1f;
		mi.callBackFct = into(q);
		MonitorServer.find("TTF2.MAGNETS/QUAD.DB").add(mi);
		try {
			for (int i = 0; i < 2; i++) {
				// Two polled values must arrive, each within 10 s; a null from a timed-out poll
				// makes the next line throw.
				EqData d = q.poll(10, TimeUnit.SECONDS);
				assertEquals(0, d.error());
				assertEquals(12.5f, d.get_float(), 0.011f);
			}
		} finally {
			// Cancelling in finally stops the item even when an assert fails, so it doesn't keep
			// delivering into later tests.
			mi.cancel();
		}
	}

	@Test(timeout = 30000)
	public void fileItemDeliversTheFile() throws Exception {
		File f = File.createTempFile("doocs", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "first line\nsecond".getBytes());
		BlockingQueue<EqData> q = new ArrayBlockingQueue<EqData>(100);
		FileMonitorItem mi = new FileMonitorItem();
		mi.callBackFct = into(q);
		mi.setMonitor("file:" + f.getPath(), 100);
		try {
			EqData d = q.poll(10, TimeUnit.SECONDS);
			assertEquals(eq_rpc.DATA_TEXT, d.type());
			assertTrue(d.get_string().startsWith("first line"));
			// The delivered time is the file's modification time in whole seconds.
			assertEquals((int) (f.lastModified() / 1000), d.get_time());
			mi.cancel(); // stopped and at once started again
			Files.write(f.toPath(), "again".getBytes());
			// The modification time is moved 2 s ahead, so the restarted item sees a changed file
			// even if the rewrite falls in the same second as the first write.
			f.setLastModified(f.lastModified() + 2000);
			mi.setMonitor("file:" + f.getPath(), 100);
			assertTrue(q.poll(5, TimeUnit.SECONDS).get_string().startsWith("again"));
		} finally {
			mi.destroy();
		}
	}

	@Test(timeout = 30000)
	public void zmqItemAsksThePortAndReads() throws Exception {
		BlockingQueue<EqData> q = new ArrayBlockingQueue<EqData>(10);
		// With the doocszmq: prefix and no host, the item has to ask the server for the ZeroMQ
		// port before it can read. The expected -0.10 is allowed 0.051 either way.
		ZmqMonitorItem mi = new ZmqMonitorItem(new EqAdr("doocszmq:TTF2.DIAG/BPM/9DBC2/Y"), new EqData(), new EqData(), null, 1,
				into(q), null);
		EqData d = q.poll(10, TimeUnit.SECONDS);
		mi.cancel();
		assertEquals(d.get_string(), 0, d.error());
		assertEquals(eq_rpc.DATA_FLOAT, d.type());
		assertEquals(-0.10f, d.get_float(), 0.051f);
	}

	@Test(timeout = 30000)
	public void zmqItemReadsALongText() throws Exception {
		String mca = "<LIST>\n<MCAP>\n<NAME>X</NAME><TYPE>FLOAT</TYPE>\n<NAME>Y</NAME><TYPE>FLOAT</TYPE>\n"
				+ "<NAME>GAIN</NAME><TYPE>INT</TYPE>\n<NAME>NAME</NAME><TYPE>STRING</TYPE>\n</MCAP>\n</LIST>";
		EqData v = new EqData();
		v.set_xml(mca);
		// The MCA text is first written to the server, then read back over ZeroMQ, and equality
		// shows the long text arrived whole.
		assertEquals(0, new EqCall().set(new EqAdr("TTF2.DIAG/BPM/BPM._SVR/SVR.TINE_MCA"), v).error());
		BlockingQueue<EqData> q = new ArrayBlockingQueue<EqData>(10);
		ZmqMonitorItem mi = new ZmqMonitorItem(new EqAdr("doocszmq:TTF2.DIAG/BPM/BPM._SVR/SVR.TINE_MCA"), new EqData(),
				new EqData(), null, 1, into(q), null);
		EqData d = q.poll(10, TimeUnit.SECONDS);
		mi.cancel();
		assertEquals(mca, d.get_string());
	}

	@Test
	public void zmqItemHandsOnAGroupedSpectrum() throws Exception {
		EqData out = new EqData();
		ZmqMonitorItem mi = new ZmqMonitorItem(new EqAdr("doocszmq://127.0.0.1:none/TTF2.DIAG/BPM/9DBC2/Y"), new EqData(),
				out, null, 0, null, null); // no port: nothing is asked, the messages are handed in
		// The three messages are handed in directly, in the order header, spectrum header, data.
		// The final 8 bytes of two floats give an output of length 2.
		byte[] header = new byte[40];
		header[4] = eq_rpc.DATA_GSPECTRUM;
		header[8] = 8;
		mi.messageArrived(header);
		byte[] spectrumHeader = new byte[50];
		spectrumHeader[48] = 8;
		mi.messageArrived(spectrumHeader);
		mi.messageArrived(new byte[] { 0, 0, (byte) 0x80, 0x3f, 0, 0, 0, 0x40 }); // 1.0f, 2.0f
		assertEquals(2, out.length());
		assertEquals(2f, out.get_float(1), 0f);
	}

	@Test(timeout = 30000)
	public void mqttItemGetsTheValues() throws Exception {
		BlockingQueue<EqData> q = new ArrayBlockingQueue<EqData>(10);
		// The address names the broker port of the DoocsStandIn and the NAME property of 1UBC2,
		// whose value is that location's name.
		MqttMonitorItem mi = new MqttMonitorItem(
				new EqAdr("mqtt://127.0.0.1:" + standIn.getMqttPort() + "/TTF2.DIAG/BPM/1UBC2/NAME"), new EqData(),
				new EqData(), null, 0, into(q), null);
		try {
			EqData d = q.poll(10, TimeUnit.SECONDS);
			assertEquals(eq_rpc.DATA_STRING, d.type());
			assertEquals("1UBC2", d.get_string());
		} finally {
			mi.cancel();
		}
	}
}
