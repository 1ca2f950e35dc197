/*
 * Stands for a channel name that is not a valid channel: isValid is always false, the text getters
 * return null, and the characteristics map holds only the display name.
 */
package de.pellerio.tine.apps.daq.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Special case of channel descriptor that labels a descriptor as invalid.
 *
 */
public class ErrorChannelDescriptor implements ChannelDescriptor {
    private final String name;

    public ErrorChannelDescriptor(String name) {
        super();
        this.name = name;
    }

    /**
     * Two error descriptors order by name. Against any other kind of descriptor this returns 1, so
     * from this side it sorts after it.
     */
    @Override
    public int compareTo(ChannelDescriptor o) {
        if (o instanceof ErrorChannelDescriptor) {
            return name.compareTo(o.getDAQName());
        }
        return 1;
    }

    @Override
    public String getDAQName() {
        return name;
    }

    @Override
    public String getProperty() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getResponsible() {
        return null;
    }

    @Override
    public String getSubsystem() {
        return null;
    }

    @Override
    public String getUnits() {
        return null;
    }

    @Override
    public Map<String, Object> toCharacteristics() {
        Map<String, Object> val = new HashMap<>(1);
        val.put("displayName", name);
        return val;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
