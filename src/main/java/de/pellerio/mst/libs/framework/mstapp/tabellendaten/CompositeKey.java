package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import java.util.Arrays;

/**
 * Zusammengesetzter schlüssel.
 */
public class CompositeKey implements Comparable {
	/** Schlüsselkomponenten. */
	private final Comparable[] keys;

	/**
	 * Konstruktor mit mindestens einem Schlüssel. Weitere Schlüssel sind
	 * optional.
	 * 
	 * @param keys
	 *            Schlüssel, mindestens einer.
	 */
	public CompositeKey(final Comparable... keys) {
		super();
		// A call with no arguments is rejected. An explicit null array throws NullPointerException
		// here.
		if (keys.length < 1) {
			throw new IllegalArgumentException("Es braucht mindestens einen key.");
		}
		// The array is cloned so later changes to the caller's array cannot change this key or its
		// hash.
		this.keys = (Comparable[]) keys.clone();
	}

	/**
	 * comapareTo.
	 * 
	 * {@inheritDoc }
	 * 
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	public int compareTo(final Object other) {
		// Any argument that is not a CompositeKey throws ClassCastException.
		return compareTo((CompositeKey) other);
	}

	/**
	 * Vergleich mit einem andereren Composite Key.
	 * 
	 * @param other
	 *            anderes Objekt.
	 * 
	 * @return negativ wenn this vor other liegt, positiv wenn other vor this
	 *         liegt, 0 wenn beide gleich sind.
	 */
	public int compareTo(final CompositeKey other) {
		// Components are compared over the common prefix. If that prefix is equal, the shorter key
		// sorts first, so (1,2) comes before (1,2,0).
		final int n = Math.min(getNSchluessel(), other.getNSchluessel());
		for (int i = 0; i < n; i++) {
			final int partialResult = componentCompareTo(other, i);
			if (partialResult != 0) {
				/* We already have our result, bail out early. */
				return partialResult;
			}
		}
		return Integer.valueOf(getNSchluessel()).compareTo(Integer.valueOf(other.getNSchluessel()));
	}

	/**
	 * Vergleiche einer Komponente.
	 * 
	 * @param other
	 *            anderes Objekt.
	 * @param i
	 *            Index der zu vergleichenden Komponente.
	 * 
	 * @return negativ wenn this vor other liegt, positiv wenn other vor this
	 *         liegt, 0 wenn beide gleich sind.
	 */
	private int componentCompareTo(final CompositeKey other, final int i) {
		// Components at the same index must be mutually comparable. A null component in this key
		// throws NullPointerException.
		return keys[i].compareTo(other.keys[i]);
	}

	/**
	 * @return Anzahl der Schlüssel.
	 */
	public final int getNSchluessel() {
		return keys.length;
	}

	/**
	 * @param index
	 *            Spaltennummer der gesuchten Komponente.
	 * 
	 * @return key Gesuchte Komponente.
	 */
	public final Comparable getKey(final int index) {
		return getKeys()[index];
	}

	/**
	 * @return Liste aller Komponenten.
	 */
	public final Comparable[] getKeys() {
		// This returns a copy, so every getKey call clones the whole array.
		return keys.clone();
	}

	/**
	 * Gleich, wenn die beiden Schlüssel in allen Komponenten gleich sind.
	 * 
	 * @param obj
	 *            zu vergleichendes Objekt.
	 * 
	 * @return <code>true</code> wenn die Schlüssel gleich sind.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof CompositeKey) {
			// Element-wise equals, consistent with hashCode.
			return Arrays.equals(keys, ((CompositeKey) obj).keys);
		} else {
			return false;
		}
	}

	/**
	 * Hashcode.
	 * 
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(keys);
	}

	@Override
	public String toString() {
		return "CompositeKey: " + Arrays.asList(keys).toString();
	}

}
