package de.pellerio.tine.accesslayer;

import de.pellerio.tine.dataUtils.TDataType;

/**
 * A channel callback that receives the data of each read with it.
 */
public interface ChannelCallback2 extends ChannelCallback {

    /**
     * Called with data.
     * @param channel The channel.
     * @param data The data read.
     */
    void updateValue(Channel channel, TDataType data);

    /**
     * Called when a read failed.
     * @param channel The channel.
     * @param data The data object of the read.
     * @param status The TINE status.
     */
    void updateErrorStatus(Channel channel, TDataType data, int status);
}
