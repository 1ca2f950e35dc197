/*
 * Shared plumbing for an application service: exception reporting, a lazily built background
 * executor and state machine, and bound properties (debug level, logging of exceptions to file,
 * selected locale) that fire change events only when their value changes. Exceptions whose message
 * mentions a connection or link timeout become an error dialog; all others are logged and printed.
 * abortAll ties the pieces together under the executor mutex: it closes active links, stops and
 * drops the executor, runs the subclass hook, sets the aborted flag and resets the state machine.
 * The next getExecutorService call builds a fresh pool and clears that flag again.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;

import java.awt.Component;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;

/**
 * Base implementation for the application service
 * 
 */
public abstract class AbstractApplicationService extends PropertyChangeSupportAdapter implements ApplicationService {

	private boolean logExceptionsToFile = false;
	protected volatile Executor executorService;
	private StateMachine stateMachine;
	private int debugLevel = 0;
	private ApplicationInfo applicationInfo;
	private Locale selectedLocale = Locale.getDefault(Locale.Category.FORMAT);
	protected boolean aborted = false;
	private PrintRequestAttributeSet printRequestAttributeSet;

	public AbstractApplicationService() {
		super(false);
	}

	@Override
	public synchronized void reportException(Throwable e) {
		String message = e.getMessage();
		// Timeouts are recognised only by these two substrings in the message; a null message
		// falls to the logging branch. In the timeout branch the exception is shown in a dialog
		// but not logged or printed.
		if (message != null && (message.contains("connection timeout") || message.contains("link timeout"))) {
			// The dialog names only the top stack frame. Its parent comes from getApplication,
			// which is null unless a subclass overrides it.
			JOptionPane.showMessageDialog(getApplication(),
					"Timeout accessing server: " + e.getStackTrace()[0]
							+ "\nIf you suspect a flow control problem please switch to TCP transport under File Options",
					"Timeout Error", JOptionPane.ERROR_MESSAGE);
		} else {
			// Logged at level 1, so this prints only when the debug level is 1 or higher.
			log(message, 1);
			e.printStackTrace();
			if (logExceptionsToFile) {
				logError(e, null, null);
			}
		}

	}

	@Override
	public synchronized void reportException(Throwable e, String message) {
		String m = e.getMessage();
		if (m != null && (m.contains("connection timeout") || m.contains("link timeout"))) {
			JOptionPane.showMessageDialog(getApplication(),
					"Timeout accessing server: " + e.getStackTrace()[0]
							+ "\nIf you suspect a flow control\nproblem please switch to TCP transport under File Options",
					"Timeout Error", JOptionPane.ERROR_MESSAGE);
		} else {
			log(m, 1);
			log(message, 1);
			if (logExceptionsToFile) {
				logError(e, null, message);
			}
			System.out.println(message);
			e.printStackTrace(System.out);
		}

	}

	protected Object executorServiceMutex = new Object();

	@Override
	public Executor getExecutorService() {
		// Reads the volatile field once into a local for double-checked creation. Locking happens
		// only when no pool exists yet.
		Executor executor = executorService;
		if (executor == null) {
			synchronized (executorServiceMutex) {
				if (executorService == null) {
					ThreadFactory factory = new TINEThreadFactory("TINE-Data", false, true);
					// One core and one maximum thread with an unbounded queue, so tasks run one at
					// a time in submission order. A rejected task is only reported on stderr.
					executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS,
							new LinkedBlockingQueue<Runnable>(), factory,
							(Runnable r, ThreadPoolExecutor e) -> System.err.println("Execution rejected!")) {
						@Override
						protected void afterExecute(Runnable r, Throwable t) {
							if (t != null) {
								// Uncaught failures of tasks passed to execute arrive here. Tasks
								// passed through submit keep their exception in the returned
								// Future, so t is null for them.
								reportException(t);
							}
						}
					};
				}
				// This is reached only when the pool was missing on entry, for example after
				// abortAll cleared it. The first fetch after an abort therefore clears the aborted
				// flag.
				aborted = false;
				executor = executorService;
			}
		}
		return executor;
	}

	@Override
	public void applyParameters(String[] parameters) {

	}

	@Override
	public StateMachine getStateMachine() {
		if (stateMachine == null) {
			synchronized (this) {
				if (stateMachine == null) {
					stateMachine = new StateMachine();
				}
			}
		}
		return stateMachine;
	}

	protected void internalAbort() {

	}

	@Override
	public void abortAll() {
		// Holds the same mutex as executor creation, so no new pool can be built while the old one
		// is being torn down.
		synchronized (executorServiceMutex) {
			try {
				TLink[] links = TLinkFactory.getInstance().getActiveLinks();
				if (links != null) {
					for (TLink l : links) {
						if (l != null) {
							l.close();
						}
					}
				}
				if (getExecutorService() instanceof ExecutorService) {
					((ExecutorService) getExecutorService()).shutdownNow();
				}
				// Dropping the reference makes the next getExecutorService call build a new pool.
				executorService = null;
				internalAbort();
				aborted = true;
				getStateMachine().setState(State.ApplicationState.NORMAL, "Aborted");
			} catch (Exception e) {
				reportException(e);
			}
		}
	}

	public boolean isAborted() {
		return aborted;
	}

	@Override
	public void setDebugLevel(int debugLevel) {
		// An unchanged value returns early, so no property event fires.
		if (this.debugLevel == debugLevel) {
			return;
		}
		int oldValue = this.debugLevel;
		this.debugLevel = debugLevel;
		firePropertyChange("debug", oldValue, this.debugLevel);
	}

	@Override
	public int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * The print settings are kept between print jobs of the application.
	 */
	@Override
	public PrintRequestAttributeSet getPrintRequestAttributeSet() {
		if (printRequestAttributeSet == null) {
			printRequestAttributeSet = new HashPrintRequestAttributeSet();
		}
		return printRequestAttributeSet;
	}

	@Override
	public void log(String message, int level) {
		if (level <= debugLevel) {
			System.out.println(message);
		}
	}

	@Override
	public void setLogExceptionsToFile(boolean logToFile) {
		if (logExceptionsToFile == logToFile) {
			return;
		}
		logExceptionsToFile = logToFile;
		// The early return guarantees the flag really changed, so the old value is the negation of
		// the new one.
		firePropertyChange("logExceptionsToFile", Boolean.valueOf(!logToFile), Boolean.valueOf(logToFile));
	}

	@Override
	public ApplicationInfo getApplicationInfo(String... args) {
		if (applicationInfo == null) {
			// The parameters merge the given args with system properties. The result is cached, so
			// args passed on later calls are ignored.
			Map<String, String> params = Utilities.argsToParameters(args, System.getProperties());
			applicationInfo = new ApplicationInfo(params, new String[] { "de/pellerio/tine/apps/apps.version" });
		}

		return applicationInfo;
	}

	@Override
	public void reportMessage(String message, boolean print) {
		if (print) {
			System.out.println(message);
		}
	}

	/**
	 * @return current application
	 */
	protected Component getApplication() {
		return null;
	}

	@Override
	public Locale getSelectedLocale() {
		return selectedLocale;
	}

	@Override
	public void setSelectedLocale(Locale selectedLocale) {
		// A null argument fails this check and is replaced by the default locale below.
		if (this.selectedLocale.equals(selectedLocale)) {
			return;
		}
		Locale oldValue = this.selectedLocale;
		this.selectedLocale = selectedLocale == null ? Locale.getDefault() : selectedLocale;
		firePropertyChange("selectedLocale", oldValue, this.selectedLocale);
	}
}
