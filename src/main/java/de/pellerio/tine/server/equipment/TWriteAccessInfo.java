package de.pellerio.tine.server.equipment;

import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TFormat;

/**
 * A property a server lets clients write (TQuery.getServerCommandList): its name, access and
 * the input it takes.
 */
public class TWriteAccessInfo {

	private final String property;
	private final short access;
	private final short formatIn;
	private final int sizeIn;

	public TWriteAccessInfo(String property, short access, short formatIn, int sizeIn) {
		this.property = property;
		this.access = access;
		this.formatIn = formatIn;
		this.sizeIn = sizeIn;
	}

	public String toString() {
		return property + " [" + TAccess.toString(access) + "] input " + sizeIn + " x " + TFormat.toString(formatIn);
	}
}
