package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The PrefStorage class can be used as a companion object of a {@link IPreferences} to
 * manage and maintain a store or a central repository for certain preferences.
 *
 */
public final class PrefStorage {

	private static final String MSG_PREFIX = "PreferencesStorage: ";
	private final String appName;

	/**
	 * Keyed by the concrete class of a preference, so all instances of one class share one string.
	 */
	private final Map<Class<? extends IPreferences>, String> prefStrings;
	private final IniFileIOMgr iniFileIOMgr;

	/**
	 * The observer hands out this same map as default and export content. That is why refills
	 * change its contents instead of replacing it.
	 */
	private IIniFileObserver iniFileObserver = new IIniFileObserver() {
		public Object getDefaultIniBaumRoot() {
			return prefStrings;
		}

		public Object onPrepareForExport() {
			return prefStrings;
		}

		public void onNewIniAvailable(Object iniBaumRoot) {
			tryToRefillPrefStrings(iniBaumRoot, prefStrings);
		}
	};

	/**
	 * Constructor with application name.
	 * @param appName
	 */
	public PrefStorage(String appName) {
		// The ini is read here, after the other constructor registers this storage's observer.
		// That read fills prefStrings through the observer.
		this(appName, new IniFileIOMgr(new BaseDataForTheUserPreferences(appName), null));
		load();
	}

	/**
	 * Constructor with application name and a ready IniFileIOMgr.
	 * @param appName
	 * @param iniFileIOMgr
	 */
	public PrefStorage(String appName, IniFileIOMgr iniFileIOMgr) {
		this.appName = appName;
		prefStrings = new HashMap<Class<? extends IPreferences>, String>();
		this.iniFileIOMgr = iniFileIOMgr;
		iniFileIOMgr.getObserverMgr().register(iniFileObserver);
	}

	public String getPrefString(IPreferences pref) {
		// A missing entry yields "" rather than null.
		return hasPrefString(pref) ? prefStrings.get(prefToKey(pref)) : "";
	}

	public boolean hasPrefString(IPreferences pref) {
		return prefStrings.containsKey(prefToKey(pref));
	}

	public String setPrefString(IPreferences pref, String prefString) {
		return put(prefStrings, pref, prefString);
	}

	/**
	 * Gets the AppName of the application. E.g. needed for storing preferences.
	 * @return the AppName. 
	 */
	public String getAppName() {
		return appName;
	}

	public final void store() {
		iniFileIOMgr.write();
	}

	final void load() {
		iniFileIOMgr.read();
	}

	private String put(Map<Class<? extends IPreferences>, String> map,
			Class<? extends IPreferences> classOfTypeIPreferences, String prefString) {
		// Null is stored as "", so a stored key never maps to null. Returns the previous value, or
		// null if there was none.
		return map.put(classOfTypeIPreferences, (prefString == null) ? "" : prefString);
	}

	private String put(Map<Class<? extends IPreferences>, String> map, IPreferences pref, String prefString) {
		return put(map, prefToKey(pref), prefString);
	}

	private Class<? extends IPreferences> prefToKey(IPreferences pref) {
		return pref.getClass();
	}

	/**
	 * Replaces all strings only when the root is a Map. Entries whose key is not a Class or whose
	 * value is not a String are skipped with a warning. A Map with no valid entries empties the
	 * storage. A null or non-Map root leaves the current strings untouched.
	 */
	private void tryToRefillPrefStrings(Object iniBaumRoot, Map<Class<? extends IPreferences>, String> prefStrings) {
		final Map<Class<? extends IPreferences>, String> map = new HashMap<Class<? extends IPreferences>, String>();

		if (iniBaumRoot instanceof Map) {
			final Map<?, ?> root = (Map<?, ?>) iniBaumRoot;

			final String msg = "Load new User Preferences (" + root.size() + ").";
			Logger.SWFW.info(MSG_PREFIX + msg);
			for (Object key : root.keySet()) {
				Object value = root.get(key);
				if ((key instanceof Class) && (value instanceof String)) {
					put(map, (Class) key, (String) value);
				} else {
					final String msg1 = "(Key, Value) nicht vom Typ (IPreferences, String) toString = "
							+ ".('" + key + "', '" + value + "')." + " Ignore diesen Eintrag.";
					Logger.SWFW.warn(MSG_PREFIX + msg1);
				}
			}
			// Cleared and refilled in place because prefStrings is final and the observer returns
			// this same map.
			prefStrings.clear();
			prefStrings.putAll(map);
		} else if (iniBaumRoot == null) {
			final String msg = "Keine Preferences vorhanden. Ignore.";
			Logger.SWFW.info(MSG_PREFIX + msg);
		} else {
			final String msg = "Keine legalen Preferences geladen. Ignore.";
			Logger.SWFW.warn(MSG_PREFIX + msg);
		}
	}
}
