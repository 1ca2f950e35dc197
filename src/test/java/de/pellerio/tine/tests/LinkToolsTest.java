/*
 * Runs the link tools of this package through StandInForTests.run and checks their printed output
 * for fixed texts and patterns. Each run is bounded by a time limit in milliseconds that stays
 * below its test timeout. The GetFecInfo run gets 30 s of its 40 s timeout.
 */
package de.pellerio.tine.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The link tools of this package, each run from its main against the stand-in.
 */
public class LinkToolsTest
{
	@Test(timeout = 20000)
	public void fecPingReachesEveryServerOfTheContext() throws Exception
	{
		String out = StandInForTests.run(FECPingTest.class, 8000, "we're done");
		assertTrue(out, out.contains("all links are out there"));
		assertTrue(out, out.contains("we're done"));
	}

	@Test(timeout = 20000)
	public void fastLinkReadsCalendarAndCountsSineUpdates() throws Exception
	{
		String out = StandInForTests.run(FastLinkTest.class, 3500, null);
		// startsWith requires the calendar states to be the first thing printed.
		assertTrue(out, out.startsWith("beam no beam maintenance shutdown"));
		assertTrue(out, out.contains("state -> maintenance"));
		assertTrue(out, out.contains("returned: 5 things"));
		// Either phrase anywhere in the output fails the test.
		assertFalse(out, out.contains("problem!") || out.contains("how did this happen"));
	}

	@Test(timeout = 20000)
	public void doubleLinkPollsThreeDevices() throws Exception
	{
		String out = StandInForTests.run(DoubleTLinkTest.class, 2500, null);
		// Devices #0 to #2 must each report 256.0 through the parent link.
		for (int i = 0; i < 3; i++)
			assertTrue(out, out.contains("/TEST/LxSineServer/#" + i + "[Amplitude] => parent link: 0 -> 256.0"));
	}

	@Test(timeout = 20000)
	public void doubleStructLinksAreGrouped() throws Exception
	{
		String out = StandInForTests.run(DoubleStructTLinkTest.class, 8000, "(dependent link)");
		assertTrue(out, out.contains("grouped link return!"));
		assertTrue(out, out.contains("<0> (dependent link)"));
		// Only the presence of a calls count is checked, not its value.
		Matcher m = Pattern.compile("calls -> (\\d+)").matcher(out);
		assertTrue(out, m.find());
		assertTrue(out, out.contains("description -> sine generator"));
	}

	@Test(timeout = 20000)
	public void doubleMcaReadsAmplitude() throws Exception
	{
		String out = StandInForTests.run(DoubleMcaTLinkTest.class, 8000, null);
		// The amplitude may read 256.0 or 333.33, and the timestamp is matched as any run of
		// digits, dots and E.
		assertTrue(out, Pattern.compile("link : 0 <0> \\(parent link\\) data @ [0-9.E]+ : (256.0|333.33)").matcher(out).find());
	}

	@Test(timeout = 40000)
	public void fecInfoTourRunsToItsEnd() throws Exception
	{
		String out = StandInForTests.run(GetFecInfo.class, 30000, null);
		assertTrue(out, out.contains("Property: Spectrum, 0 overloads"));
		assertTrue(out, out.contains("result: success"));
		assertTrue(out, out.contains("4: [P1, P2, P3, PUMP4]"));
		assertTrue(out, out.contains("TTFBLM -> /TTF2/BLM.1"));
		assertTrue(out, out.contains("RfCavity : prefix ; postfix ; index 0"));
		assertTrue(out, out.contains("Trace.Info: 128 x 4 (what the trace shows)"));
		assertTrue(out, out.contains("eqpProperty -> SRVCLIENTS"));
		// An uncaught exception in the tool would otherwise show only as missing lines.
		assertFalse(out, out.contains("Exception in thread"));
	}
}
