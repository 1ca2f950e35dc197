/*
 * Frame-stepping contract: a channel reports its frame count and selected frame, and accepts
 * change listeners.
 */
package de.pellerio.tine.apps.evtarchview;

import java.beans.PropertyChangeListener;

public interface CinematicChannel {

	int getNumberOfFrames();

	void setSelectedFrame(int frame);

	int getSelectedFrame();

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
