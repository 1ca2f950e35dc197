package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import de.pellerio.mst.libs.framework.mstapp.ini.IIniFileRoot;
import de.pellerio.mst.libs.framework.mstapp.ini.XMLUtil;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.AEntry;
import de.pellerio.mst.libs.framework.mstapp.util.reflection.ISpaltenInfo;
import de.pellerio.mst.libs.framework.mstapp.util.reflection.PublicFields;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table of entries sorted by key K. It is also its own ini content root.
 */
public class Tabelle<K extends Comparable<K>, E extends AEntry<K>> //
		implements //
		Iterable<E>, //
		IIniFileRoot //
{
	/** Prefix for the NO_TABID constructor */
	private static final String NO_TABID_PREFIX = "NO ID SET. ";

	/** Reference to the Spaltenhandler. */
	private SoftReference<ISpaltenInfo<E>> spaltenRef;

	/** Alle Eintraege in der Tabelle, nach Schluessel. */
	protected Map<K, E> entries;
	/** TabellenId */
	protected String tabId;

	/** Der erste Eintrag war der erste von uns geladene, wir halten ihn für den Tabellentyp typisch. */
	protected E firstEntry;

	public Tabelle() {
		// The generated id counts the loaded tables, e.g. "NO ID SET. 3". Two tables built while
		// the count is unchanged get the same id.
		this(NO_TABID_PREFIX + AlleTabellen.size());
	}

	public Tabelle(final String tabId) {
		/* Handle null tabId (do nothing before this!). */
		if (tabId == null) {
			throw new NullPointerException("TabellenId ist null.");
		} else if (tabId.length() == 0) {
			throw new IllegalArgumentException("TabellenId ist der leere String.");
		}
		// The TreeMap keeps iteration sorted by key. Keys must be non-null and mutually
		// comparable.
		this.entries = new TreeMap<K, E>();
		this.tabId = tabId;
	}

	/**
	 * TabellenId dieser Tabelle.
	 * 
	 * @return the tabId
	 */
	public final String getTabId() {
		return tabId;
	}

	/**
	 * Liefert einen Eintrag. Ist keiner vorhanden wird <code>null</code> geliefert.
	 * 
	 * @param key
	 *            Schlüssel.
	 * 
	 * @return Eintrag.
	 */
	public final E getEntry(final K key) {
		// With the default TreeMap, a null key throws NullPointerException.
		return entries.get(key);
	}

	/**
	 * @param key
	 *            zu prüfender Schlüssel.
	 * 
	 * @return <code>true</code> wenn dieser Schlüssel einen Eintrag hat.
	 */
	public final boolean containsKey(final K key) {
		return entries.containsKey(key);
	}

	/**
	 * @param entry
	 *            zu prüfende Zeile.
	 * 
	 * @return <code>true</code> wenn dieses Objekt als Zeile vorkommt.
	 */
	public final boolean containsValue(final E entry) {
		// This scans all entries linearly.
		return entries.containsValue(entry);
	}

	/**
	 * @return Anzahl der Tabellenzeilen ohne Spaltennamenszeile
	 */
	public final int size() {
		return entries.size();
	}

	/**
	 * Jede Tabelle beschreibt ihre Zeilen mit einem Iterator. Das Iterator Objekt
	 * ist <em>read only</em>.
	 * <p>
	 * Die Reihenfolge ist die der Eintrags-Map, bei der Standard-Map nach
	 * Schlüssel sortiert.
	 * 
	 * @return Iterator über alle Zeilen der Tabelle, nur TabellenZeile Objekte.
	 */
	public final Iterator<E> iterator() {
		final Map<K, E> unmodifiableMap = Collections.unmodifiableMap(entries);
		// This is a read-only view of the live values, so an add during iteration invalidates the
		// iterator.
		return unmodifiableMap.values().iterator();
	}

	/**
	 * @return Spaltennamen (ohne Keys).
	 */
	public final List<String> getSpaltenNamen() {
		return getSpaltenInfo().getSpaltenNamen();
	}

	/**
	 * Liefert die Spalte mit Name <code>spaltenName</code>.
	 * 
	 * @param spaltenName
	 *            Name der gesuchten Spalte.
	 * 
	 * @return Objektliste.
	 */
	public final List<Object> getSpalte(final String spaltenName) {
		return getSpaltenInfo().getSpalte(getTabId(), spaltenName, this);
	}

	/**
	 * String array Variante zu {@link #getSpalte(String)}, z.B. für neue Labels
	 * 
	 * @param spaltenName
	 *            Name der gesuchten Spalte.
	 * 
	 * @return Stringliste, <code>null</code> Werte werden zu leeren Strings.
	 */
	public final String[] getSpalteAsStringArray(final String spaltenName) {
		final Object[] oArray = getSpalte(spaltenName).toArray();
		final String[] sArray = new String[oArray.length];
		for (int i = 0; i < sArray.length; i++) {
			final Object oEntry = oArray[i];
			// Null cells become empty strings.
			sArray[i] = (oEntry == null) ? "" : oEntry.toString();
		}
		return sArray;
	}

	/**
	 * Equals.
	 * 
	 * @param otherTabelle
	 *            eine zu vergleichende Tabelle.
	 * 
	 * @return true, wenn beide Tabellen gleich sind.
	 */
	public final boolean inSeinenWertenGleich(final Tabelle<K, E> otherTabelle) {
		/* Handle reference equality, this is trivial. */
		if (this == otherTabelle) {
			return true;
		}
		/* Handle null object. */
		if (otherTabelle == null) {
			return false;
		}
		/* Both have to have the same size(). */
		if (this.size() != otherTabelle.size()) {
			return false;
		}
		// The check runs in both directions, so the result does not depend on
		// entry.inSeinenWertenGleich being symmetric.
		if (!inSeinenWertenGleich(otherTabelle, this)) {
			return false;
		}
		if (!inSeinenWertenGleich(this, otherTabelle)) {
			return false;
		}
		return true;
	}

	/**
	 * In seinen Werten gleich zwischen den Tabellen?
	 * 
	 * @param otherTabelle
	 *            Andere Tabelle.
	 * @param thisTabelle
	 *            Erste Tabelle.
	 * 
	 * @return <code>true</code>, wenn in seinen Werten gleich.
	 */
	private boolean inSeinenWertenGleich(final Tabelle<K, E> otherTabelle, final Tabelle<K, E> thisTabelle) {
		for (final AEntry<K> entry : thisTabelle) {
			final K key = entry.getKey();
			if (!otherTabelle.containsKey(key)) {
				return false;
			}
			final E otherEntry = otherTabelle.getEntry(key);
			if (!entry.inSeinenWertenGleich(otherEntry)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Hat die Tabelle keine eigene, nur eine voreingestellte String Id?
	 * 
	 * @return <code>true</code>, wenn die Tabellen Id leer ist oder voreingestellt wurde.
	 */
	public final boolean hasTrivialTabId() {
		final String id = getTabId();
		// The constructors never produce a null or empty id, but setTabId can.
		return id == null || id.length() == 0 || id.startsWith(NO_TABID_PREFIX);
	}

	/**
	 * IIniFileRoot - Support: Content Root ist <code>this</code>.
	 * 
	 * @return <code>this</code>
	 */
	public final Object getContentRoot() {
		return this;
	}

	/**
	 * IIniFileRoot - Support: Muss immer gleich getContentRoot() sein.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	public void setContentRoot(final Object contentRoot) {
		// This exists to satisfy IIniFileRoot, but the root is fixed to this, so it always throws.
		throw new UnsupportedOperationException("Tabelle ist seine eigene Content Root");
	}

	/**
	 * Kann in der Ini Datei eine Zeile zur Tabelle legen.
	 * 
	 * @param zeile
	 *            die neue Zeile. Darf weder <code>null</code> sein
	 *            <code>zeile.getKey()</code> schon enthalten.
	 * 
	 * @return true bei Erfolg
	 * 
	 * @throws IllegalArgumentException
	 *             wenn die Daten nicht konsistent sind.
	 */
	@Deprecated
	public boolean add(final E zeile) {
		if (zeile == null) {
			final String msg = "Tabellendaten '" + this.getClass().getName() + "' haben keine null Zeilen.";
			final NullPointerException e = new NullPointerException(msg);
			Logger.SW.error(msg, e);
			throw e;
		}

		final K key = zeile.getKey();
		// A duplicate key throws instead of overwriting. A null key fails in the default TreeMap.
		if (this.containsKey(key)) {
			final String msg = "Key " + key + " existiert schon in der Tabelle," + " neuer Eintrag wird ignoriert.";
			final IllegalArgumentException e = new IllegalArgumentException(msg);
			Logger.SW.error(msg, e);
			throw e;
		}
		this.entries.put(key, zeile);

		/* Remember first entry, even when this is not our table type (so we have a template later on). */
		if (firstEntry == null) {
			firstEntry = zeile;
		}

		return true;
	}

	/**
	 * @return firstEntry
	 */

	public final E getFirstEntry() {
		return firstEntry;
	}

	/** Getter for XMLDecoder */
	@Deprecated
	public final Map<K, E> getEntries() {
		// This returns the live map, so changes to it bypass the checks in add.
		XMLUtil.checkCalledByXMLDecoder();
		return this.entries;
	}

	/** Setter for XMLDecoder */
	@Deprecated
	public final void setEntries(final Map<K, E> entries) {
		XMLUtil.checkCalledByXMLDecoder();
		// The map is replaced wholesale. A map that is not sorted changes the iteration order.
		this.entries = entries;
	}

	/** Setter for XMLDecoder */
	@Deprecated
	public final void setTabId(final String tabId) {
		XMLUtil.checkCalledByXMLDecoder();
		this.tabId = tabId;
	}

	/** Setter for XMLDecoder */
	@Deprecated
	protected final void setFirstEntry(final E firstEntry) {
		XMLUtil.checkCalledByXMLDecoder();
		this.firstEntry = firstEntry;
	}

	/*--------------------------------------------------------------------------------
	 * Spalten Info
	 *--------------------------------------------------------------------------------*/

	/**
	 * @return NO_TABID_PREFIX
	 */
	protected static String getNO_TABID_PREFIX() {
		return NO_TABID_PREFIX;
	}

	/**
	 * Erzeuge die Spalten Info
	 * 
	 * @param theClass
	 *            der Klasse
	 * @return Spalten Info.
	 */
	protected ISpaltenInfo<E> createSpaltenInfo(final Class<? extends AEntry> theClass) {
		// theClass is null when the table is still empty.
		return new PublicFields(theClass);
	}

	/**
	 * @return Sich selbst wiederherstellender Spaltenhandler.
	 */
	private ISpaltenInfo<E> getSpaltenInfo() {
		/* Sich selbst wiederherstellend. */
		ISpaltenInfo<E> spaltenInfo;
		do {
			spaltenInfo = getSpaltenRef().get();
		} while (spaltenInfo == null);
		return spaltenInfo;
	}

	/**
	 * Erzeugt einem SpaltenHandler und gibt eine Referenz darauf zurück. Das Behandeln von leeren Tabellen ist schwer,
	 * da in diesem Fall die Spaltennamen noch nicht feststehen. Wir laden dann immer, denn wenn keine Tabelleneinträge
	 * da sind, gibt es bei uns pro Definition auch keine Spaltennamen.
	 * 
	 * @return Spaltenhandler
	 */
	@SuppressWarnings(value = "unchecked")
	private SoftReference<ISpaltenInfo<E>> getSpaltenRef() {
		// The info is rebuilt if it was never built, if the GC cleared the soft reference, or if
		// it is trivial (e.g. built while the table was empty). This way columns appear once a
		// first entry exists.
		final ISpaltenInfo<E> spaltenInfo = (spaltenRef == null) ? null : spaltenRef.get();
		if (spaltenInfo == null //
				|| spaltenInfo.isTrivial()) {
			spaltenRef = createSpaltenReference(getFirstEntry());
		}
		return spaltenRef;
	}

	/**
	 * Erzeugt einem SpaltenHandler und gibt eine Referenz darauf zurück.
	 * 
	 * @param firstEntry
	 *            Annahme, die Tabelle verhielte sich vom Spaltenaufbau und insbes. vom Spaltentyp wie dieser Eintrag.
	 * @return Spaltenhandler
	 */
	private SoftReference<ISpaltenInfo<E>> createSpaltenReference(final E firstEntry) {
		Class<? extends AEntry> theClass = null;
		// Column info is derived from the runtime class of the first entry only.
		if (firstEntry != null) {
			theClass = (Class<? extends AEntry>) firstEntry.getClass();
		}
		final ISpaltenInfo<E> spaltenInfo = createSpaltenInfo(theClass);
		return new SoftReference<ISpaltenInfo<E>>(spaltenInfo);
	}
}
