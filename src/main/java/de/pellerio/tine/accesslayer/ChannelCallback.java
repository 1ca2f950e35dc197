package de.pellerio.tine.accesslayer;

/**
 * Receiver for channel events. Reads report through updateValue or updateErrorStatus, and writes
 * through writeCompleted or writeFailed. channelError reports problems outside a normal update,
 * such as a poll the scheduler rejected or a failed requery of property information.
 */
public interface ChannelCallback {

    /**
     * Called when a value is successfully written to a channel.
     * 
     * @param deviceName
     *            The device name in <dev>/<dd>/<prp> format
     * @param value
     *            The value that was sent to the channel.
     */
    void writeCompleted(String deviceName, Object value);

    /**
     * Called when a value fails to be written to a channel.
     * 
     * @param deviceName
     *            The device name in <dev>/<dd>/<prp> format
     * @param value
     *            The value that was sent to the channel.
     * @param status
     *            The error status returned.
     */
    void writeFailed(String deviceName, Object value, int status);

    /**
     * Called when an update to a value is received, with the properly formatted / marshalled value
     * for this channel.
     * 
     * @param channel
     *            The channel that has been updated
     */
    void updateValue(Channel channel);

    /**
     * Called when an update to a value is received, isolated to an error. There is in this case
     * <b>no</b> sensible value.
     * 
     * @param channel
     *            The channel whose error status has been updated
     */
    void updateErrorStatus(Channel channel);

    /**
     * Called when an error occurs in the channel (e.g. the callback handler threw an exception
     * or the channel could not be polled).
     * 
     * @param description
     *            A message which describes the error further.
     * @param exception
     *            The exception which is thrown
     */
    void channelError(String description, Throwable exception);
}
