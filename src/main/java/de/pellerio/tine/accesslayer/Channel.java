package de.pellerio.tine.accesslayer;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;

/**
 * A client's handle on one subscription to a TINE property. Channels with the same address, output
 * format, output size and input data share one underlying master link. Values and status are
 * pushed through the callback. getValue and getRawValue return whatever arrived last, and are null
 * after an error-only update.
 */
public interface Channel {

    /**
     * The callback used for this channel.
     * 
     * @return The callback handler.
     */
    ChannelCallback getCallback();

    /**
     * The name of the channel, in TINE syntax, e.g. device/dd/property
     * 
     * @return The name of the channel.
     */
    String getName();

    /**
     * The format used by the channel when reading data in its value.
     * 
     * @return The desired output format
     */
    TFormat getOutputFormat();

    /**
     * The size requested by the channel when reading data into the value field.
     * 
     * @return The desired output size
     */
    int getOutputSize();

    /**
     * The polling rate of the channel.
     * 
     * @return The poll rate in milliseconds.
     */
    long getRate();

    /**
     * The connection mode used by the channel
     * 
     * @return The connection mode.
     */
    ConnectionMode getMode();

    /**
     * The last known value of the channel. which may be null if
     * {@link ChannelCallback#updateErrorStatus(Channel)} was called instead of
     * {@link ChannelCallback#updateValue(Channel)}.
     * 
     * @return The stored last known value of the channel.
     */
    Object getValue();

    /**
     * The last known raw value of the channel. which may be null if
     * {@link ChannelCallback#updateErrorStatus(Channel)} was called instead of
     * {@link ChannelCallback#updateValue(Channel)}.
     * 
     * @return The stored last known value of the channel.
     */
    TDataType getRawValue();

    /**
     * Set the value of the channel.
     * 
     * @param value
     *            The value to send to the channel.
     * @throws ConnectionException
     *             Thrown if a problem arises.
     */
    void setValue(Object value) throws ConnectionException;

    /**
     * Set the value of the channel synchronously.
     * 
     * @param value
     *            The value to send to the channel.
     * @throws ConnectionException
     *             Thrown if a problem arises.
     */
    void setValueSync(Object value) throws ConnectionException;

    /**
     * The last known status of the channel.
     * 
     * @return The status, in TINE link status no.
     */
    int getStatus();

    /**
     * Stops the polling link and cleans up memory used.
     */
    void stop();

    /**
     * True if the link has been stopped, false otherwise.
     * 
     * @return Indicates if the link is polling or not.
     */
    boolean isStopped();
}
