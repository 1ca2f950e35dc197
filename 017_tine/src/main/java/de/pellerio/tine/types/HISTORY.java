package de.pellerio.tine.types;

import de.pellerio.tine.dataUtils.TDataType;

/**
 * One archived sample: the TDataType that receives the sample's value together with its time
 * stamps (e.g. new HISTORY(new TDataType(1, (short) 5)) for one float).
 */
public class HISTORY {

	private final TDataType dataObject;

	public HISTORY(TDataType dataObject) {
		this.dataObject = dataObject;
	}

	public TDataType getDataObject() {
		return dataObject;
	}
}
