package de.pellerio.mst.libs.framework.mstapp.logging.gui;

import de.pellerio.mst.libs.framework.mstapp.util.datastructures.LastNObjects;
import de.pellerio.mst.libs.framework.mstapp.util.xml.AXmlBeschreibung;
import de.pellerio.mst.libs.framework.mstapp.util.xml.IXmlBeschreibung;

import java.util.List;

import javax.swing.AbstractListModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Eine ListModel implelemntiert {@link javax.swing.AbstractListModel} welche sich die letzten in diesem Model stehenden
 * Zeilen merkt der Höchstgroße dieses Modles ist individuell konfigurierbar, auch zur Laufzeit.
 */
public class LogMsgListModel<E> extends AbstractListModel {

	//
	// Konstanten
	//

	public static final int DEFAULT_SIZE = 100;

	public static final String NAME = "LogMsgListModel";

	private static final long serialVersionUID = 1L;

	//
	// Attribute
	//

	/** Puffer für die darzustellenden Nachrichten. */
	private LastNObjects<E> buffer;

	/** Die Beschreibung zu diesem Objekt. */
	public IXmlBeschreibung BESCHREIBUNG = new AXmlBeschreibung() {

		public Element getBeschreibungAsElement(Document document) {
			// Without a document one is created. If that also fails, null is returned.
			if (document == null) {
				document = createDocument();
			}

			if (document == null) {
				return null;
			}

			Element element = document.createElement(NAME);
			element.setAttribute("size", Long.toString(LogMsgListModel.this.getSize()));
			element.setAttribute("capacity", Long.toString(LogMsgListModel.this.getCapacity()));

			return element;
		}
	};

	//
	// Konstruktoren
	//

	/**
	 * Eine ListModel für aktuelle Log-Einträge, diese werden unverändert dargestellt. Die letzten Einträge dieses
	 * Modles
	 * 
	 * @param newCapacity
	 *            Die Anzahl der Einträge die hier berücksichtigt werden (höhte anzahl der dargestellten Elemente).
	 */
	public LogMsgListModel(int newCapacity) {
		buffer = new LastNObjects<E>(newCapacity);
	}

	/**
	 * Eine ListModel für aktuelle Log-Einträge, diese werden unverändert dargestellt. Die letzten Einträge dieses
	 * Modles
	 */
	public LogMsgListModel() {
		this(DEFAULT_SIZE);
	}

	//
	// implementierte Methoden der Abstrakten Basisklasse AbstractListModel
	//

	/** Wenigstens Logging-Einträge seit dem letzen Löschen. */
	public synchronized int getSize() {
		return buffer.getSize();
	}

	/** Die angeforderten Element, mit Index 0 = ältester Eintrag. */
	public synchronized E getElementAt(int index) {
		return buffer.getElementAt(index);
	}

	//
	// Öffentliche Methoden
	//

	/** Der gespeicherte Umfang der bisherigen Einträge. */
	public synchronized int getCapacity() {
		return buffer.getCapacity();
	}

	/** Setzt den Umfang der gespeicherten Element neu. */
	public synchronized void setCapacity(int newCapacity) {
		int oldS = buffer.getCapacity();
		if (oldS == newCapacity) {
			return; // no change -> do nothing
		} else {
			// The buffer is rebuilt with the new capacity from the old one. Events are based on
			// the size: oldest entries that no longer fit are reported as removed from index 0,
			// and a larger capacity alone adds no entries.
			int oldSize = buffer.getSize();
			buffer = new LastNObjects<E>(newCapacity, buffer);
			int newSize = buffer.getSize();

			if (oldSize > newSize) {
				fireIntervalRemoved(this, 0, (oldSize - newSize - 1));
			} else if (oldSize < newSize) {
				fireIntervalAdded(this, oldSize, (newSize - 1));
			}
		}
	}

	/** Ein neuer Eintrag wird angehangen. */
	public synchronized void addElement(E obj) {
		// The index is read after adding, so it points at the last entry.
		boolean added = buffer.addElement(obj);

		int index = buffer.getSize() - 1;

		if (added) {
			fireIntervalAdded(this, index, index);
		} else {
			// If the buffer reports no growth, the whole range 0..index is reported as changed
			// instead of a single insertion.
			fireContentsChanged(this, 0, index);
		}
	}

	/** Alles wird gelöscht. */
	public synchronized void clear() {
		int s = getSize();
		// An empty model keeps its buffer and fires nothing, since a removal from 0 to -1 would be
		// an invalid interval.
		if (s <= 0) {
			return;
		}

		// A fresh buffer with the same capacity replaces the old one, and then all former indices
		// 0..s-1 are reported removed.
		buffer = new LastNObjects<E>(getCapacity());

		fireIntervalRemoved(this, 0, s - 1);
	}

	/** Liste der möglichen Einträge dieser Liste. */
	public List<E> getEntries() {
		return buffer.getEntries();
	}

	/** Holt ein bestimmtes Eintrag aus der Liste. */
	public E getEntry(int index) {
		return buffer.getElementAt(index);
	}

}
