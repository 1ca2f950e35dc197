package de.pellerio.tine.apps.evtarchview;

/**
 * 
 * Simple class which is used as a pair-container in {@link EAVChannel}.
 * 
 */
public class EventData {
    /**
     * All fields are final. The constructor stores the data reference as given.
     */
    public final Object data;
    public final long dataTimestamp;
    public final long systemStamp;

    EventData(Object data, long dataTimestamp, long systemStamp) {
        super();
        this.data = data;
        this.dataTimestamp = dataTimestamp;
        this.systemStamp = systemStamp;
    }
}
