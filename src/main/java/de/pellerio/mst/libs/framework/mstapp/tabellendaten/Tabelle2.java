package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.AEntry2;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link Tabelle} mit einem zweiten Schlüssel, über den ebenfalls effizient
 * gesucht werden kann.
 */
public class Tabelle2<K1 extends Comparable<K1>, K2 extends Comparable<K2>, E extends AEntry2<K1, K2>> //
		extends Tabelle<K1, E> {

	/** Alle Eintraege in der Tabelle mit dem zweiten Schluessel als Key. */
	protected Map<K2, E> entries2 = new TreeMap<K2, E>();

	/**
	 * Konstruktor, analog zum Tabelle Konstruktur.
	 * 
	 * @param tabId
	 *            TabellenId.
	 */
	public Tabelle2(final String tabId) {
		super(tabId);
	}

	/*-------------------------------------------------------------------------------------
	 * Key zwei
	 *-------------------------------------------------------------------------------------*/

	/**
	 * @param key2
	 *            zu prüfender Schlüssel.
	 * 
	 * @return <code>true</code> wenn dieser Schlüssel einen Eintrag hat.
	 */
	public final boolean containsKey2(final K2 key2) {
		return entries2.containsKey(key2);
	}

	/**
	 * Liefert einen Eintrag anhand des zweiten Schlüssels.
	 * Ist keiner vorhanden wird <code>null</code> geliefert.
	 *
	 * @param key2
	 *            Schlüssel dessen Wert gesucht wird.
	 *
	 * @return Eintrag.
	 */
	public final E getEntry2(final K2 key2) {
		return entries2.get(key2);
	}

	/**
	 * Iterator über die Zeilen, geordnet nach dem zweiten Schlüssel. Das
	 * Iterator Objekt ist <em>read only</em>.
	 *
	 * @see #iterator()
	 *
	 * @return Iterator über alle Zeilen der Tabelle, nur TabellenZeile Objekte.
	 */
	public final Iterator<E> iterator2() {
		// Same rows as iterator(), ordered by the second key.
		final Map<K2, E> unmodifiableMap = Collections.unmodifiableMap(entries2);
		return unmodifiableMap.values().iterator();
	}

	/*-------------------------------------------------------------------------------------
	 * Add
	 *-------------------------------------------------------------------------------------*/

	/**
	 * Kann in der INI-Datei eine Zeile zur Tabelle legen.
	 *
	 * @param zeile
	 *            die neue Zeile. Darf nicht <code>null</code> sein und weder <code>zeile.getKey()</code> noch der zweite
	 *            Schlüssel dürfen schon enthalten sein.
	 *
	 * @return true bei Erfolg
	 *
	 * @throws IllegalArgumentException
	 *             wenn die Daten nicht konsistent sind.
	 */
	@Override
	@Deprecated
	public boolean add(final E zeile) {
		final K2 key2 = zeile == null ? null : zeile.getKey2();
		// A duplicate second key throws before anything is stored. The earlier row keeps its place in entries2.
		if (zeile != null && this.containsKey2(key2)) {
			final String msg = "Key2 " + key2 + " existiert schon in der Tabelle," //
					+ " neuer Eintrag wird ignoriert.";
			final IllegalArgumentException e = new IllegalArgumentException(msg);
			Logger.SWFW.error(msg, e);
			throw e;
		}

		// super.add does the null and first-key checks and stores the row in entries.
		super.add(zeile);
		this.entries2.put(key2, zeile);

		/* Remember first entry, even when this is not our table type (so we have a template later on). */
		if (firstEntry == null) {
			firstEntry = zeile;
		}

		return true;
	}

}
