/*
 * Checks EqData's typing rules: which type a set call picks or keeps, how getters convert between
 * numbers and text, how arrays grow with the index, how an error text masks the value, how copies
 * behave, how Tine2Doocs takes over TDataType values, and that a block survives XDR encoding and
 * decoding.
 */
package ttf.doocs.clnt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.acplt.oncrpc.XdrBufferDecodingStream;
import org.acplt.oncrpc.XdrBufferEncodingStream;
import org.junit.Test;

import de.pellerio.tine.dataUtils.TDataType;

/**
 * EqData's type rules and conversions, and the wire layout of its block.
 */
public class EqDataConversionTest {

	@Test
	public void ustrEntriesGiveIntFloatAndString() {
		EqData d = new EqData();
		// Setting index 1 of empty data makes a two-entry USTR array. Entry 0 stays empty, as the
		// "" of get_string_arg(0) shows.
		d.set(7, 1.5f, 2.5f, new time_t(100), "7DBC2", 1); // index 1 of an empty data
		assertEquals(eq_rpc.DATA_A_USTR, d.type());
		assertEquals(2, d.length());
		assertEquals(7, d.get_int(1));
		assertEquals(7, d.get_uint(1));
		assertEquals(1.5f, d.get_float(1), 0f);
		assertEquals("7DBC2", d.get_string_arg(1));
		assertEquals("", d.get_string_arg(0));
		int[] i = new int[2];
		float[] f = new float[2];
		byte[] s = new byte[80];
		// get_ustr reads entry 1: i[0] gets its int and f gets its two floats. The 80-byte s is
		// zero-padded, hence the trim.
		d.get_ustr(i, f, new time_t[0], s, 1);
		assertEquals(7, i[0]);
		assertEquals(2.5f, f[1], 0f);
		assertEquals("7DBC2", new String(s).trim());
		// USTR data has no XYZS entries, so get_xyzs gives null.
		assertNull(d.get_xyzs(0));
	}

	@Test
	public void numbersFromTextAndUnsigned() {
		EqData d = new EqData();
		d.set(" 2.75");
		assertEquals(eq_rpc.DATA_STRING, d.type());
		assertEquals(2.75f, d.get_float(), 0f);
		// " 2.75" parses despite its leading space, get_int cuts it to 2, and text that is not a
		// number gives 0.
		assertEquals(2, d.get_int());
		d.set("abc");
		assertEquals(0, d.get_int());

		d.set_type(eq_rpc.DATA_UINT);
		// The type set just before is kept, so -1 is read as 2^32 - 1 = 4294967295.
		d.set(-1); // keeps UINT
		assertEquals(eq_rpc.DATA_UINT, d.type());
		assertEquals(4294967295L, d.get_long());
		assertEquals("4294967295", d.get_string());

		d.init();
		d.set((short) -3);
		assertEquals(eq_rpc.DATA_SHORT, d.type());
		assertEquals((short) -3, d.get_short());
		d.set(5); // a short data takes an int as short
		assertEquals(eq_rpc.DATA_SHORT, d.type());
		d.set(1.0);
		assertEquals(eq_rpc.DATA_DOUBLE, d.type());
	}

	@Test
	public void arraysGrowAndCompositesIndexTheirParts() {
		EqData d = new EqData();
		// Setting index 3 grows the float array to 4 entries, with the first three left at 0.0.
		d.set(4.5f, 3);
		assertEquals(eq_rpc.DATA_A_FLOAT, d.type());
		assertEquals(4, d.length());
		assertEquals("0.0 0.0 0.0 4.5", d.get_string());

		d.set_type(eq_rpc.DATA_A_SHORT);
		d.set((short) 9, 0); // keeps the array type given
		assertEquals(eq_rpc.DATA_A_SHORT, d.type());

		// An int and three floats make one IFFF entry. Its parts are numbered from the int at 0,
		// so get_float(2) is the second float, 1.5.
		d.set(3, 0.5f, 1.5f, 2.5f);
		assertEquals(eq_rpc.DATA_IFFF, d.type());
		assertEquals(3, d.get_int(0));
		assertEquals(1.5f, d.get_float(2), 0f);
		assertEquals(1, d.length());
	}

	@Test
	public void errorTextReplacesTheValueAndCopiesAreDeep() {
		EqData d = new EqData();
		d.set(42);
		// The error's text replaces the value in get_string, and error(0, "") clears it so 42
		// shows again.
		d.error(EqErrors.TIMEOUT);
		assertEquals("RPC call timeout", d.get_string());
		d.error(0, "");
		assertEquals("42", d.get_string());

		EqData c = new EqData();
		// The copy is deep: setting d afterwards leaves c at 42. After free, copying d gives c a
		// null block too.
		c.copy_from(d);
		d.set(1);
		assertEquals(42, c.get_int());
		d.free();
		assertNull(d.get_Block());
		c.copy_from(d);
		assertNull(c.get_Block());
	}

	@Test
	public void libraryDataTakesTheDeliveredEntries() {
		EqData d = new EqData();
		d.error(EqErrors.NO_DATA);
		TDataType t = new TDataType(new float[] {1f, 2f, 3f});
		t.dCompletionLength = 2;
		// Tine2Doocs clears the NO_DATA error and keeps only dCompletionLength entries. 2 of 3
		// floats stay a float array, while 1 of 2 ints becomes a single INT.
		EqCall.Tine2Doocs(t, d, true);
		assertEquals(0, d.error());
		assertEquals(eq_rpc.DATA_A_FLOAT, d.type());
		assertEquals(2, d.length());
		t = new TDataType(new int[] {5, 6});
		t.dCompletionLength = 1;
		EqCall.Tine2Doocs(t, d, true);
		assertEquals(eq_rpc.DATA_INT, d.type());
		assertEquals(5, d.get_int());
		EqCall.Tine2Doocs(new TDataType("text"), d, true);
		assertEquals("text", d.get_string());
	}

	@Test
	public void blockSurvivesTheWire() throws Exception {
		EqData d = new EqData();
		dXYZS x = new dXYZS();
		x.x = 1f;
		x.y = -2f;
		x.z = 125.4f;
		x.status = 3;
		x.loc = "7DBC2".getBytes();
		// Setting the XYZS at index 1 makes a two-entry array, as the length of 2 after decoding
		// shows.
		d.set(x, 1);
		d.set_time(1234);
		XdrBufferEncodingStream enc = new XdrBufferEncodingStream(4096);
		// The block is encoded into a 4096-byte XDR buffer, then decoded into a new block and
		// wrapped. Type, time, length and the entry fields must all come back unchanged.
		enc.beginEncoding(null, 0);
		d.get_Block().xdrEncode(enc);
		enc.endEncoding();
		XdrBufferDecodingStream dec = new XdrBufferDecodingStream(enc.getXdrData(), enc.getXdrLength());
		dec.beginDecoding();
		EqDataBlock b = new EqDataBlock();
		b.xdrDecode(dec);
		EqData r = new EqData(b);
		assertEquals(eq_rpc.DATA_A_XYZS, r.type());
		assertEquals(1234, r.get_time());
		assertEquals(2, r.length());
		dXYZS y = r.get_xyzs(1);
		assertEquals(125.4f, y.z, 0f);
		assertEquals(3, y.status);
		assertArrayEquals("7DBC2".getBytes(), y.loc);
	}
}
