/*
 * Adds a second comparable key next to the primary key that is used for ordering.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

public abstract class AEntry2<K1 extends Comparable<K1>, K2 extends Comparable<K2>> extends AEntry<K1> {
	public abstract K2 getKey2();
}
