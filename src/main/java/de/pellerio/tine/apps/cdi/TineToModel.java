/*
 * Reads the text value of one LineParameter from a tagged-structure entry. getValue picks a reader
 * by the entry's runtime class (CdiDbEntry, CdiMfEntry, CdiSchEntry or CdiSrvEntry), and each
 * reader maps its category's parameters to the entry's getters. Numeric fields are turned into
 * text with String.valueOf.
 */
package de.pellerio.tine.apps.cdi;

import de.pellerio.cdi.utils.CdiDbEntry;
import de.pellerio.cdi.utils.CdiMfEntry;
import de.pellerio.cdi.utils.CdiSchEntry;
import de.pellerio.cdi.utils.CdiSrvEntry;
import de.pellerio.tine.structUtils.TTaggedStructure;

public class TineToModel {

	/**
	 * Returns null for an entry of none of the four types, and for a null entry, since instanceof
	 * is false for null.
	 */
	public static String getValue(TTaggedStructure e, LineParameter p) {
		if (e instanceof CdiDbEntry) {
			return getDBValue((CdiDbEntry) e, p);
		}
		if (e instanceof CdiMfEntry) {
			return getMFValue((CdiMfEntry) e, p);
		}
		if (e instanceof CdiSchEntry) {
			return getSchValue((CdiSchEntry) e, p);
		}
		if (e instanceof CdiSrvEntry) {
			return getSrvValue((CdiSrvEntry) e, p);
		}
		return null;
	}
	
	/**
	 * Legacy parameters (ADDRESS, LONG_NAME, RULE) and others without a matching getter, such as
	 * TARGET, fall to default and give null. LINE, NUMBER and INTERVAL go through String.valueOf
	 * and so never give null.
	 */
	private static String getDBValue(CdiDbEntry e, LineParameter p) {
		switch (p) {
		case NAME: return e.getDevName();
		case BUS: return e.getBus();
		case LINE: return String.valueOf(e.getLine());
		case ADDRESS_BASE: return e.getBaseAddress();
		case ADDRESS_PARAMETERS: return e.getAddrParameters();
		case FORMAT: return e.getFormat();
		case NUMBER: return String.valueOf(e.getNumber());
		case MASK: return e.getMask();
		case ACCESS: return e.getAccess();
		case INPUT: return e.getInput();
		case ADDRESS_MAP: return e.getAddrMap();
		case LIMIT: return e.getLimit();
		case PATTERN: return e.getPattern();
		case TOLERANCE: return e.getTolerance();
		case RULE_RECV: return e.getRuleRecv();
		case RULE_SEND: return e.getRuleSend();
		case DESCRIPTION: return e.getDescription();
		case INTERVAL: return String.valueOf(e.getInterval());
		default: return null;
		}
	}
	
	private static String getMFValue(CdiMfEntry e, LineParameter p) {
		switch (p) {
		case BUS: return e.getBus();
		case LIBRARY: return e.getLib();
		case ENVIRONMENT: return e.getEnv();
		case ID: return String.valueOf(e.getId());
		case SIMULATE: return String.valueOf(e.getSimulate());
		case THRESHOLD: return String.valueOf(e.getThreshold());
		default: return null;
		}
	}
	
	/**
	 * Uses if-tests instead of a switch but covers the same three schedule parameters that
	 * getScheduleParameters lists; anything else gives null.
	 */
	private static String getSchValue(CdiSchEntry e, LineParameter p) {
		if (p == LineParameter.DEVICE) {
			return e.getDev();
		}
		if (p == LineParameter.PROPERTY) {
			return e.getPrp();
		}
		if (p == LineParameter.TOLERANCE_LARGE) {
			return e.getTol();
		}
		return null;
	}
	
	private static String getSrvValue(CdiSrvEntry e, LineParameter p) {
		switch (p) {
		case PROPERTY: return e.getProperty();
		case DEVICE: return e.getDevice();
		case TOLERANCE_LARGE: return e.getTolerance();
		case FORMAT_SHORT: return e.getFormat();
		case SIZE: return String.valueOf(e.getSize());
		case TIMER: return String.valueOf(e.getTimer());
		case HISTORY: return String.valueOf(e.getHistory());
		default: return null;
		}
	}
}
