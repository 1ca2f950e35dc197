/*
 * Engine contract behind each AbstractFrame: the frame forwards logging and exception reports to
 * it, reads its state machine to drive the status line and loading overlay, and passes it debug
 * level, log-to-file flag, arguments and the logbook context for printing. Application info, print
 * attributes, an executor and the number locale for exported files are also supplied here.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.about.ApplicationInfo;

import java.util.Locale;
import java.util.concurrent.Executor;

import javax.print.attribute.PrintRequestAttributeSet;

public interface ApplicationService {

	public static final String VERSION_FILE = "de/pellerio/tine/apps/apps.version";

	public abstract void reportException(Throwable throwable);

	/**
	 * Reports exception as message.
	 * 
	 * @param message
	 *            Textual message describing the reason of the occurrence of the
	 *            exception.
	 */
	public abstract void reportException(Throwable throwable, String message);

	public abstract Executor getExecutorService();

	/**
	 * AbstractFrame calls this only when it was given non-null arguments, after reading the
	 * app.url setting.
	 */
	public abstract void applyParameters(String[] args);

	public abstract StateMachine getStateMachine();

	public abstract void abortAll();

	public abstract void setDebugLevel(int level);

	public abstract int getDebugLevel();

	public abstract void log(String message, int debugLevel);

	public abstract void setLogExceptionsToFile(boolean enable);

	public abstract String getDefaultLogbookContext();

	public abstract ApplicationInfo getApplicationInfo(String... data);

	public abstract void reportMessage(String message, boolean error);

	public PrintRequestAttributeSet getPrintRequestAttributeSet();

	/**
	 * The locale of the numbers in exported data files.
	 */
	public Locale getSelectedLocale();

	public void setSelectedLocale(Locale locale);

}
