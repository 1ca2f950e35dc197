package de.pellerio.mst.libs.framework.mstapp;

/**
 * Beschreibt, zu welchem Beschleuniger und Subsystem eine Anwendung gehoert. Beides wird aus dem Paket
 * der MstFrameMain Klasse gelesen: das erste Paket-Glied, das ein bekannter Beschleuniger ist, und das
 * Glied danach als Subsystem (z.B. "de.pellerio.petra.psi.Xyz" gibt "petra" und "PSI"). Ohne einen
 * solchen Namen gehoert die Anwendung zu "common" und "SWFW" (Software Framework).
 */
public class ApplicationInfo {

	public enum TYPE {
		ACCELERATOR,
		SUBSYSTEM
	}

	public static final String DEFAULT_ACCELERATOR = "common";
	public static final String DEFAULT_SUBSYSTEM = "SWFW";

	private static final String[] ACCELERATORS = { "XFEL", "PETRA", "LINAC2", "FLASH", "DORIS", "DESY2" };

	private final String mstFrameMainName;
	private final String appName;
	private final String accelerator;
	private final String subSystem;

	/**
	 * @param mstFrameMainName der volle Klassenname der Hauptform, darf null sein.
	 * @param appName der Name der Anwendung; null wird zum leeren Namen.
	 */
	public ApplicationInfo(final String mstFrameMainName, final String appName) {
		this.mstFrameMainName = mstFrameMainName;
		this.appName = (appName == null) ? "" : appName;

		String acc = DEFAULT_ACCELERATOR;
		String sub = DEFAULT_SUBSYSTEM;
		if (mstFrameMainName != null) {
			final String[] glieder = mstFrameMainName.split("[.]");
			// The last part is the class name itself.
			for (int i = 0; i < glieder.length - 1; i++) {
				if (isAccelerator(glieder[i])) {
					acc = glieder[i];
					if (i + 1 < glieder.length - 1) {
						sub = glieder[i + 1].toUpperCase();
					}
					break;
				}
			}
		}
		this.accelerator = acc;
		this.subSystem = sub;
	}

	private static boolean isAccelerator(final String name) {
		for (String accelerator : ACCELERATORS) {
			if (accelerator.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public String getInfo(final TYPE type) {
		switch (type) {
		case ACCELERATOR:
			return accelerator;
		case SUBSYSTEM:
			return subSystem;
		default:
			throw new IllegalArgumentException(String.valueOf(type));
		}
	}

	public String getAppName() {
		return appName;
	}

	public String getSubSystem() {
		return subSystem;
	}

	public String getMstFrameMainName() {
		return mstFrameMainName;
	}

	public String toString() {
		return appName + " (" + accelerator + "/" + subSystem + ")";
	}
}
