/*
 * Prints each storage, loading and initialization outcome as a single line on standard output, and
 * answers false to both error callbacks whatever the error type.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

/**
 * The message handler of an engine that no frame has given its own: it writes each message to
 * the console and never asks for a retry.
 */
public class DefaultMessageHandler implements MessageHandler {

	@Override
	public void dataStored(ScatterChannel[] channels, String fileName, boolean success) {
		if (success) {
			System.out.println("Data successfully stored to the file '" + fileName + "'.");
		} else {
			System.out.println("Unable to store data to the file '" + fileName + "'.");
		}
	}

	@Override
	public void dataStored(ArrayChannel channel, String fileName, boolean success) {
		// Reuses the scatter overload with a null array so both print the same text; the cast
		// selects that overload, since a bare null would match both.
		dataStored((ScatterChannel[]) null, fileName, success);
	}

	@Override
	public void configurationStored(ScatterChannel[] channels, String fileName, boolean success) {
		if (success) {
			System.out.println("Configuration stored to file '" + fileName + "'.");
		} else {
			System.out.println("Unable to store configuration to the file '" + fileName + "'.");
		}
	}

	@Override
	public boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType type, String sourceName, String details) {
		if (type == ErrorType.TIMEOUT) {
			System.out.println("Timeout reading archived data for " + sourceName + ".");
		} else if (type == ErrorType.NODATA) {
			System.out.println("No data returned when reading history for " + sourceName + ".");
		} else {
			// INVALIDDATA, UNKNOWN and INVALIDCONFIGURATION all land here, and only this branch
			// prints the details text.
			System.out.println("Error reading archived data for " + sourceName + ": " + details);
		}
		return false;
	}

	@Override
	public void errorLoadingConfiguration(File failedFile) {
		System.out.println("Unable to load configuration file '" + failedFile + "'.");
	}

	@Override
	public boolean errorInitializingChannel(String channelName, ErrorType type) {
		// Only the channel name is printed; the error type is not shown.
		System.out.println(channelName);
		// False, which the interface defines as ignoring the error.
		return false;
	}
}
