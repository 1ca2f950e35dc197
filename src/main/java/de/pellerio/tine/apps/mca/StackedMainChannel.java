/*
 * Builds one channel out of several MainChannel sub-channels: one for this channel's own
 * configuration and one for each appended configuration. Its device names, numeric and text data
 * and thresholds are the sub-channels' arrays joined in stack order, each part reversed when its
 * configuration is reversed. The stack listens to every sub-channel and rebuilds the joined arrays
 * on array events, or copies scalar values such as max, min, units and timestamps into the
 * superclass. Setters and live start/stop are pushed down to every sub-channel. A flat device
 * index is mapped back to its sub-channel by subtracting each sub-channel's device count in turn.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.queryUtils.TQuery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This channel creates and manages MainChannel channels to build up a stack.
 * The size of individual channel stacks is not necessarily the same.
 *
 */
public class StackedMainChannel extends MainChannel implements PropertyChangeListener {

    /**
     * Sub-channels in stack order. Index 0 uses this channel's own configuration, and the rest use
     * the appended configurations. The order decides where each part lands in the joined arrays.
     */
    private ArrayList<MainChannel> channels = new ArrayList<>();
    /**
     * Set as the last step of every constructor. Until then the overridden setters and live
     * control return at once, so calls made while the stack is still empty are ignored.
     */
    private boolean initialized = false;
    /**
     * Device property for each flat device index. It is built by setDevicesArray in step with the
     * device list and read by getPropertyForIndex.
     */
    private String[] properties;

    protected StackedMainChannel() {
        super();
        this.initialized = true;
    }

    public StackedMainChannel(MCAEngine engine, Configuration configuration, String[] deviceNames) {
        this(engine, configuration, deviceNames, true);
    }

    /**
     * Passing initializeStack as false lets clone start with an empty stack and fill it with
     * cloned sub-channels instead of querying servers. The stack itself always gets false for the
     * two flags that initializeStack works out for each sub-channel.
     */
    private StackedMainChannel(MCAEngine engine, Configuration configuration, String[] deviceNames, boolean initializeStack) {
        super(engine, configuration, deviceNames, false, false);
        if (initializeStack) {
            initializeStack();
        }
        this.initialized = true;
    }

    @Override
    public HistoryParameters getHistoryParameters() {
        HistoryParameters p = super.getHistoryParameters();
        // Device, property and index are dropped (null, null, -1), so history for the stack as a
        // whole carries only context and server. Per-device history comes from
        // getHistoryParameters(int).
        return new HistoryParameters(p.getHistoryContext(), p.getHistoryServer(), null, null, -1);
    }

    private void initializeStack() {
        try {
            channels.clear();
            channels = new ArrayList<>();
            Configuration[] configs = configuration.getAppendedConfigurations();
            // The property list of device "#0" on each server decides the two flags for that
            // sub-channel. For example, property "X" gets hasPosProperty only if "X.ZPOS" is
            // listed, and hasNamProperty only if "X.NAM" is listed. A null list leaves both flags
            // false.
            String[] properties = TQuery.getDeviceProperties(configuration.getContext(), configuration.getServer(), "#0");
            boolean hasPosProperty = false;
            boolean hasNamProperty = false;
            if (properties != null) {
                List<String> list = Arrays.asList(properties);
                hasPosProperty = list.contains(configuration.getProperty() + ".ZPOS");
                hasNamProperty = list.contains(configuration.getProperty() + ".NAM");
            }
            MainChannel ch = new MainChannel((MCAEngine) engine, configuration, engine.getDevicesArray(configuration.getContext(), configuration.getServer(), configuration.getProperty()), hasPosProperty, hasNamProperty);
            ch.addPropertyChangeListener(this);
            channels.add(ch);
            for (Configuration c : configs) {
                properties = TQuery.getDeviceProperties(c.getContext(), c.getServer(), "#0");
                hasPosProperty = false;
                hasNamProperty = false;
                if (properties != null) {
                    List<String> list = Arrays.asList(properties);
                    hasPosProperty = list.contains(c.getProperty() + ".ZPOS");
                    hasNamProperty = list.contains(c.getProperty() + ".NAM");
                }
                ch = new MainChannel((MCAEngine) engine, c, engine.getDevicesArray(c.getContext(), c.getServer(), c.getProperty()), hasPosProperty, hasNamProperty);
                ch.addPropertyChangeListener(this);
                channels.add(ch);
            }
            // Builds the joined views once, after all sub-channels exist. From then on
            // propertyChange rebuilds them.
            setDevicesArray();
            setArrayData();
            setThresholds();
        } catch (ConnectionFailed ex) {
            // Sub-channels added before the failure stay in the stack. The channel is put in error
            // status.
            engine.reportException(ex);
            this.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Error loading device names.", this));
        }
    }

    @Override
    synchronized protected void startLive() {
        if (isDestroyed()) {
            return;
        }
        if (!initialized) {
            return;
        }
        // Only the sub-channels go live. The stack has no live connection of its own and gets its
        // data from their events.
        channels.forEach(c -> {
            c.setLive(true);
        });
    }

    @Override
    synchronized protected void stopLive() {
        if (!initialized) {
            return;
        }
        channels.forEach(c -> {
            c.setLive(false);
        });
    }

    @Override
    public void setMax(double max) {
        if (isDestroyed()) {
            return;
        }
        if (!initialized) {
            return;
        }
        channels.forEach(c -> {
            c.setMax(max);
        });
        // Each sub-channel gets the value first, then the stack's own value is set.
        super.setMax(max);
    }

    @Override
    public void setMin(double min) {
        if (isDestroyed()) {
            return;
        }
        if (!initialized) {
            return;
        }
        channels.forEach(c -> {
            c.setMin(min);
        });
        super.setMin(min);
    }

    @Override
    public void setUnits(String units) {
        if (isDestroyed()) {
            return;
        }
        if (!initialized) {
            return;
        }
        channels.forEach(c -> {
            c.setUnits(units);
        });
        super.setUnits(units);
    }

    @Override
    protected void setArrayDataTimestamp(long timestamp, boolean getData) {
        if (isDestroyed()) {
            return;
        }
        if (!initialized) {
            return;
        }
        channels.forEach(c -> {
            c.setArrayDataTimestamp(timestamp, getData);
        });
        // The stack's own timestamp is set with getData false, because its data is rebuilt from
        // the sub-channels' arrayData events rather than fetched.
        super.setArrayDataTimestamp(timestamp, false);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (isDestroyed()) {
            return;
        }
        String propertyName = evt.getPropertyName();
        // This cast holds because only MainChannel sub-channels register this listener, in
        // initializeStack and clone.
        MainChannel source = (MainChannel) evt.getSource();
        if ("arrayData".equals(propertyName)) {
            setArrayData();
        } else if ("devicesArray".equals(propertyName)) {
            setDevicesArray();
        } else if ("max".equals(propertyName)) {
            // Scalar properties take the value of whichever sub-channel fired last. Array-like
            // properties are rebuilt from all sub-channels.
            super.setMax(source.getMax());
        } else if ("min".equals(propertyName)) {
            super.setMin(source.getMin());
        } else if ("units".equals(propertyName)) {
            super.setUnits(source.getYUnits());
        } else if ("arrayDataTimestamp".equals(propertyName)) {
            super.setArrayDataTimestamp(source.getArrayDataTimestamp(), false);
        } else if ("thresholds".equals(propertyName)) {
            setThresholds();
        } else if ("zPosData".equals(propertyName)) {
            super.setZPosData(source.getZPosData());
        }
    }

    /**
     * Joins row 0 (min) and row 1 (max) of every sub-channel's thresholds. Example: A reversed
     * with min {1,2} and max {5,6}, and B with min {0} and max {9}, gives min {2,1,0} and max
     * {6,5,9}. If any sub-channel has no thresholds, or a count that differs from its device
     * count, the method returns and the stack keeps its previous thresholds.
     */
    private void setThresholds() {
        PrimitiveDoubleList max = new PrimitiveDoubleList();
        PrimitiveDoubleList min = new PrimitiveDoubleList();
        double[][] thresh = null;
        for (MainChannel ch : channels) {
            thresh = ch.getThresholds();
            if (thresh == null) {
                return;
            }
            if (ch.getDevicesArray() != null && thresh[0].length != ch.getDevicesArray().length) {
                return;
            }
            if (ch.getConfiguration().isReversed()) {
                for (int i = thresh[0].length - 1; i >= 0; i--) {
                    max.add(thresh[1][i]);
                    min.add(thresh[0][i]);
                }
            } else {
                for (int i = 0; i < thresh[0].length; i++) {
                    max.add(thresh[1][i]);
                    min.add(thresh[0][i]);
                }
            }
        }
        // The rows allocated here are replaced by the lists' arrays on the next two lines.
        double[][] th = new double[2][max.size()];
        th[0] = min.toArray();
        th[1] = max.toArray();
        super.setThresholds(th);
    }

    /**
     * Joins numeric data the same way: A reversed {1,2,3} and B {4,5} give {3,2,1,4,5}. It returns
     * without any update if a sub-channel has no data, a length that differs from its device
     * count, or is text-type without strings. Text is collected only from text-type sub-channels,
     * so with mixed types the string array can be shorter than the numeric one.
     */
    private void setArrayData() {
        PrimitiveDoubleList arrayData = new PrimitiveDoubleList();
        ArrayList<String> stringArrayData = new ArrayList<>();
        double[] values = null;
        String[] stringValues = null;
        for (MainChannel ch : channels) {
            values = ch.getArrayData();
            if (values == null) {
                return;
            }
            if (ch.getDevicesArray() != null && ch.getDevicesArray().length != values.length) {
                return;
            }
            if (ch.getConfiguration().isReversed()) {
                for (int i = values.length - 1; i >= 0; i--) {
                    arrayData.add(values[i]);
                }
            } else {
                for (double v : values) {
                    arrayData.add(v);
                }
            }
            if (ch.isTextType()) {
                stringValues = ch.getArrayStringData();
                if (stringValues == null) {
                    return;
                }
                if (ch.getConfiguration().isReversed()) {
                    for (int i = stringValues.length - 1; i >= 0; i--) {
                        stringArrayData.add(stringValues[i]);
                    }
                } else {
                    for (String v : stringValues) {
                        stringArrayData.add(v);
                    }
                }
            }
        }
        double[] array = arrayData.toArray();
        String[] stringData = stringArrayData.toArray(new String[stringArrayData.size()]);
        // Text is stored before the numeric array, so it is already in place when the numeric data
        // is set.
        super.setArrayStringData(stringData);
        super.setArrayData(array);
    }

    /**
     * Joins device names and records, at the same position, the device property of the sub-channel
     * each name came from. If any sub-channel has no devices, the method returns and nothing
     * changes.
     */
    private void setDevicesArray() {
        ArrayList<String> devices = new ArrayList<>();
        String[] dev = null;
        ArrayList<String> props = new ArrayList<>();
        for (MainChannel ch : channels) {
            dev = ch.getDevicesArray();
            if (dev == null) {
                return;
            }
            if (ch.getConfiguration().isReversed()) {
                for (int i = dev.length - 1; i >= 0; i--) {
                    devices.add(dev[i]);
                    props.add(ch.getConnectionParameters().getDeviceProperty());
                }
            } else {
                for (String device : dev) {
                    devices.add(device);
                    props.add(ch.getConnectionParameters().getDeviceProperty());
                }
            }
        }

        this.properties = props.toArray(new String[props.size()]);
        super.setDevicesArray(devices.toArray(new String[devices.size()]));
    }

    @Override
    synchronized public StackedMainChannel clone() {
        // Each sub-channel is cloned and made to report to the new stack rather than this one.
        StackedMainChannel ch = new StackedMainChannel((MCAEngine) engine, configuration, getDevicesArray(), false);
        MainChannel[] stackChannels = channels.toArray(new MainChannel[channels.size()]);
        MainChannel[] cloneStack = new MainChannel[stackChannels.length];
        for (int i = 0; i < stackChannels.length; i++) {
            cloneStack[i] = stackChannels[i].clone();
            cloneStack[i].addPropertyChangeListener(ch);
            ch.channels.add(cloneStack[i]);
        }
        // Rebuilds the new stack's joined views from the cloned sub-channels, then copies display
        // state from this channel.
        ch.setDevicesArray();
        ch.setArrayData();
        ch.setThresholds();

        ch.setColor(this.getColor());
        ch.arrayTimestamp = this.arrayTimestamp;
        ch.setDefaultMax(this.getOriginalDefaultMax());
        ch.setDefaultMin(this.getOriginalDefaultMin());
        ch.setMax(this.getMax(), false);
        ch.setMin(this.getMin(), false);
        ch.peakHold = this.peakHold;
        ch.lastTouchedIndex = this.lastTouchedIndex;
        ch.referenceTimestamp = this.referenceTimestamp;
        // The data arrays are copied, so the clone shares no buffers. arrayData and
        // referenceValues must be non-null here; a null peakData stays null.
        double[] aData = new double[this.arrayData.length];
        System.arraycopy(this.arrayData, 0, aData, 0, aData.length);
        ch.arrayData = aData;
        double[] pData = null;
        if (this.peakData != null) {
            pData = new double[this.peakData.length];
            System.arraycopy(this.peakData, 0, pData, 0, pData.length);
        }
        ch.peakData = pData;
        double[] rData = new double[this.referenceValues.length];
        System.arraycopy(this.referenceValues, 0, rData, 0, rData.length);
        ch.referenceValues = rData;
        return ch;
    }

    @Override
    public void destroy() {
        // Sub-channels are destroyed before the stack itself.
        channels.forEach(c -> {
            c.destroy();
        });
        super.destroy();
    }

    /**
     * Walks the stack and subtracts each sub-channel's device count until the index fits; a
     * reversed sub-channel is indexed from its end. Example: A reversed with 3 devices, then B
     * with 2. Index 0 gives A[2]. Index 4 skips A (4 - 3 = 1) and gives B[1]. An index beyond the
     * stack's devices gives null.
     */
    public ConnectionParameters getConnectionParameters(int deviceIndex) {
        String[] devicesArray = getDevicesArray();
        if (devicesArray == null || devicesArray.length <= deviceIndex) {
            return null;
        }
        String[] devices = null;
        int currIndex = deviceIndex;
        for (MainChannel c : channels) {
            devices = c.getDevicesArray();
            if (devices.length > currIndex) {
                String device = devices[c.getConfiguration().isReversed() ? devices.length - 1 - currIndex : currIndex];
                return c.getConnectionParameters().deriveWithDeviceName(device);
            }
            currIndex -= devices.length;
        }
        return null;
    }

    /**
     * Uses the same index mapping as getConnectionParameters(int). It edits a new
     * HistoryParameters built from the sub-channel's values, and sets the history index to the
     * flat stack index rather than the position inside the sub-channel.
     */
    public HistoryParameters getHistoryParameters(int deviceIndex) {
        String[] devicesArray = getDevicesArray();
        if (devicesArray == null || devicesArray.length <= deviceIndex) {
            return null;
        }
        String[] devices = null;
        int currIndex = deviceIndex;
        for (MainChannel c : channels) {
            devices = c.getDevicesArray();
            if (devices.length > currIndex) {
                String device = devices[c.getConfiguration().isReversed() ? devices.length - 1 - currIndex : currIndex];
                HistoryParameters p = c.getHistoryParameters();
                p = new HistoryParameters(p.getHistoryContext(), p.getHistoryServer(), p.getHistoryDevice(), p.getHistoryProperty(), p.getHistoryIndex());
                p.setHistoryDevice(device);
                p.setHistoryIndex(deviceIndex);
                return p;
            }
            currIndex -= devices.length;
        }
        return null;
    }

    @Override
    public String getPropertyForIndex(int index) {
        // Uses the stack's own device property when properties is not built yet or the index is
        // past its end.
        if (properties != null && properties.length > index) {
            return properties[index];
        }
        return this.getConnectionParameters().getDeviceProperty();
    }

    @Override
    public void setCharacteristics(Map ch) {
        // Applied to the stack first and then to every sub-channel.
        super.setCharacteristics(ch);
        channels.forEach(c -> {
            c.setCharacteristics(ch);
        });
    }

}
