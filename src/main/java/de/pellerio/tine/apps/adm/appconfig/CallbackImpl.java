package de.pellerio.tine.apps.adm.appconfig;

/**
 * No-op base class, so callers override only the method they need.
 */
public class CallbackImpl<T> implements Callback<T> {

	@Override
	public void callCompleted(boolean result, String message) {
		// default implementation, no action
	}

	public void dataReceived(T[] contents) {
		// default implementation, no action
	}
	
}
