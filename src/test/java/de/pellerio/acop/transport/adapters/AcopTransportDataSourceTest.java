/*
 * Runs a StandInServer, loaded from a data file, on a system-chosen port for the whole class and
 * points the client at it through the TINE_PORT and TINE_HOME system properties. Each test takes a
 * data source for a connection from the adapter factory, attaches the Channel consumer, and checks
 * what reaches it. Characteristics arrive when the consumer is added, then polled double arrays
 * arrive on a queue until the factory releases the source. A property the server lacks fails at
 * creation, and a text property vetoes the numeric consumer.
 */
package de.pellerio.acop.transport.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;

import java.beans.PropertyVetoException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tine.StandInData;
import standin.tine.StandInServer;

/**
 * Live data of the stand-in server reaches a channel through a data source, as the trend and archive
 * viewers take it.
 */
public class AcopTransportDataSourceTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(StandInData.read("stubs/tine/standin.txt"));
        // start(0) lets the system pick a free port, which is passed on; both properties are set
        // before any data source is created.
        System.setProperty("TINE_PORT", Integer.toString(server.start(0)));
        System.setProperty("TINE_HOME", "stubs/tine");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stops the server once after all tests of the class.
        server.stop();
    }

    /** A channel that takes arrays of doubles. */
    static class Channel implements TineDoubleSeqConsumer {

        /**
         * Values arrive from the source, and the bounded blocking queue lets the test wait for
         * each one with a timeout; offer drops a value once 100 are queued instead of blocking the
         * sender.
         */
        final BlockingQueue<double[]> values = new ArrayBlockingQueue<double[]>(100);
        /**
         * Set by the source during addConsumer; the test reads it right after that call, so it
         * expects the characteristics to be delivered before addConsumer returns.
         */
        Map<String, Object> characteristics;
        DataState state;

        @Override
        public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) {
            values.offer(value);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
            // Returns this channel for any type it can be assigned to, otherwise null, so the
            // source can ask for the consumer interface it needs.
            return type.isAssignableFrom(getClass()) ? (D) this : null;
        }

        @Override
        public DataConsumer getDefaultDataConsumer() {
            return this;
        }

        @Override
        public void updateDataState(DataState state) {
            this.state = state;
        }

        @Override
        public void setCharacteristics(Map<String, Object> characteristics) {
            this.characteristics = characteristics;
        }

        @Override
        public String getName() {
            return "channel";
        }

        @Override
        public String[] getSupportedCharacteristics() {
            return new String[0];
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<DataConsumer>[] getSupportedConsumerTypes() {
            // Offers TineDoubleSeqConsumer as the only consumer type, which is what the
            // text-property test expects to be refused.
            return new Class[] { TineDoubleSeqConsumer.class };
        }
    }

    @Test(timeout = 30000)
    public void channelGetsTheCharacteristicsAndThePolledValues() throws Exception {
        AdapterFactory factory = AdapterFactoryService.getInstance().getAdapterFactory();
        // Polled every 200 ms, so two readings fit well inside the 10-second waits below.
        ConnectionParameters cp = new ConnectionParameters("TINE", "TEST", "SineServer", "SineGen0", "Sine", AccessMode.POLL, 200);
        AcopTransportDataSource source = factory.createDataSource(cp);
        Channel channel = new Channel();
        source.addConsumer(channel);
        try {
            assertEquals("V", channel.characteristics.get("units"));
            // The sequence length of 1024 in the characteristics matches the length of each array
            // read below.
            assertEquals(Integer.valueOf(1024), channel.characteristics.get("sequenceLength"));
            double[] first = channel.values.poll(10, TimeUnit.SECONDS);
            assertNotNull("a reading arrives", first);
            assertEquals(1024, first.length);
            assertNotNull("polled again", channel.values.poll(10, TimeUnit.SECONDS));
            assertEquals("Normal", channel.state.type);
        } finally {
            factory.releaseDataSource(source);
        }
        channel.values.clear();
        // After release the queue is cleared and about three polling periods pass; at most one
        // value already in flight may still arrive.
        Thread.sleep(600);
        assertTrue("a released source reads no more", channel.values.size() <= 1);
    }

    @Test(timeout = 30000)
    public void unknownPropertyOrUnfitConsumerIsRefused() throws Exception {
        AdapterFactory factory = AdapterFactoryService.getInstance().getAdapterFactory();
        try {
            // An unknown property fails when the source is created, and the message names that
            // property.
            factory.createDataSource(new ConnectionParameters("TINE/TEST/SineServer/SineGen0/NoSuchProperty"));
            fail();
        } catch (ConnectionFailed e) {
            assertTrue(e.getMessage().contains("NoSuchProperty"));
        }
        AcopTransportDataSource source = factory.createDataSource(new ConnectionParameters("TINE/TEST/SineServer/SineGen0/Description"));
        try {
            // Description is a text property, so addConsumer must veto the numeric channel; the
            // source is released either way.
            source.addConsumer(new Channel());
            fail("a text property is no data for a numeric channel");
        } catch (PropertyVetoException e) {
            // expected
        } finally {
            factory.releaseDataSource(source);
        }
    }
}
