/*
 * Parses bus strings of the form name or name:parameters into shared CDIBus objects. valueOf trims
 * the input and returns the cached instance for a string it has already parsed. Otherwise it
 * splits at the first colon and resolves the name against BusType, and the is... checks test that
 * resolved type.
 */
package de.pellerio.tine.apps.cdi;

import java.util.HashMap;
import java.util.Map;

public final class CDIBus {
	
	/**
	 * Public bus types with their bit codes.
	 */
	public static enum PublicBusType {
		/**
		 * Each code sets a single distinct bit, so codes can be OR-combined into a mask, e.g.
		 * GENERAL|SERVER gives 0x9.
		 */
		GENERAL(0x1),
		MANIFEST(0x2),
		SCHEDULE(0x4),
		SERVER(0x8);
		
		private final int code;
		
		private PublicBusType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Bus types reserved by official tine.
	 */
	public static enum BusType {
		BITFIELD,
		TEMPLATE,
		FIELDBUS,
		CANESD,
		SEDPC,
		SIEMENSSPS,
		TWINCAT,
		MANIFEST,
		SCHEDULE,
		SERVER;
	}
	
	/**
	 * used to delimit name and parameters of a bus string
	 */
	public static final String PARAMETERS_DELIMITER = ":";
	
	public static CDIBus valueOf(String s) {
		if (s == null) {
			throw new NullPointerException("Bus string is null.");
		} else {
			s = s.trim();
		}
		
		
		CDIBus b = busCache.get(s);
		if (b != null) {
			return b;
		} else {
			b = new CDIBus();
		}
		
		// Splits at the first colon only: "TEMPLATE:a:b" gives name TEMPLATE and parameters "a:b",
		// while "TEMPLATE" leaves parameters null.
		int i = s.indexOf(PARAMETERS_DELIMITER);
		if (i > -1) {
			b.name = s.substring(0, i);
			b.parameters = s.substring(i + 1);
		} else {
			b.name = s;
		}
		
		// names that are not official bus types leave officialType null
		try {
			// Matching is exact and case-sensitive, so "template" also leaves officialType null.
			b.officialType = BusType.valueOf(b.name);
		} catch(Exception e) {}
		
		// Keyed by the trimmed string, so " X " and "X" share one instance.
		busCache.put(s, b);
		
		return b;
	}
	
	private static final Map<String, CDIBus> busCache = new HashMap<String, CDIBus>();
	
	private BusType officialType;
	private String name;
	private String parameters;
	
	public BusType getOfficialType() {
		return officialType;
	}

	public String getName() {
		return name;
	}

	public String getParameters() {
		return parameters;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(name);
		// A trailing colon yields empty parameters, which are not null, so "X:" prints back as
		// "X:".
		if (parameters != null) {
			sb.append(PARAMETERS_DELIMITER);
			sb.append(parameters);
		}
		
		return sb.toString();
	}


	public boolean isTemplate() {
		return officialType == BusType.TEMPLATE;
	}


	public boolean isBitfield() {
		return officialType == BusType.BITFIELD;
	}


	public boolean isFieldBus() {
		return officialType == BusType.FIELDBUS;
	}


	public boolean isManifest() {
		return officialType == BusType.MANIFEST;
	}
	
	public boolean isSchedule() {
		return officialType == BusType.SCHEDULE;
	}
	
	public boolean isServer() {
		return officialType == BusType.SERVER;
	}


}
