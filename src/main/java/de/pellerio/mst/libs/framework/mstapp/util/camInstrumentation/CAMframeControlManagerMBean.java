package de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation;

/**
 * Management interface of the manager of all CAM controlled frames of one application.
 */
public interface CAMframeControlManagerMBean {

    /** The number of frame controllers of this application. */
    public int getCount();
}
