package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.DeviceGruppe;

import java.util.ArrayList;
import java.util.List;

/**
 * Raet aus der ersten geladenen Geraete Tabelle die Maschine und die erlaubten Maschinen und meldet
 * das den Beobachtern.
 */
public final class MaschineGuessBestSetting {

	private static final List<IMaschineGuessBestSettingObserver> observers = new ArrayList<IMaschineGuessBestSettingObserver>();

	private MaschineGuessBestSetting() {
	}

	public static synchronized void registerObserver(final IMaschineGuessBestSettingObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static synchronized boolean deregisterObserver(final IMaschineGuessBestSettingObserver observer) {
		return observers.remove(observer);
	}

	/**
	 * Die Maschine der Geraete Gruppe; erlaubt sind alle Maschinen, deren Gruppen dieselbe Basis
	 * Tabelle haben. Jeder Beobachter bekommt seine eigene Liste.
	 */
	public static void guessBestSettings(final DeviceGruppe deviceGruppe) {
		final Maschine maschine = deviceGruppe.getMaschine();
		final List<Maschine> erlaubte = new ArrayList<Maschine>();
		for (Maschine m : deviceGruppe.getMaschinenGleicherBasisXML()) {
			if (!erlaubte.contains(m)) {
				erlaubte.add(m);
			}
		}
		Logger.SWFW.info("Geratene Maschine " + maschine + ", erlaubt " + erlaubte + " (aus " + deviceGruppe + ").");
		final List<IMaschineGuessBestSettingObserver> copy;
		synchronized (MaschineGuessBestSetting.class) {
			copy = new ArrayList<IMaschineGuessBestSettingObserver>(observers);
		}
		for (IMaschineGuessBestSettingObserver observer : copy) {
			observer.onNewGuess(maschine, new ArrayList<Maschine>(erlaubte));
		}
	}
}
