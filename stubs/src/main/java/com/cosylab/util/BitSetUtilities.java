/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.BitSetUtilities), written from the callers of this tree.
 */
package com.cosylab.util;

import java.util.BitSet;

/**
 * Bit set conversions.
 */
public final class BitSetUtilities {

	private BitSetUtilities() {
	}

	/** Returns a bit set whose bit i is bit i of the value. */
	public static BitSet forLong(long value) {
		return BitSet.valueOf(new long[] { value });
	}
}
