/*
 * Status entry for one task, keyed by its status number, holding a message, a description and a
 * display color derived from a color number. Color numbers -2 to 2 are mapped, and any other
 * number falls back to green with an error log. The no-argument constructor and the setters are
 * for XML decoding, and each checks that the XML decoder is the caller.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

import de.pellerio.mst.libs.framework.mstapp.ini.XMLUtil;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.awt.Color;

public class Status extends AEntry<Integer> {
	public static final int DEFAULT_FARB_NR = 0;

	public final int aufgNr;
	public final int nr;
	public final String msg;
	public final String dscr;
	public final Color farbe;

	/**
	 * Both -2 and 2 give red. For example, 7 logs an error and recurses with DEFAULT_FARB_NR,
	 * which gives green.
	 */
	public static final Color createFarbe(int farbNr) {
		switch (farbNr) {
			case -2:
				return Color.RED;
			case -1:
				return Color.YELLOW;
			case 0:
				// Der Defaultwert. Schön grün.
				return Color.GREEN;
			case 1:
				return Color.WHITE;
			case 2:
				return Color.RED;
			default:
				Logger.SWFW.error(badFarbNrMsg(farbNr));
				return createFarbe(DEFAULT_FARB_NR);
		}
	}

	private static final String badFarbNrMsg(int farbNr) {
		return Status.class.getName() + ".createFarbe: FarbNr " + farbNr + " existiert nicht. Nehme Default Farb Nummer "
				+ DEFAULT_FARB_NR + " an.";
	}

	public Status(int aufgNr, int nr, String msg, String dscr, int farbNr) {
		this(aufgNr, nr, msg, dscr, createFarbe(farbNr));
	}

	public Status(int aufgNr, int nr, String msg, String dscr, Color farbe) {
		super();
		this.aufgNr = aufgNr;
		this.nr = nr;
		this.msg = msg;
		this.dscr = dscr;
		this.farbe = farbe;
	}

	@Deprecated
	public Status() {
		// Color number 2 makes this test entry red; the decoder check runs only after the fields
		// have been filled.
		this(-99, -999, "TestStatus", "This gets created as a test for XMLEncoding only by Default XTor.", 2);
		XMLUtil.checkCalledByXMLDecoder();
	}

	@Override
	public final Integer getKey() {
		return getNr();
	}

	public final int getAufgNr() {
		return aufgNr;
	}

	/**
	 * Uses the task number as an ordinal, so a number outside Aufgabe's range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final Aufgabe getAufgabe() {
		return Aufgabe.getByAufgNr(getAufgNr());
	}

	public final int getNr() {
		return nr;
	}

	public final String getMsg() {
		return msg;
	}

	public final String getDscr() {
		return dscr;
	}

	public final Color getFarbe() {
		return farbe;
	}

	@Override
	public boolean inSeinenWertenGleich(AEntry<Integer> aEntry) {
		// equals is not overridden in this hierarchy, so this is an identity shortcut. The checks
		// below compare task number, status number, message, description and color, and stop at
		// the first difference.
		if (equals(aEntry)) {
			return true;
		} else if (aEntry instanceof Status == false) {
			return false;
		}

		Status entry = (Status) aEntry;

		if (getAufgNr() != entry.getAufgNr()) {
			return false;
		} else if (getNr() != entry.getNr()) {
			return false;
		} else if (!objectEquals(getMsg(), entry.getMsg())) {
			return false;
		} else if (!objectEquals(getDscr(), entry.getDscr())) {
			return false;
		} else if (!objectEquals(getFarbe(), entry.getFarbe())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Two nulls count as equal, while a single null does not.
	 */
	protected final boolean objectEquals(Object lhs, Object rhs) {
		return (lhs == rhs) || (lhs != null && lhs.equals(rhs));
	}

	// XML-Xtoring

	@Deprecated
	public final void setAufgNr(int aufgNr) {
		// Like the other setters below, this only runs the decoder check; the final fields keep
		// the values the constructor set.
		XMLUtil.checkCalledByXMLDecoder();
	}

	@Deprecated
	public final void setDscr(String dscr) {
		XMLUtil.checkCalledByXMLDecoder();
	}

	@Deprecated
	public final void setFarbe(Color farbe) {
		XMLUtil.checkCalledByXMLDecoder();
	}

	@Deprecated
	public final void setMsg(String msg) {
		XMLUtil.checkCalledByXMLDecoder();
	}

	@Deprecated
	public final void setNr(int nr) {
		XMLUtil.checkCalledByXMLDecoder();
	}
}
