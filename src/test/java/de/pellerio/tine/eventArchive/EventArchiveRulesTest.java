/*
 * Exercises TEventArchive in one test against the server started by StandInForTests. It sends a
 * trigger, finds the newest event in a window around the current time, and reads that event's
 * comment and data. It then checks the error results for an unknown trigger, an unknown event time
 * and an inverted time range. All times are whole seconds since the epoch.
 */
package de.pellerio.tine.eventArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import org.junit.Test;

/**
 * The rules of the event archive: a fired trigger makes a new event with the comment, events are
 * selected by time, and unknown triggers and events give their codes.
 */
public class EventArchiveRulesTest
{
	@Test(timeout = 10000)
	public void aTriggerMakesANewEventInTheTimeRange() throws Exception
	{
		StandInForTests.start();
		// The lookup window below, now - 10 to now + 100 seconds, takes in the trigger sent on the
		// next line.
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals(0, TEventArchive.sendTrigger("DORIS", "dotrcrf", "beam lost"));
		int[] e = TEventArchive.getArchivedDeviceEventList("DORIS", "DOTRCRF", now - 10, now + 100);
		// The last entry of the list is taken as the event the trigger just made.
		int last = e[e.length - 1];
		assertEquals("beam lost", TEventArchive.getArchiveComment("DORIS", "dotrcrf", last));
		// A window one to two hours in the past holds no event and gives null rather than an empty
		// array.
		assertNull(TEventArchive.getArchivedDeviceEventList("DORIS", "DOTRCRF", now - 7200, now - 3600));
		short[] v = new short[512];
		assertEquals(0, TEventArchive.getArchiveData("dotrcrf", "DORIS", "DORIS", "DOTRCRF", "SAMPLE", "CHANNEL3", 0, last, 0, 0, new TDataType(v)));
		// 12345 is used as an event time that has no event, and the call gives non_existent_elem.
		assertEquals(TErrorList.non_existent_elem,
				TEventArchive.getArchiveData("dotrcrf", "DORIS", "DORIS", "DOTRCRF", "SAMPLE", "CHANNEL3", 0, 12345, 0, 0, new TDataType(v)));
		assertEquals(TErrorList.illegal_property, TEventArchive.sendTrigger("DORIS", "nosuchtrigger", "x"));
		// Start after stop (now + 10 to now) is an inverted range and must give a negative count.
		assertTrue(TEventArchive.getNumberOfEvents("DORIS", "DOTRCRF", now + 10, now) < 0);
	}
}
