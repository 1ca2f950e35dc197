package de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation;

/**
 * Management interface of one frame controlled by CAM: its geometry and window state, read and set
 * remotely over JMX.
 */
public interface CAMframeControlMBean {

    public int getX();

    public void setX(int value);

    public int getY();

    public void setY(int value);

    public int getWidth();

    public void setWidth(int value);

    public int getHeight();

    public void setHeight(int value);

    /** The extended state of the frame (java.awt.Frame.NORMAL, ICONIFIED, MAXIMIZED_BOTH ...). */
    public int getState();

    public void setState(int value);

    public void move(int newX, int newY);

    public void resize(int newWidth, int newHeight);

    public void close();

    public String getId();

    public void setGeometry(int x, int y, int width, int height);

    public void windowState(int windowState);
}
