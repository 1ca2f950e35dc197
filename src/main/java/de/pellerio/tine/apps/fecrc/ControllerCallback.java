/*
 * Reports completion or failure, each naming a component by a string.
 */
package de.pellerio.tine.apps.fecrc;

public interface ControllerCallback {

	public  void done(final String componentString);

	public  void error(final String componentString);

}
