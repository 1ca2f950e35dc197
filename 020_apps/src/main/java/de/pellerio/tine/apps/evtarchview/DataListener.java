/*
 * Callback interface told whether a data load completed or failed.
 */
package de.pellerio.tine.apps.evtarchview;

import java.util.EventListener;

public interface DataListener extends EventListener {
	
	public void dataLoadingCompleted(DataEvent event);
	
	public void dataLoadingFailed(DataEvent event);

}
