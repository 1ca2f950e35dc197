/*
 * Defines the engine that an AbstractFrame subclass returns from getEngine, supplying the state
 * machine that drives the frame's status display, print attributes, the logbook name, argument
 * handling, debug settings and exception reporting.
 */
package de.pellerio.tine.apps.common;

import java.util.concurrent.Executor;

import javax.print.attribute.PrintRequestAttributeSet;

public interface ApplicationService {
	
	public void reportException(Throwable exception);

	
	public PrintRequestAttributeSet getPrintRequestAttributeSet();

	public Executor getExecutorService();

	public void applyParameters(String[] arguments);

	public StateMachine getStateMachine();
		
	/**
	 * Cancels all the tasks and transactions in progress
	 */
	public void abortAll();
	
	public void setDebugLevel(int level);
	
	public int getDebugLevel();
	
	public void log(String message, int level);
	
	public void setLogExceptionsToFile(boolean logExceptionsToFile);
	
	public String getDefaultLogbookName();
}
