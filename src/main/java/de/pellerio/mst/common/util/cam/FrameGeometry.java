package de.pellerio.mst.common.util.cam;

import java.awt.Rectangle;

/**
 * Bounds and window state of one frame of a managed application.
 */
public class FrameGeometry extends Rectangle {

	private static final long serialVersionUID = 1L;

	private final String frameId;
	private int state;

	public FrameGeometry(String frameId) {
		this.frameId = frameId;
	}

	public String getFrameId() {
		return frameId;
	}

	/**
	 * The extended state of the frame (java.awt.Frame.NORMAL, ICONIFIED, MAXIMIZED_BOTH ...).
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return frameId + " [" + x + "," + y + "," + width + "," + height + "] state " + state;
	}
}
