/*
 * Checks LogbookFinder, which picks the logbook printer of a Maschine out of an array of print
 * services by each service's name. The services are dynamic proxies that answer only getName and
 * toString, so each case is decided by the name alone. The main method's printed list is also
 * checked against every machine.
 */
package de.pellerio.acop.print.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import javax.print.PrintService;

import org.junit.Test;

/**
 * The logbook printer of each machine is found among the print services by its name.
 */
public class LogbookFinderTest {

	private static PrintService service(String name) {
		return (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(), new Class<?>[] { PrintService.class },
				(proxy, method, args) -> method.getName().equals("getName") || method.getName().equals("toString") ? name : null);
	}

	private static boolean finds(String printer) {
		// Searches a one-element array for the Pe machine and reports whether a printer was found.
		LogbookFinder f = LogbookFinder.findLogbook(Maschine.Pe, new PrintService[] { service(printer) });
		return f.isEnabled();
	}

	@Test
	public void mainListsTheLogbookPrinterOfEveryMachine() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// main prints to System.out, which is redirected into a buffer and restored in finally
			// even if main throws.
			LogbookFinder.main();
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		for (Maschine m : Maschine.values()) {
			assertTrue(printed, printed.contains(m + "\t"));
			assertNotNull(LogbookFinder.getLogbook(m));
		}
		// The total number of tabs must equal the number of machines; the limit -1 keeps trailing
		// empty pieces, so a tab at the very end is still counted.
		assertEquals(Maschine.values().length, printed.split("\t", -1).length - 1);
	}

	@Test
	public void printerNamesFollowTheLogbookConvention() {
		// Host and share match without regard to case, a domain suffix on the host is accepted,
		// and a bare share name matches too. Another machine's share, or one extra character, is
		// refused.
		assertTrue(finds("\\\\adprint3\\petralog"));
		assertTrue(finds("\\\\ADPRINT\\PETRALOG"));
		assertTrue(finds("\\\\adprint3.print.example\\petralog"));
		assertTrue("a printer installed under the bare name", finds("PETRAlog"));
		assertFalse(finds("\\\\adprint3\\dorislog"));
		assertFalse(finds("\\\\adprint3\\petralog2"));
		// adprint10 takes only the two exact names
		assertTrue(finds("\\\\adprint10\\petralog"));
		assertTrue(finds("\\\\adprint10.print.example\\petralog"));
		// A different domain suffix after adprint10 is refused.
		assertFalse(finds("\\\\adprint10.other\\petralog"));

		PrintService logbook = service("\\\\adprint3\\petralog");
		// With a non-matching service ahead of it, the very same logbook service object is
		// returned, together with the machine it was searched for.
		LogbookFinder f = LogbookFinder.findLogbook(Maschine.Pe, new PrintService[] { service("office"), logbook });
		assertSame(logbook, f.getService());
		assertSame(Maschine.Pe, f.getMaschine());
	}
}
