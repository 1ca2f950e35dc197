/*
 * Checks the launcher by starting small JFrame subclasses through Launcher.launch and
 * Launcher.runWebstartApplication, then inspecting the frame each one returns or shows. It also
 * checks how Utilities turns key=value arguments into parameters and how it looks up site
 * properties. Each launch test stores its frame in the shared frame field, so the @After method
 * disposes it on the event thread even when an assertion fails. The launch tests carry timeouts
 * because they wait on Swing, while the parsing tests open no window.
 */
package de.pellerio.acop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.After;
import org.junit.Test;

/**
 * Starts programs through the launcher and checks the rules of their arguments.
 */
public class LauncherTest {

    /** A program whose frame reads its arguments as key=value parameters, as the applications do. */
    public static class ArgsFrame extends JFrame {

        private static final long serialVersionUID = 1L;

        final Map<String, String> parameters;

        public ArgsFrame(String[] args) {
            // Parses the arguments over the system properties as defaults, so the launch test can
            // read back the title and the exitOnClose value it passed.
            parameters = Utilities.argsToParameters(args, System.getProperties());
            setTitle(parameters.get("title"));
            add(new JLabel("launched"));
        }
    }

    /** A program with the no-argument constructor only. */
    public static class PlainFrame extends JFrame {

        private static final long serialVersionUID = 1L;

        public PlainFrame() {
            setSize(200, 100);
        }
    }

    /** A program that cannot start. */
    public static class BrokenFrame extends JFrame {

        private static final long serialVersionUID = 1L;

        public BrokenFrame(String[] args) {
            // Fails in its constructor, so the test can check how the launcher reports a program
            // that throws while being created.
            throw new IllegalStateException("no server");
        }
    }

    /**
     * Holds the frame of the current test and is set right after launch, so dispose() cleans it up
     * even if a later assertion fails.
     */
    private JFrame frame;

    @After
    public void dispose() throws Exception {
        if (frame != null) {
            // Disposes on the event dispatch thread and waits, so the window is gone before the
            // next test launches another one.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test(timeout = 20000)
    public void launchCreatesTheFrameWithItsArgumentsAndShowsIt() {
        // With the third argument false, the test expects a visible frame that disposes on close,
        // with both arguments parsed into its parameters.
        Object app = Launcher.launch(ArgsFrame.class, new String[] { "title=Alarm Messages", "exitOnClose=false" }, false);
        frame = (JFrame) app;
        ArgsFrame f = (ArgsFrame) app;
        assertEquals("Alarm Messages", f.getTitle());
        assertEquals("false", f.parameters.get("exitOnClose"));
        assertTrue(f.isVisible());
        // ArgsFrame sets no size, so a non-zero size shows that the launcher packed it.
        assertTrue("a frame without size is packed", f.getWidth() > 0 && f.getHeight() > 0);
        assertEquals(WindowConstants.DISPOSE_ON_CLOSE, f.getDefaultCloseOperation());
    }

    @Test(timeout = 20000)
    public void closeOperationFollowsTheLaunchFlags() {
        // With the two-argument form and null arguments, the test expects HIDE_ON_CLOSE, and
        // PlainFrame's own 200 x 100 size must not be replaced by packing.
        frame = (JFrame) Launcher.launch(PlainFrame.class, null);
        assertEquals("launched from another program, closing hides", WindowConstants.HIDE_ON_CLOSE, frame.getDefaultCloseOperation());
        assertEquals("a set size is kept", 200, frame.getWidth());
        // Disposed here because the field is overwritten next, and dispose() would only close the
        // second frame.
        frame.dispose();
        // With the four-argument form and true, false, the close operation must be EXIT_ON_CLOSE;
        // the frame is later disposed, not closed, so no exit happens.
        frame = (JFrame) Launcher.launch(PlainFrame.class, new String[0], true, false);
        assertEquals(WindowConstants.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
    }

    @Test(timeout = 20000)
    public void aProgramThatFailsToStartIsReported() {
        try {
            // The constructor's IllegalStateException is expected back as an
            // IllegalArgumentException whose message still contains "no server".
            Launcher.launch(BrokenFrame.class, new String[0], false);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no server"));
        }
    }

    @Test(timeout = 20000)
    public void webStartNameOfAProgramClassLaunchesItWithoutQuotes() throws Exception {
        // No frame is taken from this call; it is looked up afterwards, and the quotes around
        // History must be stripped from the title.
        Launcher.runWebstartApplication(ArgsFrame.class.getName(), new String[] { "title=\"History\"" }, false);
        JFrame[] found = new JFrame[1];
        // All frames are scanned on the event thread; any visible ArgsFrame counts, and a later
        // match overwrites an earlier one.
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Frame f : java.awt.Frame.getFrames()) {
                if (f instanceof ArgsFrame && f.isVisible()) {
                    found[0] = (JFrame) f;
                }
            }
        });
        frame = found[0];
        assertEquals("History", frame.getTitle());
    }

    @Test
    public void argumentsSplitAtTheFirstEqualSign() {
        // Each argument splits at its first '=' only, so a=b=c keeps b=c as its value. An argument
        // with no '=', or with nothing after it, maps to the empty string, so four arguments give
        // four keys.
        Map<String, String> p = Utilities.argsToParameters(new String[] { "a=b=c", "flag", "-C/TEST/SRV/DEV/PROP", "x=" });
        assertEquals("b=c", p.get("a"));
        assertEquals("", p.get("flag"));
        assertEquals("", p.get("-C/TEST/SRV/DEV/PROP"));
        assertEquals("", p.get("x"));
        assertEquals(4, p.size());
    }

    @Test
    public void laterArgumentsOverrideEarlierOnesAndTheDefaults() {
        Properties defaults = new Properties();
        defaults.setProperty("lookAndFeel", "os");
        defaults.setProperty("keep", "1");
        // Arguments are laid over the defaults: lookAndFeel is replaced, the later n=2 wins over
        // n=1, and keep comes through, while the Properties object itself stays unchanged.
        Map<String, String> p = Utilities.argsToParameters(new String[] { "lookAndFeel=default", "n=1", "n=2" }, defaults);
        assertEquals("default", p.get("lookAndFeel"));
        assertEquals("2", p.get("n"));
        assertEquals("1", p.get("keep"));
        assertEquals("the defaults are not changed", "os", defaults.getProperty("lookAndFeel"));

        Map<String, String> base = new HashMap<String, String>();
        base.put("exitOnClose", "true");
        assertEquals("false", Utilities.argsToParameters(new String[] { "exitOnClose=false" }, base).get("exitOnClose"));
        assertEquals("true", base.get("exitOnClose"));
        // Null arguments with no defaults give an empty map.
        assertTrue(Utilities.argsToParameters(null).isEmpty());
    }

    @Test
    public void acopPropertiesComeFromTheSiteFileUnlessASystemPropertyIsSet() {
        assertEquals("de.pellerio.tine.apps.ArchiveViewer", Utilities.getAcopProperty("spider.customAction"));
        assertNull(Utilities.getAcopProperty("no.such.property"));
        // A system property of the same name wins over the file; it is cleared in finally so it
        // cannot leak into later tests in the same JVM.
        System.setProperty("spider.customAction", "other");
        try {
            assertEquals("other", Utilities.getAcopProperty("spider.customAction"));
        } finally {
            System.clearProperty("spider.customAction");
        }
    }
}
