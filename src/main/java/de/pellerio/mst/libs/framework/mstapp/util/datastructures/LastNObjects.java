package de.pellerio.mst.libs.framework.mstapp.util.datastructures;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Ringpuffer der letzten N Objekte. Index 0 ist der aelteste Eintrag.
 */
public class LastNObjects<E> {

	private final Object[] ring;
	private int first = 0;
	private int size = 0;

	public LastNObjects(final int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("Die Kapazitaet muss mindestens 1 sein: " + capacity);
		}
		ring = new Object[capacity];
	}

	/**
	 * Uebernimmt die neuesten Eintraege von other, soweit die neue Kapazitaet reicht.
	 */
	public LastNObjects(final int capacity, final LastNObjects<E> other) {
		this(capacity);
		final int skip = Math.max(0, other.getSize() - capacity);
		for (int i = skip; i < other.getSize(); i++) {
			addElement(other.getElementAt(i));
		}
	}

	public synchronized int getSize() {
		return size;
	}

	public int getCapacity() {
		return ring.length;
	}

	@SuppressWarnings("unchecked")
	public synchronized E getElementAt(final int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + ", Groesse " + size);
		}
		return (E) ring[(first + index) % ring.length];
	}

	/**
	 * @return false, wenn dafuer der aelteste Eintrag verdraengt wurde.
	 */
	public synchronized boolean addElement(final E element) {
		if (size < ring.length) {
			ring[(first + size) % ring.length] = element;
			size++;
			return true;
		}
		ring[first] = element;
		first = (first + 1) % ring.length;
		return false;
	}

	/**
	 * @return eine Kopie der Eintraege, der aelteste zuerst.
	 */
	public synchronized List<E> getEntries() {
		final List<E> list = new ArrayList<E>(size);
		for (int i = 0; i < size; i++) {
			list.add(getElementAt(i));
		}
		return list;
	}
}
