/*
 * Checks TStructRegistry through TTaggedStructure. Instances of Reading register one layout for
 * their tag, and the registry reports its size and field list. A layout registered directly for a
 * server is found by tag, with or without the server. A structure built from the tag alone decodes
 * the bytes a Reading wrote. The registry is reached through static calls, and each test uses its
 * own tag: ReadingA, ReadingB or Mixed.
 */
package de.pellerio.tine.structUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.types.NAME64DBLDBL;

import org.junit.Test;

/**
 * Tagged structures register their layout in TStructRegistry; a bare structure made with the tag
 * alone takes the registered fields.
 */
public class TaggedStructureRegistryTest {

	/** A structure as the applications declare them (SineInfo-like); closed on first use. */
	static class Reading extends TTaggedStructure {
		/**
		 * The constructor adds the fields in this order, and the registration lists them in the
		 * same order, so count is entry 1.
		 */
		final float[] value = new float[2];
		final int[] count = new int[1];
		final char[] text = new char[8];

		Reading(String tag) {
			super(tag);
			addField(value, "value");
			addField(count, "count");
			addField(text, "text");
		}
	}

	@Test
	public void instancesRegisterOneLayout() {
		// Three instances with one tag still give one layout of three fields.
		Reading[] r = { new Reading("ReadingA"), new Reading("ReadingA"), new Reading("ReadingA") };
		// registered but not closed yet: get() closes it ("autoregistration")
		assertFalse(TStructRegistry.contains("ReadingA"));
		assertEquals(3, TStructRegistry.get("ReadingA").getFields().size());
		assertTrue(TStructRegistry.contains("ReadingA"));
		// 2 * 4 for the two floats, 4 for the int and 8 for the eight chars make 20 bytes, so each
		// char counts as one byte.
		assertEquals(2 * 4 + 4 + 8, TStructRegistry.getSizeInBytes("ReadingA"));
		NAME64DBLDBL[] f = TStructRegistry.getStructureRegistration("ReadingA");
		assertEquals(3, f.length);
		assertEquals("count", f[1].name);
		assertEquals(3, (int) f[1].d1val);
		assertEquals(8, (int) f[2].d2val);
		// A layout of plain arrays is not complex, while the Mixed layout below is.
		assertFalse(TStructRegistry.get("ReadingA").isComplex());
		assertEquals(3, r.length);
	}

	@Test
	public void unknownTagsAndServerLayouts() {
		// An unknown tag gives -1 for the size and null for the layout.
		assertEquals(-1, TStructRegistry.getSizeInBytes("Nothing"));
		assertNull(TStructRegistry.get("Nothing", "TEST", "SineServer"));
		TStructRegistry.register("TEST", "SineServer", "Mixed", new NAME64DBLDBL[] {
				new NAME64DBLDBL("pos", 40, 2), new NAME64DBLDBL("id", 3, 1) });
		// The two fields registered above are expected to take 2 * 16 + 4 = 36 bytes.
		assertEquals(2 * 16 + 4, TStructRegistry.getSizeInBytes("Mixed", "TEST", "SineServer"));
		assertTrue(TStructRegistry.get("Mixed").isComplex());
		// A layout registered for TEST and SineServer is found by tag alone and by the
		// "/TEST/SineServer" address form.
		assertEquals("id", TStructRegistry.getStructureRegistration("Mixed", "/TEST/SineServer")[1].name);
	}

	@Test
	public void bareStructureDecodesWithTheRegisteredFields() {
		Reading src = new Reading("ReadingB");
		src.value[0] = 1.5f;
		src.value[1] = -2f;
		src.count[0] = 7;
		"hello".getChars(0, 5, src.text, 0);
		// bare decodes a copy of wire, so wire stays unchanged for the round-trip comparison at
		// the end.
		byte[] wire = src.toByteArray();

		TTaggedStructure bare = new TTaggedStructure("ReadingB");
		// The bare structure takes its size from the ReadingB layout that the Reading constructor
		// registered.
		assertEquals(wire.length, bare.getSizeInBytes());
		bare.toStruct(wire.clone());
		assertArrayEquals(new float[] { 1.5f, -2f }, (float[]) bare.getFieldValue("value"), 0);
		assertArrayEquals(new int[] { 7 }, (int[]) bare.getFieldValue("count"));
		// The char field comes back as a String of the written text, and a name not in the layout
		// gives null.
		assertEquals("hello", bare.getFieldValue("text"));
		assertNull(bare.getFieldValue("missing"));
		assertArrayEquals(wire, bare.toByteArray());
	}
}
