/*
 * Runs the service tools of this package through StandInForTests.run and checks their printed
 * output. The alarm test first prepares the server state the tool reports, writing a chopper
 * voltage and adding an alarm definition, then waits 2.5 s before running the tool. Time limits
 * are in milliseconds and each stays below its test timeout.
 */
package de.pellerio.tine.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;

import org.junit.Test;

/**
 * The service tools of this package (history, operation history, alarms, frame events), each run
 * from its main against the stand-in.
 */
public class ServiceToolsTest
{
	@Test(timeout = 60000)
	public void historyInfoShowsRecordedTrendsCorrectionsAndConfigurations() throws Exception
	{
		String out = StandInForTests.run(GetHistoryInfo.class, 45000, null);
		// The pattern needs a nonzero point count, which "found 0 points" would not match,
		// followed on the next line by the first point.
		assertTrue(out, java.util.regex.Pattern.compile("found [1-9]\\d* points\n1st : ").matcher(out).find());
		assertTrue(out, out.contains("SineServer monitored by ARCHIVER : true"));
		assertTrue(out, out.contains("Correction set: 0\n[startTime: "));
		assertTrue(out, out.contains("now (len = 2): \nQE131\nQE132"));
		assertTrue(out, out.contains("L2ModAlarmsSev10: size 1, format int"));
		assertTrue(out, out.contains("got 2 records"));
		// a two-digit year is a year of this century
		assertTrue(out, out.contains("04.06.20 -> " + new java.text.SimpleDateFormat("dd.MM.yyyy").parse("04.06.2020").getTime() / 1000.0 + " seconds"));
		assertFalse(out, out.contains("Exception"));
	}

	@Test(timeout = 20000)
	public void opHistoryInfoReadsAndWritesStatesAndProcedures() throws Exception
	{
		String out = StandInForTests.run(GetOpHistoryInfo.class, 15000, null);
		assertTrue(out, out.contains("Procedures in TEST :\nP_Operation"));
		assertTrue(out, out.contains("States in Procedure P_Operation :\nrunning"));
		assertTrue(out, out.contains("Add 2 states to P_NotAround in TEST : success"));
	}

	@Test(timeout = 30000)
	public void alarmInfoMonitorsTheAlarmsOfTheStartUpSystem() throws Exception
	{
		// Started directly because the write and the alarm definition below must reach the server
		// before the tool runs.
		StandInForTests.start();
		// a chopper voltage above the watch table's limit raises an alarm in system Start-Up
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 14 }), TAccess.CA_WRITE).executeAndClose(2000));
		// the report lists the alarm definitions DORISGLOBALS has of its own
		assertEquals(0, de.pellerio.tine.alarmUtils.TAlarmSystem.setAlarmDefinition("DORIS", "DORISGLOBALS",
				new de.pellerio.tine.server.alarms.TAlarmDefinition("beam_lost", "no beam", "", 20, 12, 1, -1, (short) 5, 1, "current", "")));
		// A pause between raising the alarm and reading the report.
		Thread.sleep(2500);
		String out = StandInForTests.run(GetAlarmInfo.class, 9000, null);
		assertTrue(out, out.contains("20 beam_lost (severity 12, system 1): no beam"));
		// DORISGLOBALS' own definitions must not include a value_too_high at severity 8, while the
		// chopper's value_too_high must appear as Alarm #1.
		assertFalse(out, out.contains("value_too_high (severity 8"));
		assertTrue(out, out.contains("Start-Up"));
		assertTrue(out, out.contains("Alarm #1\n/LINAC2/Chop.CDI/Chopper : value_too_high"));
	}

	@Test(timeout = 30000)
	public void selfTestTourEndsAfterAlarmReportAndMetaProperties() throws Exception
	{
		String out = StandInForTests.run(GetAndDoSelfTest.class, 25000, null);
		assertTrue(out, out.contains("ABC.EGU : 1 USTRING elements"));
		assertTrue(out, out.contains("started, stopped, code, alarm text, system, device server, device, data, descriptor"));
		assertTrue(out, out.contains("modulator state"));
		assertFalse(out, out.contains("Exception"));
	}

	@Test(timeout = 20000)
	public void frameEventReadsTheFramesOfTheLastEvent() throws Exception
	{
		String out = StandInForTests.run(FrameEventTest.class, 15000, null);
		assertTrue(out, out.contains("event 0 : "));
		assertTrue(out, out.contains("frame 9 b1 = "));
		// The frame read must report exactly 150000 bytes.
		assertTrue(out, out.contains(": 150000 bytes returned"));
	}
}
