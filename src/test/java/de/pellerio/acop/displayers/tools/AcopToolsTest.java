/*
 * Checks the displayer utilities. A single-thread executor fills a dismissing queue to show which
 * waiting task is dropped. The other tests cover how values are formatted as text, the
 * case-insensitive natural sort order, and whether graph parameters keep their values through Java
 * serialization and through XMLEncoder.
 */
package de.pellerio.acop.displayers.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;
import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The displayers' tools: the dismissing work queue under an executor, value formatting, the case
 * insensitive order and the graph parameters kept by name.
 */
public class AcopToolsTest {

    @Test(timeout = 10000)
    public void fullQueueRefusesOrDismissesTheOldestTask() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        StringBuilder ran = new StringBuilder();
        // Capacity 2, and true makes a full queue drop its oldest entry instead of refusing the
        // new one. With one worker thread and a rejection handler that records "rejected ", both
        // effects can be seen in ran.
        DismissableBlockingQueue<Runnable> queue = new DismissableBlockingQueue<Runnable>(2, true);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.NANOSECONDS, queue, new TINEThreadFactory("TINE-Dismissable"), (r, e) -> ran.append("rejected "));
        // This task holds the only worker thread until release, so a, b and c all wait in the
        // queue. c arrives when the queue is full and pushes a out, which leaves "bc" with no
        // rejection.
        executor.execute(() -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        });
        running.await();
        for (String name : new String[] { "a", "b", "c" }) {
            executor.execute(() -> {
                // The worker thread appends here while the rejection handler would run on the
                // calling thread, so access to the StringBuilder is synchronized.
                synchronized (ran) {
                    ran.append(name);
                }
            });
        }
        release.countDown();
        executor.shutdown();
        // shutdown still runs the tasks already queued, and awaiting termination makes ran
        // complete before it is read.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("the oldest waiting task is dropped", "bc", ran.toString());

        // With the single-argument constructor a full queue refuses new entries: the offer of "y"
        // returns false and "x" stays at the head.
        DismissableBlockingQueue<String> refusing = new DismissableBlockingQueue<String>(1);
        assertTrue(refusing.offer("x"));
        assertFalse(refusing.offer("y"));
        assertEquals("x", refusing.peek());
    }

    @Test
    public void valuesAreFormattedWithThreeOrSixDecimals() {
        // Three decimals by default and six with true. Very small or large values switch to a
        // three-decimal exponent form, for example 0.00015 becomes 1.500E-04 and 123456 becomes
        // 1.235E+05.
        assertEquals("12.346", AcopUtilities.formatValue(12.34567, false));
        assertEquals("12.345670", AcopUtilities.formatValue(12.34567, true));
        assertEquals("1.500E-04", AcopUtilities.formatValue(0.00015, false));
        assertEquals("1.235E+05", AcopUtilities.formatValue(123456, false));
        // The third argument drops trailing zeros, so 2.0 prints as "2", and the float 0.01 prints
        // as "0.01" without float noise.
        assertEquals("0.01", AcopUtilities.formatValue(0.01f, false, true));
        assertEquals("2", AcopUtilities.formatValue(2.0, false, true));
        assertEquals("0x1F", AcopUtilities.formatHex(31));
        // The exponent is kept to a multiple of 3: 12345 becomes 12.345E3, and -0.0000015 becomes
        // -1.500E-6.
        assertEquals("12.345E3", AcopUtilities.formatValueInPowerOf3(12345, false));
        assertEquals("-1.500E-6", AcopUtilities.formatValueInPowerOf3(-0.0000015, false));
    }

    @Test
    public void caseInsensitiveNaturalOrder() {
        String[] names = { "dev10", "Dev2", "dev1", "ALPHA" };
        Arrays.sort(names, CaseInsensitiveComparator.getDefault());
        // Case is ignored and digit runs compare by value, so dev1, Dev2 and dev10 come in numeric
        // order after ALPHA.
        assertArrayEquals(new String[] { "ALPHA", "dev1", "Dev2", "dev10" }, names);
    }

    @Test
    public void graphParametersSurviveSerializationAndNameTheirBeanProperties() throws Exception {
        ConnectionParameters cp = new ConnectionParameters("TINE/TEST/SineServer/SineGen0/Sine", AccessMode.POLL, 1000);
        // The getter checks below read 2 as the array index, -1 as the minimum, 1 as the maximum,
        // then the units and the format.
        AcopDisplayerParameters d = new AcopDisplayerParameters(cp, 2, -1, 1, "V", "%3.2f");
        // In this call the checks read RED as the colour, 3 as the mode, 2 as the width, true as
        // the trend flag and 100 as the trend length.
        AcopGraphParameters g = new AcopGraphParameters(d, Color.RED, 0, 1, 3, 2, true, 100);
        // A named extra parameter, which the serialization round trip must carry as well.
        g.addParameter("subIndex", 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(g);
        }
        AcopGraphParameters r = (AcopGraphParameters) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(cp, r.getConnectionParameters());
        assertEquals(2, r.getArrayIndex());
        assertEquals(1.0, r.getMaximum(), 0);
        assertEquals("V", r.getUnits());
        assertEquals(Color.RED, r.getColor());
        assertEquals(3, r.getMode());
        assertTrue(r.isTrend());
        assertEquals(100, r.getTrendLength());
        assertEquals(5, r.getParameter("subIndex"));
        // getNames reports the bean property names, and these must be among them.
        assertTrue(Arrays.asList(r.getNames()).containsAll(Arrays.asList("connectionParameters", "color", "fft", "drawStyle", "mode", "width", "trend", "trendLength", "units")));
    }

    @Test
    public void graphParametersAreABeanThatXMLEncoderWritesAndReadsBack() {
        ConnectionParameters cp = new ConnectionParameters("TINE/TEST/SineServer/SineGen0/Sine", AccessMode.POLL, 1000);
        // Here the first integer is 1, which the check below reads back as the FFT value.
        AcopGraphParameters g = new AcopGraphParameters(new AcopDisplayerParameters(cp, 2, -1, 1, "V", "%3.2f"), Color.RED, 1, 1, 3, 2, true, 100);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // as trendview.ChannelConfigurationHandler writes them: a delegate for the connection only
        try (XMLEncoder out = new XMLEncoder(bytes)) {
            // XMLEncoder normally rebuilds a bean through a no-argument constructor and setters.
            // This delegate makes it write ConnectionParameters as a constructor call taking these
            // three property values, in this order.
            out.setPersistenceDelegate(ConnectionParameters.class, new DefaultPersistenceDelegate(new String[] { "remoteName", "accessMode", "accessRate" }));
            out.writeObject(g);
        }
        AcopGraphParameters r = (AcopGraphParameters) new XMLDecoder(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Only the remote name of the connection is compared after the XML round trip.
        assertEquals(cp.getRemoteName(), r.getConnectionParameters().getRemoteName());
        assertEquals(2, r.getArrayIndex());
        assertEquals(-1.0, r.getMinimum(), 0);
        assertEquals("%3.2f", r.getFormat());
        assertEquals(Color.RED, r.getColor());
        assertEquals(1, r.getFFT());
        assertEquals(2, r.getWidth());
        assertEquals(100, r.getTrendLength());
    }
}
