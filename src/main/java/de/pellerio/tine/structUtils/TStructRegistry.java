package de.pellerio.tine.structUtils;

import de.pellerio.tine.types.NAME64DBLDBL;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of tagged-structure layouts. A TTaggedStructure registers its layout field by field
 * through fill(tag, format, length, name) and closes it with fill(tag, 255, numElements).
 * Layouts that a server describes (TQuery.AcquireAndRegisterStructInfo) are registered under
 * the tag and under the key "/context/server".
 */
public final class TStructRegistry {

	private static final Map<String, TStructDescription> registered = new HashMap<String, TStructDescription>();
	private static final Map<String, TStructDescription> pending = new HashMap<String, TStructDescription>();

	private TStructRegistry() {
	}

	/** Appends an unnamed field to the layout of tag, or closes it when format is 255. */
	public static void fill(String tag, short format, int length) {
		fill(tag, format, length, null);
	}

	/**
	 * Appends a field to the layout being registered under tag. Format 255 closes the layout
	 * (length then gives the number of elements), which replaces any earlier one. A field
	 * name that the open layout already holds starts the layout over (a further instance of the
	 * same structure registering itself).
	 */
	public static synchronized void fill(String tag, short format, int length, String name) {
		TStructDescription d = pending.get(tag);
		if ((format & 0xff) == 255) {
			if (d != null) {
				pending.remove(tag);
				registered.put(tag, d);
			}
			return;
		}
		if (d == null || (name != null && d.hasField(name))) {
			d = new TStructDescription();
			pending.put(tag, d);
		}
		d.addField(name, format, length);
	}

	/**
	 * Registers the layout that server /context/server describes for tag (fields as name, format,
	 * length), under "/context/server" and under tag alone.
	 */
	public static synchronized void register(String context, String server, String tag, NAME64DBLDBL[] fields) {
		TStructDescription d = new TStructDescription();
		for (NAME64DBLDBL f : fields) {
			d.addField(f.name, (short) f.d1val, (int) f.d2val);
		}
		registered.put(entry(key(context, server), tag), d);
		registered.put(tag, d);
	}

	/** True when a complete layout is registered under tag. */
	public static synchronized boolean contains(String tag) {
		return registered.containsKey(tag);
	}

	/**
	 * The layout registered under tag, or null. A layout still open (its fields filled but not
	 * closed) is closed and registered here.
	 */
	public static synchronized TStructDescription get(String tag) {
		TStructDescription d = registered.get(tag);
		if (d == null && pending.containsKey(tag)) {
			fill(tag, (short) 255, 1);
			d = registered.get(tag);
		}
		return d;
	}

	/** The layout the server /context/server described for tag, else the one under tag alone. */
	public static synchronized TStructDescription get(String tag, String context, String server) {
		TStructDescription d = registered.get(entry(key(context, server), tag));
		return d != null ? d : get(tag);
	}

	/** Bytes of one structure registered under tag, or -1 when the tag is unknown. */
	public static int getSizeInBytes(String tag) {
		TStructDescription d = get(tag);
		return d == null ? -1 : d.getRawLength();
	}

	public static int getSizeInBytes(String tag, String context, String server) {
		TStructDescription d = get(tag, context, server);
		return d == null ? -1 : d.getRawLength();
	}

	/** The fields of the layout under tag (name, format, length), or null. */
	public static NAME64DBLDBL[] getStructureRegistration(String tag) {
		TStructDescription d = get(tag);
		return d == null ? null : d.getFields().toArray(new NAME64DBLDBL[0]);
	}

	/** The fields of the layout registered for key ("/context/server") and tag, else under tag alone. */
	public static synchronized NAME64DBLDBL[] getStructureRegistration(String tag, String key) {
		TStructDescription d = registered.get(entry(key, tag));
		return d != null ? d.getFields().toArray(new NAME64DBLDBL[0]) : getStructureRegistration(tag);
	}

	/** Forgets every layout. */
	public static synchronized void clear() {
		registered.clear();
		pending.clear();
	}

	private static String key(String context, String server) {
		return "/" + context + "/" + server;
	}

	private static String entry(String key, String tag) {
		return key + "|" + tag;
	}
}
