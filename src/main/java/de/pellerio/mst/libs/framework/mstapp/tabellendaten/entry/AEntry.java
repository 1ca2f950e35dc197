/*
 * Base for table entries ordered by a comparable key, with a separate subclass check of whether
 * two entries hold equal values. Subclasses may store constructor arguments they cannot map, and
 * storing them logs a warning.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.util.Arrays;

public abstract class AEntry<K extends Comparable<K>> implements Comparable<AEntry<K>> {
	private Object[] unsupportedExtraParams = null;

	public abstract K getKey();

	public abstract boolean inSeinenWertenGleich(AEntry<K> otherEntry);

	@Override
	public int compareTo(AEntry<K> entry) {
		// Order depends on the keys only, so two entries with equal keys compare as 0 even if
		// their values differ.
		return getKey().compareTo(entry.getKey());
	}

	public void handleUnsupportedExtraParams(AEntry<K> source, Object[] unsupportedExtraParams) {
		this.unsupportedExtraParams = unsupportedExtraParams;

		Logger.SWFW.warn(source.getClass().getName() + " got unsupported Parameters:\n"
				+ Arrays.toString(unsupportedExtraParams));
	}

	public final Object[] getUnsupportedExtraParams() {
		return unsupportedExtraParams;
	}

	public final boolean hasUnsupportedExtraParams() {
		return getUnsupportedExtraParams() != null;
	}
}
