/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.ListenerList), written from the callers of this tree.
 */
package com.cosylab.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A thread-safe list of listeners of one type. toArray() returns an array of that type, so the callers
 * can cast it to their listener array and notify without holding the lock.
 */
public class ListenerList implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<?> listenerType;
	private final List<Object> listeners = new ArrayList<>();

	/**
	 * Creates an empty list for listeners of the given type.
	 */
	public ListenerList(Class<?> listenerType) {
		this.listenerType = listenerType;
	}

	/**
	 * Adds the listener unless it is already in the list.
	 * @throws IllegalArgumentException if it is not of the list's type
	 */
	public synchronized boolean add(Object listener) {
		if (listener == null || listeners.contains(listener)) {
			return false;
		}
		if (!listenerType.isInstance(listener)) {
			throw new IllegalArgumentException("Listener " + listener + " is not a " + listenerType.getName());
		}
		return listeners.add(listener);
	}

	/** Removes the listener, returns whether it was in the list. */
	public synchronized boolean remove(Object listener) {
		return listeners.remove(listener);
	}

	public synchronized int size() {
		return listeners.size();
	}

	/** Returns the listeners in an array whose component type is the listener type. */
	public synchronized Object[] toArray() {
		return listeners.toArray((Object[]) Array.newInstance(listenerType, listeners.size()));
	}

	/** Returns the listeners in the given array, or in a new one of its type when it is too small. */
	public synchronized Object[] toArray(Object[] a) {
		return listeners.toArray(a);
	}

	/** Returns a stream over a snapshot of the listeners. */
	public Stream<Object> stream() {
		return Stream.of(toArray());
	}
}
