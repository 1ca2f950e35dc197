package de.pellerio.acop.displayers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TMode;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tine.StandInData;
import standin.tine.StandInServer;

/**
 * The spider in a window watches the program's links to the stand-in server: its status viewer
 * lists them, and a failing link turns it red.
 */
public class AcopSpiderTest {

    /**
     * One server runs for the whole class; it is started before the tests and stopped after them.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(StandInData.read("stubs/tine/standin.txt"));
        // The port that start returns is published through TINE_PORT, and TINE_HOME is set, before
        // any link is created, so that the links in the test can find the server.
        System.setProperty("TINE_PORT", Integer.toString(server.start(0)));
        System.setProperty("TINE_HOME", "stubs/tine");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Polls every 100 ms for up to 8 seconds and returns without failing on timeout, so the
     * assertion after each call is what reports a condition that never came true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @Test(timeout = 30000)
    public void statusViewerListsTheLinksAndAFailingLinkTurnsTheSpiderRed() throws Exception {
        TLink good = new TLink("/TEST/SineServer/SineGen0", "Amplitude", new TDataType(new float[1]), null, TAccess.CA_READ);
        // The callback does nothing; the link is attached only so that it runs on a 300 ms timer
        // and shows up among the program's links.
        good.attach(TMode.CM_TIMER, l -> {
        }, 300);
        final AcopSpider spider = new AcopSpider();
        final JFrame frame = new JFrame("spider");
        // The frame and dialog are built and shown on the event thread and awaited there, so the
        // spider is visible before the polling starts.
        SwingUtilities.invokeAndWait(() -> {
            frame.add(spider);
            frame.pack();
            frame.setVisible(true);
            spider.getSpiderDialog().setVisible(true);
        });
        try {
            // Waits until the link is listed and its status is 0, so that isError is read after
            // the first good reply rather than before it.
            await(() -> Arrays.asList(spider.getLinks()).contains(good) && good.getLinkStatus() == 0);
            assertTrue("the status viewer lists the link", Arrays.asList(spider.getLinks()).contains(good));
            assertFalse("all links are fine", spider.isError());

            // Same device as the good link, but a property the server does not have, so this
            // link's error is the only cause of the red state.
            TLink bad = new TLink("/TEST/SineServer/SineGen0", "NoSuchProperty", new TDataType(new float[1]), null, TAccess.CA_READ);
            bad.attach(TMode.CM_TIMER, l -> {
            }, 300);
            await(spider::isError);
            assertTrue("a link with an error turns the spider red", spider.isError());
            bad.close();
        } finally {
            // Runs even after a failed assertion, so the timer link is closed and the windows are
            // disposed on the event thread.
            good.close();
            SwingUtilities.invokeAndWait(() -> {
                spider.getSpiderDialog().dispose();
                frame.dispose();
            });
        }
    }
}
