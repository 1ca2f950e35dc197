/*
 * Keeps a set of AWT components, each tied to an OpModeListe, and pushes a boolean to each of them
 * when the operating mode changes. The boolean is true when the current OpMode is in that
 * component's list. Subclasses decide what the boolean means through setValue(Component, boolean).
 * The mode arrives through setOpMode or the IOpModeObserver callback, and a newly added component
 * is set at once from the last known mode.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.awt.Component;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

abstract class ASetComponentValueByOpModeAndListe implements IOpModeObserver {

	class Entry {

		private Component component;
		private OpModeListe opModeListe;

		Entry(Component component, OpModeListe opModeListe) {
			this.component = component;
			this.opModeListe = opModeListe;
		}
	}

	/**
	 * Entry does not override equals or hashCode, so entries are matched by identity; lookups by
	 * component go through getEntryForComponent.
	 */
	private Set<Entry> entries = new HashSet<Entry>();

	private OpMode lastOpMode;

	/**
	 * Calls setOpMode while the set is still empty, so only lastOpMode is stored; a null mode
	 * throws here.
	 */
	public ASetComponentValueByOpModeAndListe(OpMode opMode) {
		this.setOpMode(opMode);
	}

	abstract void setValue(Component component, boolean value);

	/**
	 * Null components, null lists, OpModeListe.EMPTY_LISTE and components already registered are
	 * logged and ignored, so each component has at most one entry.
	 */
	public final void add(Component component, OpModeListe opModeListe) {

		if (component == null) {
			Logger.SWFW.warn("Strange usage component is empty");
			return;
		}

		if (opModeListe == null) {
			Logger.SWFW.warn("Strange usage opModeListe is empty");
			return;
		}

		if (opModeListe == OpModeListe.EMPTY_LISTE) {
			Logger
					.SWFW
					.warn("Strange usage opModeListe is OpModeListe.EMPTY_LISTE");
			return;
		}

		if (hasComponent(component)) {
			Logger.SWFW.warn("Strange usage opModeListe is Component "
					+ component + " schon konfiguriert.");
			return;
		}

		final Entry entry = new Entry(component, opModeListe);
		setValue(entry, lastOpMode);
		entries.add(entry);
	}

	public final void remove(Component component) {
		// An unknown component yields a null entry, which the set does not find, so nothing is
		// removed.
		entries.remove(getEntryForComponent(component));
	}

	private Entry getEntryForComponent(Component component) {
		Entry resEntry = null;

		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			Entry element = (Entry) iter.next();
			// Compares by reference, not by equals.
			if (element.component == component) {
				resEntry = element;
				break;
			}
		}

		return resEntry;
	}

	public final boolean hasComponent(Component component) {
		return null != getEntryForComponent(component);
	}

	public final void setOpMode(OpMode opMode) {
		if (opMode == null) {
			throw new NullPointerException("opMode can not be null");
		}

		// Repeating the current mode does nothing, so components are only updated on a real
		// change.
		if (this.lastOpMode == opMode) {
			return;
		}

		this.lastOpMode = opMode;
		fireOpModeChanged(opMode);
	}

	// IMPLEMENT: IOpModeObserver
	public void onOpModeChange(OpMode opMode) {
		this.setOpMode(opMode);
	}

	private void fireOpModeChanged(OpMode opMode) {
		for (Iterator iter = this.entries.iterator(); iter.hasNext();) {
			final Entry element = (Entry) iter.next();
			setValue(element, opMode);
		}

	}

	private final void setValue(Entry entry, OpMode opMode) {
		for (int i = 0; i < OpModeListe.VALUES.length; i++) {
			final boolean b = entry.opModeListe.isInList(opMode);
			setValue(entry.component, b);
		}
	}
}
