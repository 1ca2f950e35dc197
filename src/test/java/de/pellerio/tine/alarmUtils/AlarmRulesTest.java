/*
 * Checks the alarm service through TAlarmSystem. Writing a watched value past its limit raises an
 * alarm, and writing it back ends that alarm. Queries filter by context, system and time span.
 * write() sets values with a synchronous TLink, and each test sleeps two seconds or more so the
 * watcher has judged the new value before the query. Wrong requests answer null or an error code,
 * and a null answer leaves its reason in ServiceRecords.lastStatus.
 */
package de.pellerio.tine.alarmUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.ServiceRecords;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.server.alarms.TAlarmStockAlarm;

import org.junit.Test;

/**
 * The rules of the alarm service: alarms from values beyond a watched limit, terminated when the
 * value is back, filtered by system and time, and the codes of wrong requests.
 */
public class AlarmRulesTest
{
	/**
	 * Writes one float and fails the test unless executeAndClose returns 0 within 2000 ms.
	 */
	private static void write(String dev, String prp, float v)
	{
		assertEquals(0, new TLink(dev, prp, null, new TDataType(new float[] { v }), TAccess.CA_WRITE).executeAndClose(2000));
	}

	@Test(timeout = 20000)
	public void aValueBeyondItsLimitRaisesAnAlarmUntilItIsBack() throws Exception
	{
		// Each test calls start() itself.
		StandInForTests.start();
		long t0 = System.currentTimeMillis();
		// DORISGLOBALS Current is watched in [70, 90]
		write("/DORIS/DORISGLOBALS/Globals", "Current", 140);
		// Waits 2.2 s so the alarm is raised before the query.
		Thread.sleep(2200);
		TAlarmMessage[] a = TAlarmSystem.getAlarms("DORIS", "Globals", t0, System.currentTimeMillis(), 0);
		assertEquals(1, a.length);
		assertEquals("value_too_high", a[0].getAlarmTag());
		assertTrue(a[0].isActive() && a[0].getStartTime() >= t0);
		// The same span with 5 instead of 0 as the last argument answers no alarms.
		assertEquals(0, TAlarmSystem.getAlarms("DORIS", "Globals", t0, System.currentTimeMillis(), 5).length);
		// A span from two hours to one hour before t0 (7200000 and 3600000 ms) answers nothing, so
		// the time filter applies.
		assertEquals(0, TAlarmSystem.getAlarms("DORIS", "Globals", t0 - 7200000, t0 - 3600000, 0).length);
		write("/DORIS/DORISGLOBALS/Globals", "Current", 80);
		Thread.sleep(2200);
		// The longer form, with false as its last argument, answers no alarms once the value is
		// back at 80.
		assertEquals(0, TAlarmSystem.getAlarms("DORIS", null, "Globals", t0, System.currentTimeMillis(), 0, false).length);
		// the short form answers the span's alarms, the ended ones too
		a = TAlarmSystem.getAlarms("DORIS", "Globals", t0, System.currentTimeMillis(), 0);
		// The last alarm in the short form's answer is the terminated one.
		assertTrue(a.length >= 1 && a[a.length - 1].isTerminated());
	}

	@Test(timeout = 20000)
	public void anAlarmLastsWhileItsPropertyIsBeyondItsLimitWhateverTheOtherPropertiesOfTheDevice() throws Exception
	{
		StandInForTests.start();
		long t0 = System.currentTimeMillis();
		// P1 Pressure above any limit; P of the same device stays within its own limits
		assertEquals(0, TAlarmSystem.addToWatchTable("LINAC2", "VAC.ION_PUMP", "Pressure", "P1", 1, 5, 10, 1e-12f, 0f));
		// 3.5 s lets the watch judge P1 several times while it stays beyond its limit.
		Thread.sleep(3500);
		// Counts only P1's messages: exactly one episode, not a new alarm each time.
		int episodes = 0;
		for (TAlarmMessage m : TAlarmSystem.getAlarms("LINAC2", "Vakuum", t0, System.currentTimeMillis(), 0))
			episodes += m.getDevice().equals("P1") ? 1 : 0;
		assertEquals(1, episodes);
		// disabled until it ends, it stays disabled while P is in range
		assertEquals(0, TAlarmSystem.disableCurrentAlarm("LINAC2", "VAC.ION_PUMP", "P1", TAlarmStockAlarm.VALUE_TOO_HIGH));
		Thread.sleep(2500);
		// After 2.5 s the disabled alarm is still reported active.
		assertTrue(TAlarmSystem.isDisabledAlarmActive("LINAC2", "VAC.ION_PUMP", "P1", TAlarmStockAlarm.VALUE_TOO_HIGH));
	}

	@Test(timeout = 10000)
	public void twoDevicesDisabledByTwoUsersKeepTheirOwnNotes() throws Exception
	{
		StandInForTests.start();
		// as the alarm viewer disables until the alarm ends, then annotates
		for (String[] d : new String[][] { { "ATT1", "ATT1 low, F", "opsF" }, { "ATT2", "ATT2 low, G", "opsG" } })
		{
			// Each device is disabled and annotated with its own note and user; the reads below
			// check that the second note did not overwrite the first.
			assertEquals(0, TAlarmSystem.disableCurrentAlarm("LINAC2", "RF.Attenuator.CDI", d[0], TAlarmStockAlarm.VALUE_TOO_LOW));
			assertEquals(0, TAlarmSystem.annotateDisablingAction("LINAC2", "RF.Attenuator.CDI", d[0], TAlarmStockAlarm.VALUE_TOO_LOW, d[1], d[2]));
		}
		assertEquals("ATT1 low, F", TAlarmSystem.getDisablingActionAnnotation("LINAC2", "RF.Attenuator.CDI", "ATT1", TAlarmStockAlarm.VALUE_TOO_LOW));
		assertEquals("ATT2 low, G", TAlarmSystem.getDisablingActionAnnotation("LINAC2", "RF.Attenuator.CDI", "ATT2", TAlarmStockAlarm.VALUE_TOO_LOW));
	}

	@Test(timeout = 10000)
	public void wrongRequestsGiveTheirCodes() throws Exception
	{
		StandInForTests.start();
		long now = System.currentTimeMillis();
		// An unknown system answers null with illegal_property.
		assertNull(TAlarmSystem.getAlarms("DORIS", "NoSuchSystem", now - 1000, now, 0));
		assertEquals(TErrorList.illegal_property, ServiceRecords.lastStatus);
		// A span whose start lies after its end answers null with out_of_range.
		assertNull(TAlarmSystem.getAlarms("DORIS", "ALL", now, now - 1000, 0));
		assertEquals(TErrorList.out_of_range, ServiceRecords.lastStatus);
		// With 0f, 100f as the last two values the call answers out_of_range; with 100f, 0f on an
		// unknown property it answers illegal_property.
		assertEquals(TErrorList.out_of_range, TAlarmSystem.addToWatchTable("TEST", "WinSineServer", "Noise", "#0", 1, 5, 4, 0f, 100f));
		assertEquals(TErrorList.illegal_property, TAlarmSystem.addToWatchTable("TEST", "WinSineServer", "NoSuchProperty", "#0", 1, 5, 4, 100f, 0f));
	}
}
