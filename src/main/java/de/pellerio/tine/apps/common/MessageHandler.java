package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

/**
 * Display error message handler.
 */
public interface MessageHandler {

	/**
	 * The failure category passed to handlers, so they can choose whether and how to report it.
	 */
	public enum ErrorType {
		TIMEOUT, NODATA, INVALIDDATA, UNKNOWN, INVALIDCONFIGURATION;
	}

	/**
	 * Returns true if the error should be reported, returns false if the error
	 * should be ignored.
	 * 
	 * @param channelName
	 * @param errorType
	 */
	public boolean errorInitializingChannel(String channelName, ErrorType errorType);

	public boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType errorType, String firstDate, String lastDate);

	public void dataStored(ScatterChannel[] channels, String fileName, boolean success);

	public void configurationStored(ScatterChannel[] channels, String fileName, boolean success);

	/**
	 * This overload covers a single array channel. The other overload covers scatter channels.
	 */
	public void dataStored(ArrayChannel channel, String fileName, boolean success);

	public void errorLoadingConfiguration(File file);

	/**
	 * The configuration of what is shown was stored, or failed to store, to the file.
	 */
	public default void visibleConfigurationStored(String fileName, boolean success) {
		configurationStored(null, fileName, success);
	}
}
