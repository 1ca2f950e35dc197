/*
 * Passes error and warning reports on to a wrapped VerifyObserver. Without one, it chains them
 * into CDIParseException objects, which callers read with getException or raise with throwIfAny.
 */
package de.pellerio.tine.apps.cdi;

public class VerifyObserverHelper implements VerifyObserver {
	
	private VerifyObserver delegate;
	private CDIParseException ex;
	
	public VerifyObserverHelper(VerifyObserver vo) {
		delegate = vo;
	}
	
	public VerifyObserverHelper() {
		this(null);
	}

	@Override
	public void notifyError(LineParameter p, CDIEntry e, String m) {
		if (delegate != null) {
			delegate.notifyError(p, e, m);
		}
		else {
			// The first report becomes the head of the chain; later ones are appended with
			// addNext.
			CDIParseException ex1 = new CDIParseException(e, p, m);
			if (ex == null) {
				ex = ex1;
			} else {
				ex.addNext(ex1);
			}
		}
	}

	@Override
	public void notifyWarning(LineParameter p, CDIEntry e, String m) {
		if (delegate != null) {
			delegate.notifyWarning(p, e, m);
		}
		else {
			// Warnings are collected just like errors, so without a delegate a warning alone makes
			// throwIfAny throw.
			CDIParseException ex1 = new CDIParseException(e, p, m);
			if (ex == null) {
				ex = ex1;
			} else {
				ex.addNext(ex1);
			}
		}
	}

	
	public CDIConsistencyException getException() {
		return ex;
	}
	
	public void throwIfAny() throws CDIConsistencyException {
		if (ex != null) {
			throw ex;
		}
	}
}
