package de.pellerio.tine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TMode;
import de.pellerio.tine.exceptions.UnresolvedAddressException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wire's rules and error paths against the stand-in: writes that stick, format conversion,
 * unknown server, property and device, timeout, listening links, and link grouping.
 */
public class TLinkWireTest
{
	@BeforeClass
	public static void startStandIn() throws Exception
	{
		StandInForTests.start();
	}

	@Test(timeout = 10000)
	public void writeSticksAndIsReadBackInTheFormatAsked() throws Exception
	{
		float[] in = { 42.5f };
		// A write link passes its data as the second TDataType and has no output buffer.
		TLink w = new TLink("/TEST/UnitServer/Unit1", "Phase", null, new TDataType(in), TAccess.CA_WRITE);
		assertEquals(0, w.executeAndClose(1000));
		int[] out = new int[1];
		// "#1" addresses the same device by number, and reading the float 42.5 into an int gives
		// 42.
		TLink r = new TLink("/TEST/UnitServer/#1", "Phase", new TDataType(out), null, TAccess.CA_READ);
		assertEquals(0, r.executeAndClose(1000));
		assertEquals(42, out[0]);
		// another device keeps its own value
		TLink other = new TLink("/TEST/UnitServer/Unit0", "Phase", new TDataType(out), null, TAccess.CA_READ);
		assertEquals(0, other.executeAndClose(1000));
		assertEquals(0, out[0]);
	}

	@Test(timeout = 10000)
	public void unknownServerIsNotResolved()
	{
		try
		{
			// An unresolvable server fails in the constructor, so the link is never executed.
			new TLink("/TEST/NoSuchServer/Dev", "Amplitude", new TDataType(new float[1]), null, TAccess.CA_READ);
			fail("resolved an unknown server");
		}
		catch (UnresolvedAddressException e)
		{
			assertTrue(e.getMessage().contains("NoSuchServer"));
		}
	}

	@Test(timeout = 10000)
	public void unknownPropertyAndDeviceGiveTheirCodes()
	{
		TLink p = new TLink("/TEST/UnitServer/Unit0", "NoSuchProperty", new TDataType(new float[1]), null, TAccess.CA_READ);
		assertEquals(TErrorList.illegal_property, p.executeAndClose(1000));
		assertTrue(p.getLastError().contains("NoSuchProperty"));
		TLink d = new TLink("/TEST/UnitServer/Unit9", "Amplitude", new TDataType(new float[1]), null, TAccess.CA_READ);
		assertEquals(TErrorList.illegal_equipment_number, d.executeAndClose(1000));
		TLink ro = new TLink("/TEST/UnitServer/Unit0", "Spectrum", null, new TDataType(new float[1]), TAccess.CA_WRITE);
		// Writing to Spectrum fails with the read/write code.
		assertEquals(TErrorList.illegal_read_write, ro.executeAndClose(1000));
	}

	@Test(timeout = 10000)
	public void textCannotBeReadAsNumbers()
	{
		TLink l = new TLink("/TEST/Calendar/Calendar", "CurrentState", new TDataType(new float[1]), null, TAccess.CA_READ);
		assertEquals(TErrorList.format_mismatch, l.executeAndClose(1000));
	}

	@Test(timeout = 10000)
	public void slowServerTimesOut()
	{
		TLink l = new TLink("/TEST/UnitServer/Unit0", "Slow", new TDataType(new float[1]), null, TAccess.CA_READ);
		long t = System.currentTimeMillis();
		// The 300 ms timeout must end the call well within 2 seconds, even though the server is
		// slow.
		assertEquals(TErrorList.link_timeout, l.executeAndClose(300));
		assertTrue(System.currentTimeMillis() - t < 2000);
	}

	@Test(timeout = 10000)
	public void aReadKeepsListeningAndAWriteLeavesTheLinkTable()
	{
		TLink r = new TLink("/TEST/UnitServer/Unit1", "Phase", new TDataType(new float[1]), null, TAccess.CA_READ);
		assertEquals(0, r.executeAndListen());
		assertTrue(r.isListening());
		// The table count is taken with the listening read open, so a write that stays in the
		// table would raise it.
		int links = TLinkFactory.getInstance().getNumberTLinksInTable();
		TLink w = new TLink("/TEST/UnitServer/Unit1", "Phase", null, new TDataType(new float[] { 42.5f }), TAccess.CA_WRITE);
		assertEquals(0, w.executeAndListen());
		assertTrue(!w.isListening());
		assertEquals(links, TLinkFactory.getInstance().getNumberTLinksInTable());
		r.close();
	}

	@Test(timeout = 10000)
	public void equalAttachedLinksShareOnePoll() throws Exception
	{
		CountDownLatch calls = new CountDownLatch(2);
		TLinkCallback cb = l -> calls.countDown();
		float[] a = new float[1], b = new float[1];
		TLink l1 = new TLink("/TEST/SINE/SINEDEV_1", "Amplitude", new TDataType(a), null, TAccess.CA_READ);
		TLink l2 = new TLink("/TEST/SINE/SINEDEV_1", "Amplitude", new TDataType(b), null, TAccess.CA_READ);
		// The first link attaches on its own and returns its own id; the second, equal link joins
		// it.
		assertEquals(l1.linkId, l1.attach(TMode.CM_TIMER, cb, 200));
		l2.attach(TMode.CM_TIMER, cb, 200);
		// Two callbacks within five seconds show the shared poll reaching the callback.
		assertTrue(calls.await(5, TimeUnit.SECONDS));
		assertTrue(l1.hasDependents() && l2.isBound());
		assertEquals(2, l1.getGroup().getMembers().length);
		// The dependent link's buffer is filled by the shared poll.
		assertEquals(256f, b[0], 0f);
		l1.close();
		// Closing the leading link leaves the other ungrouped but still listening.
		assertTrue(!l2.isGrouped() && l2.isListening());
		l2.close();
		// Attaching a closed link returns a negative value.
		assertTrue(l1.attach(0, cb, 200) < 0);
	}
}
