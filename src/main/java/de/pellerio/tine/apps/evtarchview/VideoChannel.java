package de.pellerio.tine.apps.evtarchview;

import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.types.IMAGE;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Representation of time series of images taken at specific time stamps.
 * 
 */
public class VideoChannel implements CinematicChannel {
    
    /**
     * Fetches one frame through the selector and hands the image to setData. It runs on the
     * selector's dismissable executor, not on the caller's thread.
     */
    private class VideoLoad implements Runnable {
	
	
	private final int frame;

	VideoLoad(int frame) {
	    // A channel without frames always requests frame -1, whatever index was selected.
	    this.frame = hasFrames ? frame : -1;
	}
	
	
	@Override
	public void run() {
	    setData(selector.getVideoData(eventTrigger, 
		    deviceContext, 
		    deviceServer, 
		    device, 
		    property, 
		    startTime, 
		    endTime, 
		    frame, 
		    header));
	}	
    }

    private final EventHeader header;
    private final int numberOfFrames;
    private final String eventTrigger;
    private final String deviceContext;
    private final String deviceServer;
    private final String device;
    private final String property;
    private final double startTime;
    private final double endTime;
    private final boolean hasFrames;

    private int selectedFrame = 0;

    private boolean disconnected = false;

    /**
     * 
     * @param selector - the selector used to load the video data
     * @param header - the header to associate this channel with
     * @param numberOfFrames - the number of possible frames to have
     * @param eventTrigger - the trigger that triggered the event
     * @param deviceContext - the device context
     * @param deviceServer - the server that produced the data
     * @param device - the device
     * @param property - the property
     * @param startTime - the start time
     * @param endTime - the end time
     */
    public VideoChannel(Selector selector, EventHeader header, int numberOfFrames, String eventTrigger, String deviceContext, String deviceServer, String device, String property, double startTime, double endTime) {
	this.header = header;
	// hasFrames keeps whether frames were given. numberOfFrames is at least 1, so 0 or a negative
	// count reports one frame, and loads use index -1.
	this.hasFrames = numberOfFrames > 0;
	this.numberOfFrames = numberOfFrames > 0 ? numberOfFrames : 1;
	this.eventTrigger = eventTrigger;
	this.deviceContext = deviceContext;
	this.deviceServer = deviceServer;
	this.device = device;
	this.property = property;
	this.startTime = startTime;
	this.endTime = endTime;
	this.selector = selector;
    }

    /**
     * Detaches every listener. Loads finishing later still store their image but fire no event.
     */
    public void disconnect() {
	disconnected = true;
	PropertyChangeListener[] ls = changeSupport.getPropertyChangeListeners();
	for (PropertyChangeListener l : ls) {
	    changeSupport.removePropertyChangeListener(l);
	}
    }

    @Override
    public int getNumberOfFrames() {
	return numberOfFrames;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
	changeSupport.removePropertyChangeListener(listener);
    }

    private final Selector selector;

    private IMAGE data;

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    @Override
    public void setSelectedFrame(int frame) {
	// Reselecting the current frame fires nothing and starts no load.
	if (selectedFrame == frame)
	    return;
	int oldValue = selectedFrame;
	this.selectedFrame = frame;
	changeSupport.firePropertyChange("selectedFrame", oldValue, this.selectedFrame);
	// Loading is asynchronous. The "data" event follows later from the executor's thread.
	selector.getDismissableExecutor().execute(new VideoLoad(this.selectedFrame));
    }

    @Override
    public int getSelectedFrame() {
	return selectedFrame;
    }
    
    private void setData(IMAGE data) {
	this.data = data;
	if (disconnected)
	    return;
	// The old value is passed as null, so the event fires even when the image is the same object.
	changeSupport.firePropertyChange("data", null, this.data);
    }
    
    public IMAGE getData() {
	return data;
    }
}
