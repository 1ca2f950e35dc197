package de.pellerio.tine.apps.common.channel;

/**
 * An array channel that may carry text: then its values are read as strings.
 */
public interface StringArrayChannel extends ArrayChannel {

    /**
     * @return true when the channel carries text rather than numbers
     */
    boolean isTextType();

    String[] getArrayStringData();
}
