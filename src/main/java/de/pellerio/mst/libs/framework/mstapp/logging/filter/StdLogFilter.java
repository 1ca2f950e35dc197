package de.pellerio.mst.libs.framework.mstapp.logging.filter;

import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Der StdLogFilter verwendet die zwei beschriebenen Teildienste (Kategorie und LogLvl). Eine Nachricht wird nur
 * durchgelassen, wenn beide Teildienste sie durchlassen.
 */
public class StdLogFilter extends ALogFilter {

	//
	// Konstanten
	//

	public static final String NAME = "StdLogFilter";

	public static final Logger DEFAULT_LOG_KATEGORIE = Logger.Any;

	public static final LogLvl DEFAULT_LOG_LVL = LogLvl.info;

	public static final Logger BYPASS_FILTER_DEFAULT_LOG_KATEGORIE = Logger.SWFW;

	public static final LogLvl BYPASS_FILTER_DEFAULT_LOG_LVL = LogLvl.info;

	//
	// Attribute
	//

	/** prüft die Kategorie des LogEvents. */
	private final LogFilterKategorie filterKategorie = new LogFilterKategorie();

	/** prüft das LogLvl des LogEvents. */
	private final LogFilterLogLvl filterLogLvl = new LogFilterLogLvl();

	//
	// Konstruktoren
	//

	/** Der Standardfilter verwendet die Default-Kategorie und den Default-LogLvl. */
	public StdLogFilter() {
		this(new LogFilterKategorie(DEFAULT_LOG_KATEGORIE), new LogFilterLogLvl(DEFAULT_LOG_LVL));
	}

	/** lässt nur Einträge der gesetzten Kategorie durch. */
	public StdLogFilter(Logger kategorie) {
		this(new LogFilterKategorie(kategorie), new LogFilterLogLvl(DEFAULT_LOG_LVL));
	}

	/** lässt alles bis zur gewünschten Schwere durch. */
	public StdLogFilter(LogLvl logLvl) {
		this(new LogFilterKategorie(DEFAULT_LOG_KATEGORIE), new LogFilterLogLvl(logLvl));
	}

	/** Kombination aus Kategorie und LogLvl. */
	public StdLogFilter(Logger kategorie, LogLvl logLvl) {
		this(new LogFilterKategorie(kategorie), new LogFilterLogLvl(logLvl));
	}

	/**
	 * The arguments are not stored. Their settings are handed to set on this filter's own final
	 * instances. A null argument throws NullPointerException.
	 */
	public StdLogFilter(LogFilterKategorie kategorie, LogFilterLogLvl lvl) {
		setFilterKategorie(kategorie);
		setFilterLogLvl(lvl);
	}

	/** Create LogFilter via copy constructor. */
	public StdLogFilter(StdLogFilter filter) {
		// The final sub-filter fields are initialised before this body runs, so set writes into
		// this instance's own sub-filters.
		this.set(filter);
	}

	//
	// Public Methoden
	//

	/** Bei dem Standardfilter der vorgegebenen loglvl durch, alles leichtere wird abgelehnt. */
	public LogLvl getLogLvl() {
		return getFilterLogLvl().getLogLvl();
	}

	/** Bei dem Standardfilter der vorgegebenen loglvl durch, alles leichtere wird abgelehnt.<br/> */
	public void setLogLvl(LogLvl logLvl) {
		getFilterLogLvl().setLogLvl(logLvl);
	}

	/** Bei dem Standardfilter wird nur Einträge mit der gesetzten Kategorie durchgelassen. */
	public Logger getKategorie() {
		return getFilterKategorie().getKategorie();
	}

	/** Bei dem Standardfilter wird nur Einträge mit der gesetzten Kategorie durchgelassen.<br/> */
	public void setKategorie(Logger kategorie) {
		getFilterKategorie().setKategorie(kategorie);
	}

	/** Set data and save mode from other filter. */
	public void set(StdLogFilter wegWirfFilter) {
		// Superclass state is taken first, then both sub-filters. The argument must not be null.
		super.set(wegWirfFilter);
		getFilterKategorie().set((wegWirfFilter.getFilterKategorie()));
		getFilterLogLvl().set(wegWirfFilter.getFilterLogLvl());
	}

	//
	// protected Methoden
	//

	/** Prüft die Normale Verarbeitung ohne irgendwelche Laufzeitkontrollen. */
	protected boolean passOnStandardModus(LogMsg logMsg) {
		// A message passes only if both sub-filters pass it. The level check runs first, and the
		// category check is skipped once the level rejects the message.
		return getFilterLogLvl().pass(logMsg) && getFilterKategorie().pass(logMsg);
	}

	//
	// Überschriebene Methoden der geerbten Klasse ALogFilter
	//

	/** Name des Filters. */
	protected String getName() {
		return NAME;
	}

	/** Dekoriert das DOM-Element mit den Daten des Filters. */
	protected void decorateElement(Document document, Element element) {
		element.appendChild(getFilterKategorie().getBeschreibungAsElement(document));
		element.appendChild(getFilterLogLvl().getBeschreibungAsElement(document));

	}

	//
	// überschriebene Methoden der Klasse Object
	//

	public boolean equals(Object obj) {
		if (obj instanceof StdLogFilter) {
			StdLogFilter other = (StdLogFilter) obj;
			// Compares the superclass state and the category and level ordinals. hashCode uses
			// exactly these values, so equal filters hash alike.
			return super.equals(other) && (getKategorie().ordinal() == other.getKategorie().ordinal())
					&& (getLogLvl().ordinal() == other.getLogLvl().ordinal());

		} else {
			return false;
		}
	}

	public int hashCode() {
		// Sum of the superclass hash and both ordinals, matching the values equals compares.
		return super.hashCode() + getKategorie().ordinal() + getLogLvl().ordinal();
	}

	//
	// private Methoden
	//

	private LogFilterLogLvl getFilterLogLvl() {
		return filterLogLvl;
	}

	private LogFilterKategorie getFilterKategorie() {
		return filterKategorie;
	}

	private void setFilterLogLvl(LogFilterLogLvl filterLogLvl) {
		// Rejected here so the constructor fails at once instead of on a later call to pass.
		if (filterLogLvl == null) {
			throw new NullPointerException("Der LogFilterLogLvl darf nicht null sein.");
		}
		getFilterLogLvl().set(filterLogLvl);
	}

	private void setFilterKategorie(LogFilterKategorie filterKategorie) {
		if (filterKategorie == null) {
			throw new NullPointerException("Die LogFilterKategorie darf nicht null sein.");
		}
		getFilterKategorie().set(filterKategorie);
	}

}
