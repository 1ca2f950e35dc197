/*
 * Implements MessageHandler by reporting every event to the user in a modal JOptionPane dialog
 * centered on the parent frame. Loading errors ask whether to retry and turn the answer into the
 * return value, with Cancel also aborting all pending work through the parent's engine. Storing
 * and loading outcomes only show an information or error message.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * This class is used as a default message handler. It shows a modal dialog to
 * the user to notify about the occurring event. This way the user is informed
 * in all cases.
 * 
 */
public class SmartMessageHandler implements MessageHandler {
	/**
	 * Owner of every dialog and the source of the engine that is aborted on Cancel; it must be
	 * non-null for the Cancel path to work.
	 */
	private AbstractFrame<?> parent;

	public SmartMessageHandler(AbstractFrame<?> parent) {
		this.parent = parent;
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#errorWhenLoadingHistory(de.pellerio.tine.apps.common.channel.ScatterChannel,
	 *      de.pellerio.tine.apps.common.MessageHandler.ErrorType,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public boolean errorWhenLoadingHistory(ScatterChannel channel,
			ErrorType type, String sourceName, String message) {
		// The three branches differ only in title, icon and text: TIMEOUT shows an error icon,
		// NODATA a warning, and every other type, null included, a warning that quotes the TINE
		// message.
		if (type == ErrorType.TIMEOUT) {
			int command = JOptionPane.showConfirmDialog(parent,
					"Error reading archived data for " + sourceName
							+ ".\nDo you want to retry?", "Timeout Reading History", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.ERROR_MESSAGE);
			// Only Yes returns true. Cancel aborts all engine work and returns false; No, or
			// closing the dialog, which yields CLOSED_OPTION, returns false without aborting.
			if (command == JOptionPane.YES_OPTION)
				return true;
			else if (command == JOptionPane.CANCEL_OPTION)
				parent.getEngine().abortAll();
		} else if (type == ErrorType.NODATA) {
			int command = JOptionPane.showConfirmDialog(parent,
					"Error reading archived data for " + sourceName
							+ ".\nDo you want to retry?", "No Data in History", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (command == JOptionPane.YES_OPTION)
				return true;
			else if (command == JOptionPane.CANCEL_OPTION)
				parent.getEngine().abortAll();
		} else {
			// A null message is concatenated as the text null rather than failing.
			int command = JOptionPane.showConfirmDialog(parent,
					"Error reading archived data for " + sourceName
							+ ".\nTINE message: " + message + ". Do you want to retry?", "Unknown error", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (command == JOptionPane.YES_OPTION)
				return true;
			else if (command == JOptionPane.CANCEL_OPTION)
				parent.getEngine().abortAll();
		}
		// Reached for No, Cancel or a closed dialog, so false always means the user did not ask to
		// retry.
		return false;
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#configurationStored(de.pellerio.tine.apps.common.channel.ScatterChannel[],
	 *      java.lang.String, boolean)
	 */
	@Override
	public void configurationStored(ScatterChannel[] channels, String fileName,
			boolean successful) {
		// The channels argument is not used; only the file name and the success flag shape the
		// message.
		if (successful)
			JOptionPane.showMessageDialog(parent,
					"Configuration stored successfully to the file '"
							+ fileName + "'.",
							"Configuration Stored", JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(
					parent,
					"Configuration was not stored successfully to the file '"
							+ fileName + "'.", "Configuration Storing Error.", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#visibleConfigurationStored(java.lang.String, boolean)
	 */
	public void visibleConfigurationStored(String fileName, boolean successful) {
		// Shows exactly the same texts as configurationStored, so the dialog alone does not tell
		// the user which of the two stores ran.
		if (successful)
			JOptionPane.showMessageDialog(parent,
					"Configuration stored successfully to the file '"
							+ fileName + "'.",
							"Configuration Stored", JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(
					parent,
					"Configuration was not stored successfully to the file '"
							+ fileName + "'.", "Configuration Storing Error.", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#dataStored(de.pellerio.tine.apps.common.channel.ScatterChannel[],
	 *      java.lang.String, boolean)
	 */
	@Override
	public void dataStored(ScatterChannel[] channels, String fileName,
			boolean successful) {
		if (successful)
			JOptionPane.showMessageDialog(parent,
					"Data stored successfully to the file\n'" + fileName + "'.",
					"Data Stored", JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(parent,
					"Data was not stored successfully to the file\n'"
							+ fileName + "'.", "Data Storing Error.", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#dataStored(de.pellerio.tine.apps.common.channel.ArrayChannel,
	 *      java.lang.String, boolean)
	 */
	public void dataStored(ArrayChannel channel, String fileName, boolean successful) {
		// Unlike the ScatterChannel array overload, this dereferences channel for its full name,
		// so channel must not be null.
		if (successful)
			JOptionPane.showMessageDialog(parent,
					"Data for channel '" + channel.getFullName() + "' successfully stored to the file\n'" + fileName + "'.",
					"Data Stored", JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(parent,
					"Data for channel '" + channel.getFullName() + "' was not stored successfully to the file\n"
							+ "'" + fileName + "'.", "Data Storing Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#errorLoadingConfiguration(java.io.File)
	 */
	public void errorLoadingConfiguration(File f) {
		// Uses the absolute path, so a relative file name is shown resolved against the working
		// directory; f must not be null.
		JOptionPane.showMessageDialog(parent,
				"Error while loading configuration file\n'"
						+ f.getAbsolutePath() + "'.", "Data Loading Error.", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @see de.pellerio.tine.apps.common.MessageHandler#errorInitializingChannel(java.lang.String,
	 *      de.pellerio.tine.apps.common.MessageHandler.ErrorType)
	 */
	public boolean errorInitializingChannel(String message, ErrorType type) {
		// Shows the message as given, ignores the type and always returns false.
		JOptionPane.showMessageDialog(parent, message, "Channel loading error",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
