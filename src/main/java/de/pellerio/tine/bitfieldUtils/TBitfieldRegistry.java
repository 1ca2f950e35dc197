package de.pellerio.tine.bitfieldUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bitfield layouts known to this process, by tag (filled by TQuery.AcquireAndRegisterBitfieldInfo).
 */
public final class TBitfieldRegistry {

	private static final Map<String, TBitfield> registry = new ConcurrentHashMap<String, TBitfield>();

	private TBitfieldRegistry() {
	}

	/** Registers the fields (names with their bit masks) of the bitfield tag of format fmt (50 to 53). */
	public static void register(String tag, short fmt, String[] names, long[] masks) {
		TField[] f = new TField[names.length];
		for (int i = 0; i < f.length; i++) {
			f[i] = new TField(names[i], masks[i]);
		}
		registry.put(tag, new TBitfield(tag, fmt, f));
	}

	/** A template of the bitfield registered under tag (value 0), or null. */
	public static TBitfield getBitfield(String tag) {
		TBitfield b = tag == null ? null : registry.get(tag);
		return b == null ? null : new TBitfield(b);
	}
}
