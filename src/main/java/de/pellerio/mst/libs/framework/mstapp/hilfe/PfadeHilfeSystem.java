package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementiert die Pfade für Hilfesysteme im Schema: 
 * [ Wurzel ] + "show.jsp?dir=/doc/" + [ Beschleuniger ] + "/" + "applications/" + [ Subsystem ] + "/" + [ App ]<br>
 * Der Name des Beschleunigers wird dabei, soweit bekannt, in die korrekte Schreibweise gebracht.
 */
class PfadeHilfeSystem extends AHilfePfade {
	private static final String ROOT = "http://docs.example/DOC/";
	private static final String PREFIX = ROOT + "show.jsp?dir=/doc/";
	private static final String INFIX = "applications/";
	
	/**
	 * Keys are lowercase forms of the correctly cased names, filled once in the static block.
	 */
	private static final Map<String, String> accelaratorsCorrectCase = new HashMap<String, String>();
	static {
		String[] accArray = {"XFEL", "PETRA", "LINAC2", "FLASH", "DORIS", "DESY2", "common"};
		for (final String value: accArray) {
			final String key = value.toLowerCase();
			accelaratorsCorrectCase.put(key, value);
		}
	}
	
	/**
	 * Initialisiert die Klasse. Beim ApplicationInfo wird von einer Initialisierung ausgegangen. Ansonsten
	 * werden eventuelle Fehler der Implementierung verschleiert.
	 * 
	 * @param applicationInfo - not null
	 */
	public PfadeHilfeSystem(ApplicationInfo applicationInfo) {
		super(applicationInfo);
	}

	@Override
	public String getDateiPfad(String accelerator, String subSystem, String appName) {
		// The app name is appended without a trailing "/" or an extension.
		return this.getSubsystemVerzeichnis(accelerator, subSystem) + cleanAppname(appName);
	}
	
	@Override
	public String getSubsystemVerzeichnis(String accelerator, String subSystem) {
		// Example: "petra" and "SWFW" give ROOT + "show.jsp?dir=/doc/PETRA/applications/SWFW/".
		return PREFIX + correctAcceleratorCase(accelerator) + "/" + INFIX + subSystem + "/";
	}

	@Override
	public String getSystemRoot() {
		return ROOT;
	}

	private String correctAcceleratorCase(String accelerator) {
		// The lookup uses the input unchanged, so only all-lowercase names are corrected. "Petra"
		// is returned as "Petra", as is any unknown name.
		String key = accelerator;
		if (accelaratorsCorrectCase.containsKey(key)) {
			return accelaratorsCorrectCase.get(key);
		}
		
		return key;
	}
}
