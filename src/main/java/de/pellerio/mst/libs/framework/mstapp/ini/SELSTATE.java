package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Die gewaehlte Kombination der einmaligen Ini-Aktionen. Ausgefuehrt wird in der Reihenfolge: vom
 * Web lesen, auf die Konsole schreiben, auf die Platte schreiben.
 */
enum SELSTATE {
	EMPTY(false, false, false),
	WEB(true, false, false),
	CONSOLE(false, true, false),
	DISC(false, false, true),
	WEB_CONSOLE(true, true, false),
	WEB_DISC(true, false, true),
	CONSOLE_DISC(false, true, true),
	WEB_CONSOLE_DISC(true, true, true);

	private final boolean web;
	private final boolean console;
	private final boolean disc;

	private SELSTATE(final boolean web, final boolean console, final boolean disc) {
		this.web = web;
		this.console = console;
		this.disc = disc;
	}

	/**
	 * @return der Zustand zur Kombination, null fuer eine unzulaessige.
	 */
	static SELSTATE getSTATE(final boolean web, final boolean console, final boolean disc) {
		for (SELSTATE state : values()) {
			if (state.web == web && state.console == console && state.disc == disc) {
				return state;
			}
		}
		return null;
	}

	ENABLESTATE getEnablestate() {
		return ENABLESTATE.ALLE_WAEHLBAR;
	}

	void execute(final IniFileIOMgr iniFileIOMgr) {
		if (web) {
			iniFileIOMgr.readWeb();
		}
		if (console) {
			iniFileIOMgr.writeToConsole();
		}
		if (disc) {
			iniFileIOMgr.write();
		}
	}
}
