/*
 * Describes a contract as a tagged structure. Each field is a fixed-size array, registered with
 * the base class under its name in declaration order. The getters hand out those same arrays, so
 * values filled into the structure are read through them.
 */
package de.pellerio.tine.server.connections;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * One contract of a server (stock property SRVCONTRACTS): a request its clients make, with
 * access, formats, sizes, number of consumers and polling rate. The getters return the
 * structure's field arrays.
 */
public class TContractStruct extends TTaggedStructure {

	private final char[] eqpName = new char[8];
	private final char[] eqpDeviceName = new char[64];
	private final char[] eqpProperty = new char[64];
	/**
	 * Each single value is a one-element array, so it can be added as a field like the text arrays
	 * and filled in place.
	 */
	private final short[] eqpAccess = new short[1];
	private final short[] eqpFormatIn = new short[1];
	private final short[] eqpFormatOut = new short[1];
	private final int[] eqpSizeIn = new int[1];
	private final int[] eqpSizeOut = new int[1];
	private final char[] strTagIn = new char[16];
	private final char[] strTagOut = new char[16];
	private final int[] nconsumers = new int[1];
	private final int[] pollrate = new int[1];

	public TContractStruct() {
		// The addField calls set the order in which the layout lists its fields, so they must
		// follow the layout the server sends. initDone comes after the last field, once the layout
		// is complete.
		super("TContractStruct");
		addField(eqpName, "eqpName");
		addField(eqpDeviceName, "eqpDeviceName");
		addField(eqpProperty, "eqpProperty");
		addField(eqpAccess, "eqpAccess");
		addField(eqpFormatIn, "eqpFormatIn");
		addField(eqpFormatOut, "eqpFormatOut");
		addField(eqpSizeIn, "eqpSizeIn");
		addField(eqpSizeOut, "eqpSizeOut");
		addField(strTagIn, "strTagIn");
		addField(strTagOut, "strTagOut");
		addField(nconsumers, "nconsumers");
		addField(pollrate, "pollrate");
		initDone();
	}

	public char[] getEqpName() {
		return eqpName;
	}

	public char[] getEqpDeviceName() {
		return eqpDeviceName;
	}

	public char[] getEqpProperty() {
		return eqpProperty;
	}

	public short[] getEqpAccess() {
		return eqpAccess;
	}

	public short[] getEqpFormatIn() {
		return eqpFormatIn;
	}

	public short[] getEqpFormatOut() {
		return eqpFormatOut;
	}

	public int[] getEqpSizeIn() {
		return eqpSizeIn;
	}

	public int[] getEqpSizeOut() {
		return eqpSizeOut;
	}

	public char[] getStrTagIn() {
		return strTagIn;
	}

	public char[] getStrTagOut() {
		return strTagOut;
	}

	public int[] getNconsumers() {
		return nconsumers;
	}

	public int[] getPollrate() {
		return pollrate;
	}
}
