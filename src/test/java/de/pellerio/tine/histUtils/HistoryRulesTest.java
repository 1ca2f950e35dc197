/*
 * Runs THistory and TArchiver calls against the server from StandInForTests, started once for the
 * class. The tests check argument order (property before device), error codes, time windows and
 * depth texts with units. Return conventions differ by overload. getArchivedData without a source
 * returns a point count or a negated error code. With a THistorySource it returns 0 or the plain
 * code. getArchivedSnapshot and setStateCorrection return 0 or the plain code.
 */
package de.pellerio.tine.histUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.HISTORY;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the history services: argument order, error codes, time ranges and units.
 */
public class HistoryRulesTest
{
	@BeforeClass
	public static void standIn() throws Exception
	{
		StandInForTests.start();
		// A fixed pause after start, before the queries that expect recorded points.
		Thread.sleep(1500);
	}

	@Test
	public void depthTextsAreReadInTheirUnits()
	{
		// The number is scaled by its unit. 1000 mseconds gives 1 s, 1000 min gives 60000 s, 1000
		// hours gives 3600000 s and 1 days gives 86400 s. An unknown unit such as skoobies leaves
		// the number as seconds, giving 1000.
		assertEquals(1, THistory.getDepthInSeconds("1000 mseconds"));
		assertEquals(60000, THistory.getDepthInSeconds("1000 min"));
		assertEquals(3600000, THistory.getDepthInSeconds("1000 hours"));
		assertEquals(86400, THistory.getDepthInSeconds("1 days"));
		assertEquals(1000, THistory.getDepthInSeconds("1000 skoobies"));
	}

	@Test(timeout = 10000)
	public void propertyComesBeforeDeviceAndUnknownNamesGiveTheirCodes()
	{
		// Times for getArchivedData are seconds with a fraction, held as doubles.
		double now = System.currentTimeMillis() / 1000.0;
		DBLDBL[] d = new DBLDBL[100];
		// The arguments are context, server, property, device, start, stop and buffer, and the
		// return is the number of points filled. d2val holds each point's time, and the next line
		// checks that d[0] to d[n - 1] lie inside the window.
		int n = THistory.getArchivedData("PETRA", "HISTORY", "Main.Soll", "QE131", now - 3600, now + 1, d);
		assertTrue("points: " + n, n > 0);
		assertTrue(d[n - 1].d2val <= now + 1 && d[0].d2val >= now - 3600);
		// Swapping property and device gives the negated illegal_property code, and an unknown
		// device gives the negated illegal_equipment_number code.
		assertEquals(-TErrorList.illegal_property, THistory.getArchivedData("PETRA", "HISTORY", "QE131", "Main.Soll", now - 3600, now, d));
		assertEquals(-TErrorList.illegal_equipment_number, THistory.getArchivedData("PETRA", "HISTORY", "Main.Soll", "QX999", now - 3600, now, d));
		THistorySource src = new THistorySource();
		// With a THistorySource and a point limit of 1000, the call returns 0 or the plain error
		// code instead of a count.
		assertEquals(TErrorList.illegal_property, THistory.getArchivedData("PETRA", "HISTORY", "No.Such.Keyword", "QE131", now - 3600, now, d, src, 1000));
		// a device server's local history
		assertTrue(THistory.getArchivedData("PETRA", "Cms.MagnetPs", "Current", "QE131", now - 3600, now + 1, d, src, 1000) == 0);
		assertTrue(src.getLocalHistory().isDefault() && src.getLocalHistory().getNumberOfPoints() == src.getNumberOfPointsReturned());
	}

	@Test(timeout = 10000)
	public void localHistoryAddedAtRunTimeKeepsAPointPerHeartbeat() throws Exception
	{
		// size, format, polling and archive rate (ms), depths, heartbeat (s), tolerances
		assertEquals(0, THistory.addToLocalHistory("TEST", "SoSineServer", "Noise", "SineGen1", 1, 5, 1000, 1000, 100, 100, 1, 0f, 0f));
		assertEquals(1, THistory.getLocalHistoryRecord("TEST", "SoSineServer", "Noise", "SineGen1").getHeartbeat());
		Thread.sleep(3500);
		HISTORY[] h = new HISTORY[10];
		// Each HISTORY record gets its own value buffer, and the records are then wrapped in one
		// TDataType for the .HIST read.
		for (int i = 0; i < h.length; i++) h[i] = new HISTORY(new TDataType(1, (short) 5));
		TDataType d = new TDataType(h);
		double now = System.currentTimeMillis() / 1000.0;
		// The input of Noise.HIST is a two-element array of start and stop seconds.
		// getCompletionLength then gives the number of records filled.
		assertEquals(0, new TLink("/TEST/SoSineServer/SineGen1", "Noise.HIST", d, new TDataType(new double[] { now - 60, now }), TAccess.CA_READ).executeAndClose(2000));
		assertTrue("points: " + d.getCompletionLength(), d.getCompletionLength() >= 2);
		assertEquals(5.0f, ((float[]) h[0].getDataObject().getDataObject())[0], 0);
		assertTrue(h[1].getDataObject().dTimestamp - h[0].getDataObject().dTimestamp >= 900);
		// Phase was never added to local history, so Phase.HIST is an illegal property.
		assertEquals(TErrorList.illegal_property,
				new TLink("/TEST/SoSineServer/SineGen1", "Phase.HIST", new TDataType(h), new TDataType(new double[] { now - 60, now }), TAccess.CA_READ).executeAndClose(2000));
	}

	@Test(timeout = 10000)
	public void snapshotTakesTheLastPointBeforeTheTime()
	{
		// t is both input and output: t[0] goes in as the requested time and comes back as the
		// time of the point found.
		double[] t = { System.currentTimeMillis() / 1000.0, 0 };
		float[] v = new float[1];
		assertEquals(0, THistory.getArchivedSnapshot("PETRA", "HISTORY", "Main.Soll", "QE132", t, v, 0, null));
		assertTrue(t[0] <= System.currentTimeMillis() / 1000.0 && v[0] >= 100 && v[0] <= 140);
		// 1e9 seconds lies before anything this run recorded, so there is no snapshot and the call
		// returns non_existent_elem.
		double[] before = { 1e9 };
		assertEquals(TErrorList.non_existent_elem, THistory.getArchivedSnapshot("PETRA", "HISTORY", "Main.Soll", "QE132", before, v));
	}

	@Test(timeout = 10000)
	public void correctionsKeepTheirSpanAndDeclaredStates()
	{
		// StateCor times are set in milliseconds but read back in seconds, as the division by
		// 1000.0 shows.
		long now = System.currentTimeMillis();
		StateCor c = new StateCor();
		c.setStartTime(now - 7200000);
		c.setStopTime(now - 3600000);
		c.setFromState("standby");
		c.setToState("running");
		c.setUser("tester");
		assertEquals(0, THistory.setStateCorrection("LINAC2", c));
		// The window now - 5000000 to now overlaps the correction's span of now - 7200000 to now -
		// 3600000, so it finds the correction. The window now - 3000000 to now begins after the
		// span ends and finds none.
		StateCor[] l = THistory.getStateCorrections("LINAC2", now - 5000000, now);
		assertEquals(1, l.length);
		assertEquals((now - 7200000) / 1000.0, l[0].getStartTime(), 1e-3);
		assertEquals(0, THistory.getStateCorrections("LINAC2", now - 3000000, now).length);
		// A stop before the start gives out_of_range. A to-state the context does not declare,
		// here holiday, gives non_existent_elem.
		c.setStopTime(now - 9000000);
		assertEquals(TErrorList.out_of_range, THistory.setStateCorrection("LINAC2", c));
		c.setStopTime(now);
		c.setToState("holiday");
		assertEquals(TErrorList.non_existent_elem, THistory.setStateCorrection("LINAC2", c));
	}

	@Test(timeout = 10000)
	public void unregisteredKeywordPriorsThrow() throws IOException
	{
		// Registers Old.Keyword as a prior record of New.Keyword, and getName of the first record
		// read back gives that name.
		assertEquals(0, TArchiver.setKeywordPriorRecords("LAB", "New.Keyword", new NAME64DBLDBL[] { new NAME64DBLDBL("Old.Keyword", 1e9, 1.1e9) }));
		assertEquals("Old.Keyword", TArchiver.getKeywordPriorRecords("LAB", "New.Keyword")[0].getName());
		try
		{
			// Unlike the return codes elsewhere in this class, an unregistered keyword is reported
			// by an IOException.
			TArchiver.getKeywordPriorRecords("LAB", "Never.Registered");
			throw new AssertionError("no exception");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("not yet registered"));
		}
		// An unknown context gives null from getViewerConfiguration.
		assertNull(THistory.getViewerConfiguration("NOSUCHCONTEXT", "any"));
	}
}
