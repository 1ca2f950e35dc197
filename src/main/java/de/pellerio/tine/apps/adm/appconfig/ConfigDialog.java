/*
 * Window operations that a configuration dialog exposes, plus start and setSelectedContext, each
 * taking a context name.
 */
package de.pellerio.tine.apps.adm.appconfig;

import java.awt.Component;

public interface ConfigDialog {

	public void dispose();
	public void start(String context);
	public boolean isShowing();
	public void setLocationRelativeTo(Component parent);
	public void setSelectedContext(String context);
	public void setVisible(boolean isVisible);
	public void toFront();
}
