package de.pellerio.tine.apps.daq.data;

import java.util.Map;

/**
 * Basic interface for a channel descriptor, used to decouple the UI from the data access implementations.
 *
 */
public interface ChannelDescriptor extends Comparable<ChannelDescriptor> {
    /**
     * Returns the flag if this channel is a valid or not.
     * 
     * @return true if a valid channel, otherwise false.
     */
    boolean isValid();

    /**
     * Returns the channel name.
     * 
     * @return the channel name.
     */
    String getDAQName();

    /**
     * Returns the channel property.
     * 
     * @return the channel property ( or null if absent).
     */
    String getProperty();

    /**
     * Returns the channel description.
     * 
     * @return the channel description (or null if absent).
     */
    String getDescription();

    /**
     * Returns the channel responsible person.
     * 
     * @return the channel responsible name (or null if absent).
     */
    String getResponsible();

    /**
     * Returns the channel subsystem name.
     * 
     * @return the channel subsystem name (or null if absent).
     */
    String getSubsystem();

    /**
     * Returns the channel units.
     * 
     * @return the channel units (or null if absent).
     */
    String getUnits();

    /**
     * Key/value view of the descriptor; the keys depend on the implementation, e.g.
     * ErrorChannelDescriptor supplies only displayName.
     */
    Map<String, Object> toCharacteristics();
}
