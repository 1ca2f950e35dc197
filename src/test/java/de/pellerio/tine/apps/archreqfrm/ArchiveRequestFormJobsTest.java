/*
 * Starts a MailStandIn writing into a fresh temporary folder, points the mail.smtp properties at
 * it, and opens an ArchiveRequestForm preset through its arguments to /TEST/SineServer/SineGen0,
 * property Amplitude. The test waits for the property combo to show Amplitude, enters an absolute
 * tolerance, adds the entry, then clicks Send in the window that Send Request opens. The first
 * mail file is read back and checked for its subject, target address and tolerance lines. The
 * click and find helpers locate components by type and predicate, depth first.
 */
package de.pellerio.tine.apps.archreqfrm;

import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.ArchiveRequestForm;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import standin.mail.MailStandIn;

/**
 * The request form builds an archive request for the preselected property and mails it (here to
 * the mail stand-in on loopback, as the machine has no mail program).
 */
public class ArchiveRequestFormJobsTest {

	@Test(timeout = 40000)
	public void requestForAPropertyIsMailed() throws Exception {
		StandInForTests.start();
		File folder = Files.createTempDirectory("mail").toFile();
		MailStandIn mail = new MailStandIn(0, folder);
		new Thread(mail).start();
		// the mail host named without its port, as the standard mail properties give them
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + mail.getPort());
		AtomicReference<ArchiveRequestForm> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveRequestForm(
				new String[] { "context=TEST", "server=SineServer", "device=SineGen0", "property=Amplitude" })));
		try {
			Container form = frame.get().getContentPane();
			// The tolerance field is told apart from the form's other text fields only by its tool
			// tip.
			JTextComponent absolute = find(form, JTextComponent.class, t -> "Change in data value needed to force archive to disk".equals(t.getToolTipText()));
			// The combo showing Amplitude marks that the preset property has been loaded; a
			// further half second passes before typing.
			while (find(form, JComboBox.class, c -> "Amplitude".equals(c.getSelectedItem())) == null)
				Thread.sleep(100);
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> absolute.setText("0.5"));
			click(form, "Add");
			// The form's first JList holds the added entries; Add has taken effect once it is not
			// empty.
			JList<?> entries = find(form, JList.class, l -> true);
			while (entries.getModel().getSize() == 0)
				Thread.sleep(100);

			// invokeLater leaves the test thread free to poll for the window the click opens,
			// whereas invokeAndWait would return only after the click handler had finished.
			SwingUtilities.invokeLater(() -> find(form, AbstractButton.class, b -> "Send Request".equals(b.getText())).doClick());
			Window dialog = null;
			// The send window is any showing window other than the form that contains a Send
			// button.
			while (dialog == null) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w.isShowing() && w != frame.get() && find(w, AbstractButton.class, b -> "Send".equals(b.getText())) != null)
						dialog = w;
			}
			click(dialog, "Send");
			File sent = new File(folder, "mail-1.eml");
			while (!sent.exists())
				Thread.sleep(100);
			String text = new String(Files.readAllBytes(sent.toPath()));
			assertTrue(text, text.contains("Subject: Central Archiver Entry Request"));
			assertTrue(text, text.contains("Target Address: /TEST/SineServer/SineGen0[Amplitude]"));
			assertTrue(text, text.contains("Absolute Tolerance: 0.5"));
		} finally {
			// Runs whether or not an assertion failed, so the mail server and every window are
			// closed for the tests that follow.
			mail.close();
			for (Window w : Window.getWindows())
				SwingUtilities.invokeLater(w::dispose);
		}
	}

	private static void click(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/**
	 * Returns the first descendant of c, depth first, that is an instance of type and passes test,
	 * or null; the predicate only sees components already cast to type, and c itself is never
	 * tested.
	 */
	private static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && test.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
