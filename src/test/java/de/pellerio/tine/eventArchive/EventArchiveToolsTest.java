/*
 * Runs eventTest and eventTestDoris through StandInForTests.run, each with a 15-second limit, and
 * checks their captured console output for fixed phrases.
 */
package de.pellerio.tine.eventArchive;

import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import org.junit.Test;

/**
 * The event-archive tools, each run from its main against the stand-in.
 */
public class EventArchiveToolsTest
{
	@Test(timeout = 20000)
	public void eventTestReadsTheInterlockSnapshotAndTriggers() throws Exception
	{
		String out = StandInForTests.run(eventTest.class, 15000, null);
		// The whole output is passed as the failure message, so a failing check prints everything
		// the tool wrote.
		assertTrue(out, out.contains(" : piarf : "));
		assertTrue(out, out.contains("HF132 name = ok i = 0"));
		assertTrue(out, out.contains("flt = 12.5 int = 1"));
		assertTrue(out, out.contains("trigger event : success"));
	}

	@Test(timeout = 20000)
	public void eventTestDorisReadsHeaderCommentAndTrace() throws Exception
	{
		String out = StandInForTests.run(eventTestDoris.class, 15000, null);
		assertTrue(out, out.contains("channel : CHANNEL2"));
		assertTrue(out, out.contains("array size : 512"));
		assertTrue(out, out.contains("comment :periodic event"));
		assertTrue(out, out.contains("short val = "));
	}
}
