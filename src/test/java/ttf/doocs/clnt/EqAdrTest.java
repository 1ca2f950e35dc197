/*
 * Checks how EqAdr parses and rebuilds addresses: the four slash-separated fields, an optional
 * protocol and host prefix, file addresses, the cut at 64 characters, merging a partial address
 * into a full one, and expanding [a;b] option lists into every combination.
 */
package ttf.doocs.clnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The address rules of EqAdr.
 */
public class EqAdrTest {

	@Test
	public void splitsFourFieldsAndTellsWhatIsGiven() {
		EqAdr a = new EqAdr("TTF2.DIAG/BPM/7DBC2/X");
		assertEquals("TTF2.DIAG", a.facility());
		assertEquals("BPM", a.device());
		assertEquals("7DBC2", a.location());
		assertEquals("X", a.property());
		// ens_ is 2 with all four fields given and 1 when the property is missing, as the adr
		// calls below show.
		assertEquals(2, a.ens_);
		assertTrue(a.isValidFullAdr());

		a.adr("TTF2.DIAG/BPM/*/X"); // a shorter location leaves no bytes of the old one
		assertEquals("*", a.location());
		assertEquals(2, a.ens_);
		a.adr("TTF2.DIAG/BPM/*");
		assertEquals(1, a.ens_);

		// A one-character address is rejected and the fields set before stay as they were.
		a.adr("x"); // too short: nothing changes
		assertEquals("BPM", a.device());
		assertFalse(EqAdr.isValidAdr("ab"));
		assertFalse(new EqAdr().isValidAdr());
	}

	@Test
	public void protocolHostAndFile() {
		EqAdr a = new EqAdr("doocszmq://127.0.0.1:5555/TTF2.DIAG/BPM/7DBC2/X");
		assertEquals("doocszmq", a.protocol());
		assertEquals("127.0.0.1:5555", a.host());
		assertEquals("TTF2.DIAG", a.facility());
		assertEquals("X", a.property());
		// show_adr rebuilds the full text with the protocol and host.
		assertEquals("doocszmq://127.0.0.1:5555/TTF2.DIAG/BPM/7DBC2/X", a.show_adr());

		EqAdr f = new EqAdr("file:/tmp/some/file.txt");
		assertEquals("file", f.protocol());
		assertEquals("/tmp/some/file.txt", f.file());
		assertTrue(f.isValidAdr());
		f.merge("other.txt"); // relative: appended
		assertEquals("/tmp/some/file.txt/other.txt", f.file());
		f.merge("/abs/name"); // absolute: replaces
		assertEquals("/abs/name", f.file());
	}

	@Test
	public void longNamesAreCutAt64() {
		EqAdr a = new EqAdr();
		char[] c = new char[70];
		Arrays.fill(c, 'F');
		a.set_facility(new String(c));
		assertEquals(64, a.facility().length());
	}

	@Test
	public void mergeAppendsAndSubstitutes() {
		EqAdr a = new EqAdr("TTF2.DIAG/BPM/7DBC2/X");
		// In this merge, the empty first field keeps the facility and ".SUB" is appended to the
		// old device. $d and $l stand for the old device and location, which gives BPM_7DBC2.
		a.merge("/.SUB/$d_$l/Y");
		assertEquals("TTF2.DIAG", a.facility());
		assertEquals("BPM.SUB", a.device());
		assertEquals("BPM_7DBC2", a.location());
		assertEquals("Y", a.property());

		EqAdr d = new EqAdr("TTF2.DIAG/BPM/7DBC2/X");
		d.merge("daq:DEV/LOC");
		assertEquals("TTF2.DIAG", d.facility()); // daq: "device/location", facility kept
		assertEquals("DEV", d.device());
		assertEquals("LOC", d.location());
	}

	@Test
	public void expandsOptionLists() {
		assertEquals(Arrays.asList("A/x/C/D", "A/y/C/D", "A/z/C/D"), EqAdr.expandAdrString("A/[x;y;z]/C/D"));
		assertEquals(Arrays.asList("A/B/C/D"), EqAdr.expandAdrString("A/B/C/D"));
		// Two lists give 2 × 2 = 4 addresses, with the last list varying fastest.
		assertEquals(Arrays.asList("F/D/L1/X", "F/D/L1/Y", "F/D/L2/X", "F/D/L2/Y"), EqAdr.expandAdrString("F/D/[L1;L2]/[X;Y]"));
	}
}
