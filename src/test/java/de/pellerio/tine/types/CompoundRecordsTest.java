/*
 * Checks that the fixed-layout record types write little-endian bytes with fields in declaration
 * order and that toStruct reads the same values back. Each test either builds the expected bytes
 * with le and compares them with toByteArray, or feeds toByteArray output back through toStruct
 * and reads the fields. The tests share no state, so they run in any order.
 */
package de.pellerio.tine.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.endianUtils.Swap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The wire layout of the fixed records: little-endian like the first commit's serializers, fields in
 * declaration order, names zero-padded to their width.
 */
public class CompoundRecordsTest {

	/**
	 * Returns a zero-filled buffer of n bytes set to little-endian order. The puts fill it from
	 * position 0, so array() gives the expected wire bytes, and any unwritten tail stays zero.
	 */
	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void swapProducesLittleEndianValues() {
		// On an int, Swap reverses the four bytes: 0x01020304 becomes 0x04030201.
		assertEquals(0x04030201, Swap.Long(0x01020304));
		assertEquals((short) 0x0201, Swap.Short((short) 0x0102));
		// On double and float, Swap returns byte arrays, which are compared with the little-endian
		// encoding.
		assertArrayEquals(le(8).putDouble(-1.5e-7).array(), Swap.Double(-1.5e-7));
		assertArrayEquals(le(4).putFloat(3.25f).array(), Swap.Float(3.25f));
		// Applying Swap twice passes the array to the byte overload, which turns it back into the
		// original value.
		assertEquals(-1.5e-7, Swap.Double(Swap.Double(-1.5e-7)), 0);
		assertEquals(3.25f, Swap.Float(Swap.Float(3.25f)), 0);
	}

	@Test
	public void existingAndNewRecordsShareTheLayout() {
		// DBLINT (first commit, DataOutputStream + Swap) and NAME64DBL (ByteBuffer) both write LE
		assertArrayEquals(le(12).putDouble(2.5).putInt(-7).array(), new DBLINT(2.5, -7).toByteArray());
		NAME64DBL n = new NAME64DBL("pump", 1.25);
		// The name goes in at offset 0 and the rest of the 64-byte name field stays zero. Position
		// 64 is where the double starts, for 72 bytes in all.
		ByteBuffer b = le(72).put("pump".getBytes());
		b.position(64);
		assertArrayEquals(b.putDouble(1.25).array(), n.toByteArray());
	}

	@Test
	public void recordsRoundTripThroughAByteBuffer() {
		USTRING u = new USTRING();
		u.str = "mbar";
		u.ival = 3;
		u.f1val = 1e-9f;
		u.f2val = 1e-7f;
		u.tm = 1.7e9;
		// Copying the record 4 bytes into a larger array checks that toStruct reads from its
		// offset argument and not from 0.
		byte[] payload = new byte[4 + USTRING.sizeInBytes];
		System.arraycopy(u.toByteArray(), 0, payload, 4, USTRING.sizeInBytes);
		USTRING back = new USTRING();
		back.toStruct(payload, 4);
		assertEquals("mbar, 3, 1.0E-9, 1.0E-7, 1.7E9", back.toString());

		ADDRESS a = new ADDRESS(1, 2, 3, 4);
		INTINTINTINT i4 = new INTINTINTINT();
		// The ADDRESS bytes are read as an INTINTINTINT record, so the two types share the layout
		// of four ints, and the fourth field comes back as 4.
		i4.hByteArray = a.toByteArray();
		i4.toStruct();
		assertEquals(4, i4.i4val);
		assertEquals(29, a.getFormat());
	}

	@Test
	public void namesAreCutToTheirWidthAndEndAtTheFirstZero() {
		NAME16I n = new NAME16I("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 42);
		byte[] b = n.toByteArray();
		// 16 name bytes plus a 4-byte int make 20, so the 26-letter name is cut to its first 16
		// letters.
		assertEquals(20, b.length);
		NAMEINT back = new NAME16I();
		back.hByteArray = b;
		back.toStruct();
		assertEquals("ABCDEFGHIJKLMNOP", back.getName());
		assertEquals(42, back.getIntegerValue());

		NAME32 s = new NAME32();
		// Reading stops at the embedded zero byte, so the "junk" after it is not part of the name.
		s.hByteArray = new NAME32("on\0junk").toByteArray();
		s.toStruct();
		assertEquals("on", s.name);
		// A NAME64 and a NAME16 are expected to be equal here, with the trailing space of "on "
		// not counted.
		assertEquals(new NAME64("on"), new NAME16("on "));
	}

	@Test
	public void fieldSeparatorShapesTheText() {
		DBLDBL d = new DBLDBL(1.0, 2.0);
		d.setFieldSeparator(" | ");
		assertEquals("1.0 | 2.0", d.toString());
		NAME64DBLDBL n = new NAME64DBLDBL("x", 1, 2);
		// As the expected text shows, a null separator falls back to ", ".
		n.setFieldSeparator(null);
		assertEquals("x, 1.0, 2.0", n.toString());
	}

	@Test
	public void imageHeadersAndFrameRoundTrip() {
		IMAGE img = new IMAGE(6);
		img.getSourceHeader().cameraPortName = "cam1";
		// 0xfffffffe is above Integer.MAX_VALUE, so the round trip checks that the port id comes
		// back as an unsigned 32-bit value in a long.
		img.getSourceHeader().cameraPortId = 0xfffffffeL;
		img.getFrameHeader().sourceWidth = 3;
		img.getFrameHeader().sourceHeight = 2;
		img.getFrameHeader().xScale = 0.5f;
		img.getFrameHeader().appendedFrameSize = 6;
		System.arraycopy(new byte[] { 1, 2, 3, 4, 5, 6 }, 0, img.getImageFrameBuffer(), 0, 6);
		byte[] wire = img.toByteArray();
		// The wire holds HEADER_SIZE bytes for the headers, followed by the 6 frame bytes.
		assertEquals(IMAGE.HEADER_SIZE + 6, wire.length);

		byte[] buffer = new byte[100];
		IMAGE back = new IMAGE();
		// back is given a 100-byte buffer of the caller's. The asserts expect toStruct to keep
		// that same array (equals on arrays is identity) and copy the 6 frame bytes into its
		// start.
		back.setImageFrameBuffer(buffer);
		back.toStruct(wire);
		assertEquals(buffer, back.getImageFrameBuffer());
		assertEquals(6, buffer[5]);
		assertEquals("cam1", back.getSourceHeader().cameraPortName);
		assertEquals(0xfffffffeL, back.getSourceHeader().cameraPortId);
		assertEquals(2, back.getFrameHeader().sourceHeight);
		assertEquals(0.5f, back.getFrameHeader().xScale, 0);
	}

	@Test
	public void historyRecordIsTimeStampThenValue() {
		TDataType value = new TDataType(new float[] { 1.5f, 2.5f });
		value.dTimestamp = 1234567;
		byte[] wire = new HISTORY(value).toByteArray();
		// The timestamp 1234567 goes out as the double 1234.567, then the two floats follow: 8 + 4
		// + 4 = 16 bytes.
		assertArrayEquals(le(16).putDouble(1234.567).putFloat(1.5f).putFloat(2.5f).array(), wire);
		// The target already holds a float[2], which gives toStruct the type and count to read
		// into.
		HISTORY back = new HISTORY(new TDataType(new float[2]));
		back.toStruct(wire, 0);
		assertEquals(1234567, back.getDataObject().dTimestamp);
		assertArrayEquals(new float[] { 1.5f, 2.5f }, (float[]) back.getDataObject().getDataObject(), 0);
	}
}
