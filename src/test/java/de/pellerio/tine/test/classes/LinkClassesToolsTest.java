/*
 * Runs the link tools of this package through StandInForTests.run, with a time limit in
 * milliseconds, and checks their printed output. Some tests then read or write a property directly
 * with a TLink to check the effect the tool left behind. TLink.executeAndClose returns 0 on
 * success or a TErrorList code.
 */
package de.pellerio.tine.test.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The link tools of this package, each run from its main against the stand-in.
 */
public class LinkClassesToolsTest
{
	@Test(timeout = 20000)
	public void closeLinkWritesNoise() throws Exception
	{
		// The tool's output is not checked, only its effect: afterwards Noise of SineGen0 on
		// LxSineGen must read 95.
		StandInForTests.run(CloseTLinkTest.class, 8000, null);
		float[] noise = new float[1];
		assertEquals(0, new TLink("/TEST/LxSineGen/SineGen0", "Noise", new TDataType(noise), null, TAccess.CA_READ).executeAndClose(1000));
		assertEquals(95f, noise[0], 0f);
	}

	@Test(timeout = 20000)
	public void cycleCounterRisesByOne() throws Exception
	{
		// The first two "cycle N " matches must be consecutive numbers, for example cycle 41 then
		// cycle 42, so the 3.8 s run must print at least two.
		Matcher m = Pattern.compile("cycle (\\d+) ").matcher(StandInForTests.run(CycleTLinkTest.class, 3800, null));
		assertTrue(m.find());
		int first = Integer.parseInt(m.group(1));
		assertTrue(m.find());
		assertEquals(first + 1, Integer.parseInt(m.group(1)));
	}

	@Test(timeout = 20000)
	public void doubleLinkExecutesAndCallsBack() throws Exception
	{
		String out = StandInForTests.run(DoubleTLinkTest.class, 8000, "<0> data @");
		assertTrue(out, out.contains("attach link : "));
		assertTrue(out, out.contains("execute status success cc 0"));
	}

	@Test(timeout = 20000)
	public void accessLockKeepsOtherUsersFromWriting() throws Exception
	{
		String out = StandInForTests.run(AccessLockLinkTest.class, 8000, "access lock");
		assertTrue(out, out.contains("access lock LOCK_PERSISTENT on /TEST/LxSineServer : success"));
		// The user name is changed on the shared TLinkFactory instance and put back in finally, so
		// later links in the run use the original name.
		TLinkFactory tf = TLinkFactory.getInstance();
		String user = tf.getUserName();
		tf.setUserName("intruder");
		try
		{
			// The tool has locked the server, so a write made under another user name must be
			// refused with access_denied.
			TLink w = new TLink("/TEST/LxSineServer/SineGen5", "Amplitude", null, new TDataType(new float[] { 1 }), TAccess.CA_WRITE);
			assertEquals(TErrorList.access_denied, w.executeAndClose(1000));
		}
		finally
		{
			tf.setUserName(user);
		}
	}

	@Test(timeout = 20000)
	public void bitfieldFieldsAreRead() throws Exception
	{
		String out = StandInForTests.run(BitfieldTLinkTest.class, 8000, "mode : ");
		// Each flag may print 0 or 1 and mode 0 to 3, so the pattern accepts any state of the
		// device.
		assertTrue(out, Pattern.compile("bitfield : running=[01], locked=[01], noisy=[01], clipped=[01], mode=[0-3]").matcher(out).find());
		assertTrue(out, Pattern.compile("running : [01]").matcher(out).find());
	}

	@Test(timeout = 30000)
	public void linkTestWritesAmplitudeAsynchronously() throws Exception
	{
		String out = StandInForTests.run(TLinkTest.class, 20000, "3rd mode set call");
		// \d+ accepts any returned number, but the status must be 0.
		assertTrue(out, Pattern.compile("returned : \\d+ status 0").matcher(out).find());
		assertTrue(out, out.contains("TLinkTestCallback: link : 1 0"));
		assertTrue(out, out.contains("amplitude readback now at : 350"));
	}

	@Test(timeout = 20000)
	public void fecInfoQueriesNameServerAndStockProperties() throws Exception
	{
		String out = StandInForTests.run(GetFecInfo.class, 15000, null);
		assertTrue(out, out.contains("eqm name : JSINEQM"));
		assertTrue(out, out.contains("Mag.Group"));
		assertTrue(out, out.contains("size 141 fmt 5"));
		assertTrue(out, out.contains("Front End : HECASSRV"));
		assertTrue(out, out.contains("eqpProperty -> SRVCLIENTS"));
		// A first digit of 1 to 9 requires a nonzero packet count.
		assertTrue(out, Pattern.compile("nrTCPPacketsReceived -> [1-9]").matcher(out).find());
		assertTrue(out, out.contains("calls per minute : "));
		assertTrue(out, out.contains("name server started on port"));
	}

	@Test(timeout = 20000)
	public void centralLogFindsWatchdogAndEventStoreEntries() throws Exception
	{
		String out = StandInForTests.run(CLogTest.class, 15000, null);
		assertTrue(out, out.contains("The retrieved logger is: 'EVENTSTORE'."));
		assertTrue(out, !out.contains("oops!"));
	}
}
