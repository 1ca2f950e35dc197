package de.pellerio.mst.common.util.cam;

import java.awt.event.ActionListener;

/**
 * Controls the frames of one running, managed application.
 */
public interface AppController {

	/** The listener learns of changed frame geometries. */
	public void addListener(ActionListener listener);

	public void removeListener(ActionListener listener);

	/** Releases the connection to the application. */
	public void cleanup();

	public FrameGeometry[] getFramesGeometry();

	/**
	 * @param proxy the frame to change; null means the application's first frame.
	 */
	public void setFrameGeometry(CAMframeControlProxy proxy, FrameGeometry fg);

	public void setFramesGeometry(FrameGeometry[] fg);

	/** @return true if the application was asked to close. */
	public boolean kill();

	public String getHost();

	public String getApplicationId();

	public int getPort();
}
