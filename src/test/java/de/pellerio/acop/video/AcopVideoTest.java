/*
 * Drives AcopVideo and the test mains of the video part against the camera served through
 * StandInForTests. The tests wait for live 640 x 480 frames and their analysis, feed a drag event
 * that carries a separately built text flavor, save a PNG through a replaced file chooser, and
 * find the windows the mains open by their titles. The waitFor helper polls a supplier and returns
 * null on timeout, so each caller asserts non-null itself.
 */
package de.pellerio.acop.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.video.analysis.AImage;
import de.pellerio.acop.video.displayer.timage.MyPanel;
import de.pellerio.acop.video.displayer.timage.TestTImageConvertor;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * The video viewer shows the frames of the stand-in's camera and analyses them; the test mains of
 * the video part open their windows.
 */
public class AcopVideoTest {

	private static <T> T waitFor(Supplier<T> value, long millis) throws InterruptedException {
		// Polls every 50 ms until the supplier gives a non-null value or the deadline passes; on
		// timeout the last value, null, is returned.
		long end = System.currentTimeMillis() + millis;
		T v;
		while ((v = value.get()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return v;
	}

	@Test(timeout = 30000)
	public void showsAndAnalysesTheFramesOfTheStandInCamera() throws Exception {
		// other tests may have pointed TINE_PORT at a server of their own
		System.setProperty("TINE_PORT", Integer.toString(StandInForTests.start()));
		System.setProperty("TINE_HOME", new java.io.File("stubs/tine").getAbsolutePath());
		AcopVideo video = new AcopVideo();
		// Polls the camera every 100 ms.
		video.setConnectionParameters(new ConnectionParameters("TINE/TEST/VIDEO/CAM1", AccessMode.POLL, 100));
		video.start();
		try {
			// the splash screen is 768 x 576, the camera's frames 640 x 480
			Image frame = waitFor(() -> {
				Image i = video.getImageDisplayer().getSnapshotImage();
				// Only an image 640 pixels wide counts, which skips the 768-wide splash image
				// shown before the first camera frame.
				return i != null && i.getWidth(null) == 640 ? i : null;
			}, 10000);
			assertNotNull("no frame from the stand-in camera", frame);
			assertEquals(480, frame.getHeight(null));
			assertTrue(video.isLiveMode());

			// above 20 % brightness only the spot counts: its centre lies on the camera's path, its
			// width is the spot's
			video.setEnableImageAnalysis(true);
			// The analysed image is awaited by its threshold, since results computed before this
			// change still carry the old one.
			video.getAnalyzedImageBean().setThreshold(20);
			AImage ai = waitFor(() -> {
				AImage a = video.getAImage();
				return a != null && a.getThreshold() == 20 ? a : null;
			}, 10000);
			assertNotNull("no analysed frame", ai);
			assertEquals(640, ai.getImageW());
			// The region of interest spans the full frame width.
			assertEquals(640, ai.getRoiW());
			assertTrue("mean x " + ai.getMeanX(), ai.getMeanX() > 0.15 * 640 && ai.getMeanX() < 0.85 * 640);
			assertTrue("std x " + ai.getStdX(), ai.getStdX() > 5 && ai.getStdX() < 40);
			assertTrue("std y " + ai.getStdY(), ai.getStdY() > 3 && ai.getStdY() < 30);
		} finally {
			// Stopped in finally so a failing assertion does not leave polling running; afterwards
			// live mode must be off.
			video.stop();
		}
		assertFalse(video.isLiveMode());
	}

	@Test
	public void acceptsTextDraggedFromAnotherApplication() throws Exception {
		AcopVideo video = new AcopVideo();
		// a drag from outside brings its own flavor objects, equal to the JDK's but not the same
		DataFlavor text = new DataFlavor("application/x-java-serialized-object; class=java.lang.String");
		boolean[] rejected = { false };
		// The anonymous event offers only that flavor and records a rejectDrag call instead of
		// acting on it.
		video.getDropTarget().dragEnter(new DropTargetDragEvent(video.getDropTarget().getDropTargetContext(),
				new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			private static final long serialVersionUID = 1L;

			public DataFlavor[] getCurrentDataFlavors() {
				return new DataFlavor[] { text };
			}

			public void rejectDrag() {
				rejected[0] = true;
			}
		});
		assertFalse("text drag rejected", rejected[0]);
	}

	@Test(timeout = 20000)
	public void savesANameWithoutExtensionInAFolderWithADotAsPng() throws Exception {
		AcopVideo video = new AcopVideo();
		File dir = Files.createTempDirectory("acop.video").toFile();
		// The private chooser field is replaced by reflection with one that approves at once and
		// returns the name scan, which has no extension, inside a temporary folder whose name
		// contains a dot.
		Field chooser = AcopVideo.class.getDeclaredField("chooser");
		chooser.setAccessible(true);
		chooser.set(video, new JFileChooser() {
			private static final long serialVersionUID = 1L;

			public int showSaveDialog(Component parent) {
				return APPROVE_OPTION;
			}

			public File getSelectedFile() {
				return new File(dir, "scan");
			}
		});
		video.saveAsPNG();
		// The file must be written with .png appended to the chosen name.
		assertTrue(new File(dir, "scan.png").isFile());
	}

	@Test(timeout = 20000)
	public void sideProfileDisplayerMainOpensItsTestFrame() throws Exception {
		SideProfileDisplayer.main(new String[0]);
		// The main shows its frame asynchronously, so the frame is searched for by title for up to
		// 5 seconds.
		JFrame frame = (JFrame) waitFor(() -> find("Test SideProfileDisplayer"), 5000);
		assertNotNull(frame);
		assertTrue(frame.getContentPane() instanceof SideProfileDisplayer);
		frame.dispose();
	}

	@Test(timeout = 20000)
	public void testTImageConvertorShowsTheSplashRoundTrip() throws Exception {
		TestTImageConvertor.main(new String[0]);
		JFrame frame = (JFrame) waitFor(() -> find("Test"), 5000);
		assertNotNull(frame);
		MyPanel panel = (MyPanel) frame.getContentPane().getComponent(0);
		// the splash image (768 x 576) went PNG -> IMAGE -> AWT -> gray -> IMAGE -> AWT
		assertEquals(768, panel.getPreferredSize().width);
		assertEquals(576, panel.getPreferredSize().height);
		frame.dispose();
	}

	/**
	 * Returns the first showing frame whose title matches exactly, or null.
	 */
	private static Frame find(String title) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && title.equals(f.getTitle())) {
				return f;
			}
		}
		return null;
	}
}
