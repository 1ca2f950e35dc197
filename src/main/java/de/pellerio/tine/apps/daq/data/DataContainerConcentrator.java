/*
 * Groups one channel's data containers by sub-channel name in a hash map, so getSubChannelNames
 * returns names in no set order. Callers build it either with add, one container at a time, or
 * with set, which replaces a whole sub-channel at once.
 */
package de.pellerio.tine.apps.daq.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataContainerConcentrator {
    private Map<String, List<DataContainer>> data = new HashMap<>();
    private final ChannelDescriptor channelDescriptor;

    public DataContainerConcentrator(ChannelDescriptor channelDescriptor) {
        this.channelDescriptor = channelDescriptor;
    }

    public String getChannelName() {
        return channelDescriptor.getDAQName();
    }

    public ChannelDescriptor getChannelDescriptor() {
        return channelDescriptor;
    }

    /**
     * Creates the list the first time a name is seen, then appends, keeping arrival order within
     * that sub-channel.
     */
    public void add(String subChannelName, DataContainer container) {
        List<DataContainer> list = data.get(subChannelName);
        if (list == null) {
            list = new ArrayList<>();
            data.put(subChannelName, list);
        }
        list.add(container);
    }

    /**
     * The list is fixed-size and backed by the given array, so a later add for this name throws
     * UnsupportedOperationException.
     */
    public void set(String subChannelName, DataContainer[] containers) {
        List<DataContainer> list = Arrays.asList(containers);
        data.put(subChannelName, list);
    }

    /**
     * An unknown sub-channel name gives a null list here, so the call throws NullPointerException.
     */
    public DataContainer[] getData(String subChannelName) {
        return data.get(subChannelName).toArray(new DataContainer[0]);
    }

    public String[] getSubChannelNames() {
        return data.keySet().toArray(new String[data.size()]);
    }
}
