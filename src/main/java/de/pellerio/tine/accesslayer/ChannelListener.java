package de.pellerio.tine.accesslayer;

/**
 * A channel callback that receives each read result as an event.
 */
public interface ChannelListener extends ChannelCallback {

    /**
     * Called with data (the status may still be a warning).
     * @param event The read result.
     */
    void updateValue(ChannelReadEvent event);

    /**
     * Called when a read failed.
     * @param event The read result; its raw value may hold partial data.
     */
    void updateError(ChannelReadEvent event);
}
