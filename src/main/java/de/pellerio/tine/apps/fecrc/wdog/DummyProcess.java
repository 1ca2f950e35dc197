/*
 * A placeholder Process that carries only a name: it passes empty arrays and index 0 to the
 * superclass, and instances with equal names are equal.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import de.pellerio.tine.bitfieldUtils.TBitfield;

class DummyProcess extends Process {

	private static final int[] INT_EMPTY = new int[0];
	private static final double[] DBL_EMPTY = new double[0];
	private static final long[] LONG_EMPTY = new long[0];
	private static final TBitfield[] BF_EMPTY = new TBitfield[0];
	private static final ProcessInfo[] PI_EMPTY = new ProcessInfo[0];

	private final String name;

	/**
	 * The empty arrays are shared static instances, so creating many placeholders allocates no
	 * per-instance arrays.
	 */
	DummyProcess(String name) {
		super(name, 0, 0, INT_EMPTY, DBL_EMPTY, INT_EMPTY, INT_EMPTY, INT_EMPTY, INT_EMPTY, LONG_EMPTY, LONG_EMPTY, INT_EMPTY, BF_EMPTY,
				LONG_EMPTY, LONG_EMPTY, INT_EMPTY, PI_EMPTY);

		this.name = name;
	}
	
	/**
	 * Overridden because the inherited getName reads processInfo[0], which an empty array does not
	 * have.
	 */
	@Override public String getName() {
		return name;
	}

	@Override public int hashCode() {
		return getName().hashCode();
	}

	@Override public boolean equals(Object obj) {
		if(obj instanceof DummyProcess)
			return getName().equals(((DummyProcess) obj).getName());
		return false;
	}

}
