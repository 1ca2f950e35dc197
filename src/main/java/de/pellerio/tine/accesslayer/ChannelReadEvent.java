package de.pellerio.tine.accesslayer;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

/**
 * One read result of a channel: the data and the TINE status it came with.
 */
public class ChannelReadEvent {

    private final TDataType rawValue;
    private final int status;

    ChannelReadEvent(TDataType rawValue, int status) {
        this.rawValue = rawValue;
        this.status = status;
    }

    public TDataType getRawValue() {
        return rawValue;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusString() {
        return TErrorList.toString(status);
    }
}
