/*
 * Callback that receives verification errors and warnings for an entry's parameter.
 */
package de.pellerio.tine.apps.cdi;

public interface VerifyObserver {
	
	public void notifyError(LineParameter p, CDIEntry e, String m);
	
	public void notifyWarning(LineParameter p, CDIEntry e, String m);

}
