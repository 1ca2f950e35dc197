/*
 * Registers a bitfield layout under a tag and checks that named fields are the masked, shifted
 * bits of the raw value, including copying, byte output and an unregistered tag.
 */
package de.pellerio.tine.bitfieldUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Named fields of a bitfield are the masked bits of its raw value.
 */
public class TBitfieldTest {

	@Test
	public void fieldsAreMaskedAndShifted() {
		TBitfieldRegistry.register("Sts16", (short) 51, new String[] { "Running", "Mode", "Top" },
				new long[] { 0x1, 0x70, 0x8000 });
		TBitfield b = new TBitfield("Sts16", (short) 51);
		// The bytes are read low byte first: 0x51 and 0x80 give 0x8051, so Running is 0x8051&0x1 =
		// 1, Mode is (0x51&0x70)>>4 = 5 and Top is 1.
		b.hByteArray = new byte[] { 0x51, (byte) 0x80 };
		b.toStruct();
		assertEquals(0x8051, b.getValue());
		assertEquals(1, b.getField("Running"));
		assertEquals(5, b.getField("Mode"));
		assertEquals(1, b.getField("Top"));
		assertEquals(0, b.getField("NoSuchField"));
		assertEquals("Running=1, Mode=5, Top=1", b.toString());

		TBitfield copy = new TBitfield(b);
		// 0x20&0x70 shifted right by 4 gives Mode 2, and the two-byte output is low byte first.
		copy.setValue(0x20);
		assertEquals(2, copy.getField("Mode"));
		assertArrayEquals(new byte[] { 0x20, 0 }, copy.toByteArray());
		assertEquals(3, copy.getFields().length);
	}

	@Test
	public void unregisteredTagHasNoFields() {
		assertNull(TBitfieldRegistry.getBitfield("NotThere"));
		TBitfield b = new TBitfield("NotThere", (short) 53);
		b.setValue(-1L);
		// With no registered layout the value takes 8 bytes and prints as a plain number.
		assertEquals(8, b.toByteArray().length);
		assertEquals("-1", b.toString());
	}
}
