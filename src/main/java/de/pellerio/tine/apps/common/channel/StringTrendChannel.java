package de.pellerio.tine.apps.common.channel;

import de.pellerio.tine.apps.common.util.StringDouble;
import de.pellerio.tine.definitions.TFormat;

/**
 * Extension of {@link TrendChannel} for channels carrying string data.
 *
 */
public interface StringTrendChannel extends TrendChannel {
	
	boolean isTextType();
	TFormat getFormat();
	void setStringTineData(StringDouble[] stringTineData);
	// data in case of string trend
	StringDouble[] getStringTineData();
	/**
	 * String counterpart of getLastTouchedValue, valid after updateTouchedValue.
	 */
	String getLastTouchedStringValue();
	/**
	 * String counterpart of getLastReceivedValue.
	 */
	String getLastReceivedStringValue();

}
