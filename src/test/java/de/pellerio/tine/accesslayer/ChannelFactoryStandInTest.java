/*
 * Drives ChannelFactory and the Channels it hands out against the server started by
 * StandInForTests. It covers synchronous reads and writes, polling channels with listeners, format
 * negotiation and writes issued back to back. Every test uses the shared
 * ChannelFactory.getInstance(), and start() runs once beforehand so the devices exist.
 * Asynchronous results are awaited with CountDownLatches bounded at five seconds, and each channel
 * is stopped at the end of its test.
 */
package de.pellerio.tine.accesslayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The channel layer (ChannelFactory, MasterChannel) with its TINEChannels against the stand-in.
 */
public class ChannelFactoryStandInTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInForTests.start();
	}

	@Test
	public void readWriteAndErrors() throws Exception {
		ChannelFactory f = ChannelFactory.getInstance();
		// The write uses a leading slash and the read none; both reach the same property, so the
		// written 7 is read back.
		f.setValue("/TEST/SoSineServer/SineGen1/Noise", new float[] { 7f });
		assertArrayEquals(new float[] { 7f }, (float[]) f.getValue("TEST/SoSineServer/SineGen1/Noise"), 0);
		try {
			// An unknown property throws a ConnectionException carrying illegal_property.
			f.getValue("TEST/SoSineServer/SineGen1/NoSuchProperty");
			fail();
		} catch (ConnectionException e) {
			assertEquals(TErrorList.illegal_property, e.getStatus());
		}
	}

	@Test
	public void pollingChannelDeliversEventsUntilStopped() throws Exception {
		// Two updates show the channel polling repeatedly at the 100 ms period it was given.
		CountDownLatch updates = new CountDownLatch(2);
		TDataType out = new TDataType(new int[1]);
		Channel c = ChannelFactory.getInstance().getChannel("LINAC2/Bunche_L2/Board1/CycleCounter", out, null,
				ConnectionMode.POLL, 100, new ChannelListener() {
					public void writeCompleted(String d, Object v) {
					}

					public void writeFailed(String d, Object v, int s) {
					}

					public void updateValue(Channel ch) {
					}

					public void updateErrorStatus(Channel ch) {
					}

					public void channelError(String d, Throwable t) {
					}

					public void updateValue(ChannelReadEvent e) {
						// Each delivered update must carry status 0.
						assertEquals(0, e.getStatus());
						updates.countDown();
					}

					public void updateError(ChannelReadEvent e) {
					}
				});
		assertTrue(updates.await(5, TimeUnit.SECONDS));
		// The raw value equals the output object handed to getChannel.
		assertEquals(out, c.getRawValue());
		assertEquals(ConnectionMode.POLL, c.getMode());
		c.stop();
		assertTrue(c.isStopped());
	}

	@Test
	public void readInAFormatThePropertyCannotGive() throws Exception {
		ChannelFactory f = ChannelFactory.getInstance();
		// a fixed format and size: the format mismatch is reported
		try {
			f.getValue("TEST/SoSineServer/SineGen0/SineInfo", new TDataType(new double[1]), null, 3000);
			fail();
		} catch (ConnectionException e) {
			assertEquals(TErrorList.format_mismatch, e.getStatus());
		}
		// an open size: the channel takes the property's own format and keeps polling
		CountDownLatch updates = new CountDownLatch(3);
		// Format 0 with size -1 leaves the format open; the check below expects the channel to
		// report format value 7.
		Channel c = f.getChannel("TEST/SoSineServer/SineGen1/SineInfo", TFormat.valueOf((short) 0), -1,
				ConnectionMode.POLL, 100, new ChannelCallbackAdapter() {
					@Override
					public void updateValue(Channel ch) {
						updates.countDown();
					}
				});
		assertTrue(updates.await(5, TimeUnit.SECONDS));
		assertEquals(7, c.getOutputFormat().getValue());
		c.stop();
	}

	@Test
	public void secondWriteLeavesTheFirstItsCallback() throws Exception {
		// Both writes must report writeCompleted; the second must not take the first one's
		// callback away.
		CountDownLatch done = new CountDownLatch(2);
		Channel c = ChannelFactory.getInstance().getChannel("TEST/SoSineServer/SineGen0/Phase", ConnectionMode.POLL,
				1000, new ChannelCallbackAdapter() {
					@Override
					public void writeCompleted(String d, Object v) {
						done.countDown();
					}
				});
		// Issued back to back without waiting, so the first may still be pending when the second
		// starts.
		c.setValue(new float[] { 10f });
		c.setValue(new float[] { 20f });
		assertTrue(done.await(5, TimeUnit.SECONDS));
		c.stop();
	}

	@Test
	public void readsWithDifferentInputsOfOneShape() throws Exception {
		ChannelFactory f = ChannelFactory.getInstance();
		String cal = "TEST/Calendar/Calendar/ReadCalendar";
		// Two calls with inputs of one shape, two longs each. The completion length follows the
		// values, 2 for the first pair and 6 for the second, so each read must size its answer
		// anew.
		assertEquals(2, f.getRawValue(cal, null, -1, new long[] { 1625000000L, 1628000000L }).getCompletionLength());
		assertEquals(6, f.getRawValue(cal, null, -1, new long[] { 1625000000L, 1660000000L }).getCompletionLength());
	}
}
