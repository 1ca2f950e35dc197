/*
 * Gives every ChannelCallback method an empty body, so a subclass overrides only the notifications
 * it needs, as the factory's blocking reads do.
 */
package de.pellerio.tine.accesslayer;

public abstract class ChannelCallbackAdapter implements ChannelCallback {

    /**
     * Write results are dropped unless a subclass overrides these.
     */
    @Override
    public void writeCompleted(String deviceName, Object value) {
    }

    @Override
    public void writeFailed(String deviceName, Object value, int status) {
    }

    @Override
    public void updateValue(Channel channel) {
    }

    @Override
    public void updateErrorStatus(Channel channel) {
    }

    @Override
    public void channelError(String description, Throwable exception) {
    }
}
