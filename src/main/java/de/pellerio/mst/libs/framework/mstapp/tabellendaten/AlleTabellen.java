package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import de.pellerio.mst.libs.framework.mstapp.ini.TabDataHome;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.mode.MaschineGuessBestSetting;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.AEntry;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.AEntry2;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.Aufgabe;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.Device;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.DeviceDetail;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.DeviceGruppe;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.Status;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.generics.ColumnInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Management aller geladenen Tabellen.
 */
public class AlleTabellen {
	/**
	 * Tables are cached by tabId. Each table is loaded on its first request and then served from
	 * here until remove or clear.
	 */
	private static final Map<String, Tabelle> tabellen = new HashMap<String, Tabelle>();

	private static boolean thisIsTheFirstCallToGetDeviceTabelle = false;

	private AlleTabellen() {
	}

	/**
	 * Liefert die Anzahl der geladenen Tabellen.
	 * 
	 * @return Anzahl der geladenen Tabellen.
	 */
	public static final synchronized int size() {
		return tabellen.size();
	}

	/**
	 * Liegt eine Tabelle in diesem Container vor?
	 * 
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return <code>true</code> wenn die Tabelle vorliegt. <code>false</code>
	 *         sonst.
	 */
	public static final boolean istGeladen(final String tabId) {
		return tabellen.containsKey(tabId);
	}

	/**
	 * Liefert die Status Tabelle für gegebene Aufgabe. <br>
	 * Die Tabelle hat den Namen {@link Aufgabe#createStatusAbfrage(int)}.
	 * 
	 * @param aufgabe
	 *            betroffene Aufgabe.
	 * 
	 * @return Tabelle mit allen für diese Aufgabe erlaubten Stati.
	 */
	public static final Tabelle<Integer, Status> getStatusTabelle(final Aufgabe aufgabe) {
		// The Aufgabe ordinal is the task number used to build the status table id.
		return getStatusTabelleByAufgabenNummer(aufgabe.ordinal());
	}

	/**
	 * Liefert die Status Tabelle für gegebene Aufgabe. <br>
	 * Die Tabelle hat den Namen {@link Aufgabe#createStatusAbfrage(int)}.
	 * <p>
	 * <em>
	 * <b>Warnung:</b> Diese Methode ist komplizierter als
	 * {@link AlleTabellen#getStatusTabelle(Aufgabe)}. Wenn möglich, wird
	 * letztere Variante empfohlen.
	 * </em>
	 * 
	 * @param aufgNr
	 *            Nummer der betroffenen Aufgabe.
	 * 
	 * @return Tabelle mit allen für diese Aufgabe erlaubten Stati.
	 */
	public static final Tabelle<Integer, Status> getStatusTabelleByAufgabenNummer(final int aufgNr) {
		return getTabelle(Aufgabe.createStatusAbfrage(aufgNr));
	}

	/**
	 * Liefert die Device Tabelle für gegebene Gruppe. <br>
	 * 
	 * @param deviceGruppe
	 *            betroffene Gruppe.
	 * 
	 * @return Tabelle mit allen <code>deviceGruppe</code> Geräten.
	 */
	public static final <D extends Device> DeviceTabelle<D> getDeviceTabelle(final DeviceGruppe deviceGruppe) {
		return getDeviceTabelle(deviceGruppe.tabId);
	}

	/**
	 * Liefert eine Tabelle mit Spalten-Informationen über eine Daten Tabelle.
	 * 
	 * @param tabellenName
	 *            Name der Tabelle über die die Spalten Info gesucht wird.
	 * 
	 * @return Tabelle mit Spalten-Informationen über <code>tabellenName</code>.
	 */
	public static final Tabelle<Integer, ColumnInfo> getColumnInfoTabelle(final String tabellenName) {
		// The name is inserted unquoted-escaped between single quotes. For example, Foo gives
		// ColumnInfoXML0+@tableName='Foo'.
		return getTabelle("ColumnInfoXML0+@tableName='" + tabellenName + "'");
	}

	/**
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return Tabelle
	 */
	public static final Tabelle getTabelleAsObject(final String tabId) {
		// A cache miss loads the table through TabDataHome and stores it under tabId, so later
		// calls get the same instance.
		return istGeladen(tabId) ? //
		tabellen.get(tabId) : //
				load(tabId);
	}

	/**
	 * Liefert die Tabelle mit dem Namen <code>tabId</code>.
	 * 
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return Tabelle
	 */
	public static final <K extends Comparable<K>, E extends AEntry<K>> Tabelle<K, E> getTabelle(final String tabId) {
		// The generic types are not checked at runtime. A mismatch shows up as a
		// ClassCastException where the caller uses an entry.
		return getTabelleAsObject(tabId);
	}

	/**
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return Tabelle
	 */
	public static final <K1 extends Comparable<K1>, K2 extends Comparable<K2>, E extends AEntry2<K1, K2>> Tabelle2<K1, K2, E> //
			getTabelle2(final String tabId) {
		// This cast throws ClassCastException if the cached table is not a Tabelle2.
		return (Tabelle2) getTabelleAsObject(tabId);
	}

	/**
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return DeviceTabelle
	 */
	public static final <D extends Device> DeviceTabelle<D> getDeviceTabelle(final String tabId) {
		final Object tabelle = getTabelleAsObject(tabId);
		// Only the raw cast is checked. The element type D is not verified at runtime.
		final DeviceTabelle<D> deviceTabelle = (DeviceTabelle<D>) tabelle;
		if (!thisIsTheFirstCallToGetDeviceTabelle) {
			thisIsTheFirstCallToGetDeviceTabelle = true;
			// tabId is the group's table id (e.g. "devPeMagXML2"), not its constant name.
			for (final DeviceGruppe deviceGruppe : DeviceGruppe.values()) {
				if (deviceGruppe.tabId.equals(tabId)) {
					MaschineGuessBestSetting.guessBestSettings(deviceGruppe);
				}
			}
		}
		return deviceTabelle;
	}

	/**
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return DeviceDetailTabelle
	 */
	public static <D extends DeviceDetail> DeviceDetailTabelle<D> getDeviceDetailTabelle(final String tabId) {
		final Object tabelle = getTabelleAsObject(tabId);
		final DeviceDetailTabelle<D> deviceDetailTabelle = (DeviceDetailTabelle<D>) tabelle;
		return deviceDetailTabelle;
	}

	/**
	 * Liefert einen Iterator über alle TabellenId Strings.
	 * 
	 * @return String Iterator
	 */
	public static final Iterator<String> iterator() {
		// This iterates the live key set, so loading a table during iteration may throw
		// ConcurrentModificationException.
		return getTabellenIdSet().iterator();
	}

	/**
	 * Liefert ein Set mit allen Tabellen IDs. Das Set ist <em>read only</em>.
	 * 
	 * @return Unmodifiable Set
	 */
	public static Set<String> getTabellenIdSet() {
		// This is a read-only view, not a copy, so tables loaded later appear in it.
		return Collections.unmodifiableSet(tabellen.keySet());
	}

	/**
	 * Liefert eine Collection mit allen Tabellen. Die Collection ist <em>read
	 * only</em>.
	 * <p>
	 * <b>Warnung:</b> Die Tabellen sind raw types.
	 * 
	 * @return Unmodifiable Collection
	 */
	public static Collection<Tabelle> getTabellenAlsCollection() {
		return Collections.unmodifiableCollection(tabellen.values());
	}

	/**
	 * Fügt die Tabelle <code>tabelle</code> hinzu.
	 * 
	 * @param tabelle
	 *            die hinzuzufügende Tabelle.
	 * 
	 * @return die vorher <em>unter tabId</em> hinterlegte Tabelle. Oder null,
	 *         wenn dies der erste Eintrag für diese TabId war.
	 */
	/* package */static final Tabelle add(final Tabelle tabelle) {
		// A null table is ignored and nothing is stored.
		if (tabelle == null) {
			return null;
		}
		// Any table already held under the same tabId is replaced and returned.
		return tabellen.put(tabelle.tabId, tabelle);
	}

	/**
	 * Aus dem Container entfernen.
	 * 
	 * @param tabId
	 *            TabId der zu entfernenden Datentabelle.
	 * 
	 * @return die entfernte Tabelle oder null.
	 */
	/* package */static final Tabelle remove(final String tabId) {
		return tabellen.remove(tabId);
	}

	/**
	 * Alle Tabellen aus dem Container entfernen.
	 */
	/* package */static final void clear() {
		tabellen.clear();
	}

	/**
	 * Lädt die Tabelle mit der gegebenen Id und fügt sie dem Container hinzu.
	 * 
	 * @param tabId
	 *            TabellenId der gesuchten Tabelle.
	 * 
	 * @return die geladene Tabelle.
	 */
	private static final Tabelle load(final String tabId) {
		// The id is corrected before add, so the table is cached under the requested id rather
		// than the id it reported.
		final Tabelle tabelle = TabDataHome.getTabelleImplementation(tabId);

		handleTabIdConsistency(tabId, tabelle);

		add(tabelle);

		return tabelle;
	}

	/**
	 * Mache Inkonsistenter {@link Tabelle#getTabId() Tabellen IDs} beherrschbar:
	 * 
	 * <ul>
	 * <li>Bei unterschiedlichen IDs warnen wir im Log.</li>
	 * <li>Wir setzen die ID immer auf die mit der wir von außen aufgerufen wurden.
	 * </li>
	 * </ul>
	 * 
	 * @param tabId
	 *            Tabellen ID nach der gesucht wurde.
	 * @param tabelle
	 *            Von TabDataHome bekommene Tabelle.
	 */
	private static void handleTabIdConsistency(final String tabId, final Tabelle tabelle) {
		final String bekommeneTabId = tabelle.getTabId();
		// Generated NO ID SET. ids pass silently. Otherwise a warning is logged only if the
		// requested id does not contain the reported one; for example, requested "A+@x" with
		// reported "A" passes.
		if (//
		!tabelle.hasTrivialTabId() && //
				!tabId.contains(bekommeneTabId)) {
			Logger.SWFW.warn("tabId Mismatch" + " bekommen '" + bekommeneTabId + "'" + " setze zu erwartetem '" + tabId
					+ "'", //
					new Exception("tabId Mismatch"));
		}
		// The requested id always wins, so getTabId() and the cache key agree.
		tabelle.tabId = tabId;
	}
}
