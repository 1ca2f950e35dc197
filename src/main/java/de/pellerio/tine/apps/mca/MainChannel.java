/*
 * Presents one configured array property as a chart channel, numeric or text, for live polling and
 * for history snapshots. Live values arrive through updateValue or, for text formats, through the
 * inner StringConsumer, and both feed setArrayData. setArrayData keeps the peak-hold array and
 * rebuilds the visible [x, y] pair through updateVisibleData. startLive opens extra sources for
 * z-scale, z-offset, z-position, description and units, and stopLive releases them; their data
 * changes how the x row is derived. Setting a timestamp with a history fetch queues a
 * HistoryDataThread on the engine executor, which loads a snapshot and the matching extra values
 * for that time.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.StringSeqConsumer;
import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;
import de.pellerio.acop.transport.adapters.TineStringSeqConsumer;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.CommonChannel;
import de.pellerio.tine.apps.common.channel.DoubleConsumerAdapter;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.channel.StringArrayChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;

import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Array, scatter and string-array channel for the MCA engine; clone produces an independent copy
 * with its own arrays and its own threshold fetch.
 */
public class MainChannel extends CommonChannel implements Cloneable, ArrayChannel, ScatterChannel, StringArrayChannel {

    /**
     * Receives string arrays from a text-format source and turns each entry into its
     * String.hashCode so that the numeric array has one value per string; it also serves as the
     * base for the description and units consumers, which override updateValue.
     */
    private class StringConsumer implements TineStringSeqConsumer {

        @Override
        public void updateValue(long timestamp, long systemstamp, long userstamp, String[] value) throws CommonException {
            // Updates that arrive after the channel is destroyed are dropped before any state
            // changes.
            if (MainChannel.this.isDestroyed()) {
                return;
            }
            double[] d = new double[value.length];
            for (int i = 0; i < d.length; i++) {
                d[i] = value[i].hashCode();
            }
            // String data is stored first, then the timestamp with getData false so no history
            // load is queued, and last the numeric array, whose setter fires the arrayData and
            // visibleData events.
            setArrayStringData(value);
            setArrayDataTimestamp(timestamp, false);
            setArrayData(d);
        }

        @Override
        public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
            // Returns this consumer only when the requested type is this class or one of its
            // supertypes, and null for any other type.
            if (type.isAssignableFrom(this.getClass())) {
                return (D) this;
            } else {
                return null;
            }
        }

        @Override
        public DataConsumer getDefaultDataConsumer() {
            return this;
        }

        @Override
        public String getName() {
            return MainChannel.this.getName();
        }

        @Override
        public String[] getSupportedCharacteristics() {
            return MainChannel.this.getSupportedCharacteristics();
        }

        @Override
        public Class<DataConsumer>[] getSupportedConsumerTypes() {
            // StringSeqConsumer is the only consumer type offered to the transport.
            return new Class[]{StringSeqConsumer.class};

        }

        /**
         * Characteristics pushed by the source are ignored; the outer channel keeps its own.
         */
        @Override
        public void setCharacteristics(Map characteristics) {
        }

        @Override
        public void updateDataState(DataState state) {
            // Data state changes are passed to the outer channel so its state matches the string
            // source.
            MainChannel.this.updateDataState(state);
        }
    }

    /**
     * Supplies the connection and history addresses, the constant z-scale, z-offset and z-units,
     * and the optional names of the extra properties; equals and hashCode also depend on it.
     */
    protected Configuration configuration;

    /**
     * configuration stays null here, and getName, updateVisibleData and startLive dereference it,
     * so it must be assigned before any of them runs.
     */
    protected MainChannel() {
    }

    /**
     * Live data are read at this rate (ms); a running acquisition restarts with it.
     */
    public synchronized void setPollingRate(int rate) {
        // An unchanged rate returns early, so a live channel is not restarted for nothing.
        if (connectionParameters.getAccessRate() == rate) {
            return;
        }
        // The derived parameters are assigned back; the extra sources opened in startLive copy
        // their access rate from these parameters.
        connectionParameters = connectionParameters.deriveWithAccessRate(rate);
        // Only a live channel restarts: stopLive releases the extra sources and startLive reopens
        // them, so every source polls at the new rate.
        if (isLive()) {
            stopLive();
            startLive();
        }
    }

    /**
     * The main connection starts in POLL mode at 1000 ms with the property's actual size; units
     * start empty and the min and max limits start as NaN.
     */
    public MainChannel(MCAEngine engine, Configuration configuration, String[] devicesArray, boolean hasPosProperty, boolean hasNamProperty) {
        super(engine,
                new ConnectionParameters("TINE", configuration.getContext(), configuration.getServer(), configuration.getDevice(), configuration.getProperty(), AccessMode.POLL, 1000, ConnectionParameters.ACTUAL_PROPERTY_SIZE),
                new HistoryParameters(configuration.getContext(), configuration.getHstServer(), configuration.getDevice(), configuration.getProperty(), 0),
                "",
                Double.NaN,
                Double.NaN,
                configuration.getDescription());
        // The trailing reserved or null device names are trimmed first, because truncateArray
        // later sizes every array to this list.
        MainChannel.this.setDevicesArray(devicesArray);
        this.configuration = configuration;
        this.hasPosProperty = hasPosProperty;
        this.hasNamProperty = hasNamProperty;
        // Thresholds are loaded on the engine executor so the constructor does not wait for them;
        // setThresholds ignores the result if the channel was destroyed in the meantime.
        engine.getExecutorService().execute(() -> {
            double[][] data = engine.getThresholds(MainChannel.this);
            setThresholds(data);
        });
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public String getName() {
        // The channel's name is the configured property name, not a value kept by the base class.
        return getConfiguration().getProperty();
    }

    /**
     * Numeric live updates are dropped after destroy and otherwise cut or padded to the device
     * count.
     */
    @Override
    public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
        if (this.isDestroyed()) {
            return;
        }
        setArrayData(truncateArray(value));
        // getData is false, so a live timestamp never queues a history load.
        setArrayDataTimestamp(timestamp, false);
    }

    @Override
    public double[] getArrayData() {
        // Returns the stored array itself, not a copy; a caller that changes it changes the
        // channel's data.
        return arrayData;
    }

    @Override
    public void setArrayBitBreakdown(boolean arrayBitBreakdown) {
        // This channel never supports bit breakdown, which isArrayBitBreakdown reflects by always
        // returning false.
        throw new UnsupportedOperationException("Array Bit Breakdown is not suppoerted in MCA.");
    }

    @Override
    public boolean isArrayBitBreakdown() {
        return false;
    }

    /**
     * Fits an array to the device count: with 5 devices, an 8-element array keeps its first 5
     * values and a 3-element array gets two trailing zeros. Without a device list, or when the
     * lengths already match, the array is returned unchanged.
     */
    private double[] truncateArray(double[] value) {
        if (getDevicesArray() == null) {
            return value;
        }
        int count = getDevicesArray().length;
        if (value.length == count) {
            return value;
        }
        double[] retVal = new double[count];
        for (int i = 0; i < count && i < value.length; i++) {
            retVal[i] = value[i];
        }
        return retVal;
    }

    /**
     * Stores the two threshold rows, each fitted to the device count, and fires "thresholds" with
     * the old and new pair. A null argument counts as two empty rows; any other argument must have
     * at least two rows.
     */
    protected void setThresholds(double[][] thresh) {
        if (isDestroyed()) {
            return;
        }
        if (thresh == null) {
            thresh = new double[2][0];
        }
        // The check compares the incoming rows with the stored ones before they are fitted; an
        // equal pair returns early without an event.
        if (Arrays.equals(thresh[0], thresholds[0]) && Arrays.equals(thresh[1], thresholds[1])) {
            return;
        }
        double[][] oldValue = thresholds;

        double[] first = truncateArray(thresh[0]);
        double[] second = truncateArray(thresh[1]);
        thresholds = new double[][]{first, second};
        firePropertyChange("thresholds", oldValue, thresholds);
    }

    /**
     * Removes trailing entries that are null or whose lowercase form starts with "reserved#". For
     * example ["A", "reserved#1", null] ends the loop at i = 0 and becomes ["A"]. A list made only
     * of such entries leaves i at -1 and becomes an empty array, and a null list is passed on as
     * null.
     */
    @Override
    public void setDevicesArray(String[] devices) {
        if (devices != null) {
            int i = devices.length - 1;
            for (; i > -1; i--) {
                if (devices[i] == null || devices[i].toLowerCase().startsWith("reserved#")) {
                    continue;
                } else {
                    break;
                }
            }
            if (i != devices.length - 1) {
                String[] dev = new String[i + 1];
                System.arraycopy(devices, 0, dev, 0, dev.length);
                devices = dev;
            }
        }
        super.setDevicesArray(devices);
    }

    @Override
    public double[][] getThresholds() {
        return thresholds;
    }

    /**
     * Two rows of thresholds, each fitted to the device count; both rows start empty.
     */
    private double[][] thresholds = new double[2][0];
    /**
     * Latest numeric array. setArrayData replaces null with an empty array, so this field is not
     * null after any update.
     */
    protected double[] arrayData = new double[0];
    private String[] arrayStringData = new String[0];
    protected long arrayTimestamp = 0;
    /**
     * A value of -1 means no clicked time is pending; otherwise the next timestamp set with
     * getData uses this time once.
     */
    private long clickedTimestamp = -1;
    /**
     * Chooses the source used for the clicked-time history load and is passed on as
     * HistoryDataThread's central flag.
     */
    private boolean centralSourceClicked = true;
    /**
     * Element-wise maximum while peak hold is on; it becomes null when peak hold is switched off
     * and is rebuilt from arrayData when it is switched on.
     */
    protected double[] peakData = new double[0];
    /**
     * Copy of arrayData taken by grabArrayReferenceValues, with its timestamp held in
     * referenceTimestamp.
     */
    protected double[] referenceValues = new double[0];
    protected long referenceTimestamp = 0;

    /**
     * Stores a new array, updates the peak array, rebuilds the visible data on the calling thread
     * and fires "arrayData" with a null old value, so listeners are notified even when the
     * contents have not changed.
     */
    protected void setArrayData(double[] data) {
        if (this.isDestroyed()) {
            return;
        }
        if (data == null) {
            data = new double[0];
        }
        arrayData = data;
        boolean logCritical = false;
        // The peak array takes the length of the new data. For example, peak [3, 5] with data [4,
        // 2, 0] gives [4, 5, 0]: index 0 rises, index 2 is copied, and the 0 sets logCritical.
        if (peakHold) {
            if (peakData != null && arrayData != null) {
                double[] newPeak = new double[data.length];
                // A change in length alone counts as a difference, so a shorter array that drops
                // the tail of the peak still fires "peakData".
                boolean different = newPeak.length != peakData.length;
                for (int i = 0; i < data.length && i < peakData.length; i++) {
                    newPeak[i] = Math.max(peakData[i], data[i]);
                    if (newPeak[i] != peakData[i]) {
                        different = true;
                    }
                    if (data[i] <= 0) {
                        logCritical = true;
                    }
                }
                for (int i = peakData.length; i < data.length; i++) {
                    newPeak[i] = data[i];
                    if (data[i] <= 0) {
                        logCritical = true;
                    }

                }
                peakData = newPeak;
                if (different) {
                    firePropertyChange("peakData", null, peakData);
                }
            }
        }
        updateVisibleData(true);
        firePropertyChange("arrayData", null, arrayData);
        // logCritical is true only when peak hold is on and some value is zero or negative; in
        // every other case false is passed on.
        setLogCritical(logCritical);
    }

    @Override
    public void setArrayDataTimestamp(long timestamp) {
        setArrayDataTimestamp(timestamp, true);
    }

    /**
     * Stores a one-time override: the next setArrayDataTimestamp call that loads history uses this
     * time and source instead of its own timestamp.
     */
    public void setClickedTimestamp(long clickedTimestamp, boolean centralSource) {
        this.clickedTimestamp = clickedTimestamp;
        this.centralSourceClicked = centralSource;
    }

    protected void setArrayDataTimestamp(long timestamp, boolean getData) {
        if (this.isDestroyed()) {
            return;
        }
        // An unchanged timestamp returns early, so setting the same time again loads no history
        // and fires no event.
        if (arrayTimestamp == timestamp) {
            return;
        }
        long oldValue = arrayTimestamp;
        arrayTimestamp = timestamp;
        // With a pending clicked time, the load uses that time and its source flag; otherwise it
        // uses the new timestamp from the central source. The pending time is then cleared so it
        // is used once.
        if (getData) {
            if (clickedTimestamp == -1) {
                // HistoryDataThread sets its result timestamp with getData false, so a load never
                // queues another load.
                engine.getExecutorService().execute(new HistoryDataThread(arrayTimestamp, true));
            } else {
                engine.getExecutorService().execute(new HistoryDataThread(clickedTimestamp, centralSourceClicked));
            }
            clickedTimestamp = -1;
        }
        firePropertyChange("arrayDataTimestamp", oldValue, arrayTimestamp);
    }

    @Override
    public long getArrayDataTimestamp() {
        return arrayTimestamp;
    }

    public boolean isPeakHold() {
        return peakHold;
    }

    /**
     * Ignored after destroy and when the flag does not change.
     */
    public void setPeakHold(boolean peakHold) {
        if (this.isDestroyed()) {
            return;
        }
        if (this.peakHold == peakHold) {
            return;
        }
        this.peakHold = peakHold;
        // Switching on seeds the peak array with a copy of the current data, so peaks are counted
        // from this moment; switching off sets it to null.
        if (peakHold) {
            this.peakData = new double[this.arrayData.length];
            System.arraycopy(this.arrayData, 0, this.peakData, 0, this.arrayData.length);
        } else {
            peakData = null;
        }
        firePropertyChange("peakData", null, peakData);
        // "peakData" is fired before "peakHold", so listeners that react to the flag already see
        // the new peak array.
        firePropertyChange("peakHold", !peakHold, peakHold);
    }

    public double[] getPeakData() {
        return peakData;
    }

    public long getArrayReferenceTimestamp() {
        return referenceTimestamp;
    }

    public double[] getArrayReferenceValues() {
        return referenceValues;
    }

    /**
     * Synchronized so the copied values and their timestamp come from one moment;
     * "arrayReferenceTimestamp" is fired before "arrayReferenceValues".
     */
    public synchronized void grabArrayReferenceValues() {
        if (this.isDestroyed()) {
            return;
        }
        double[] oldValue = referenceValues;
        referenceValues = new double[arrayData.length];
        System.arraycopy(getArrayData(), 0, referenceValues, 0, referenceValues.length);
        long oldRefValue = referenceTimestamp;
        referenceTimestamp = getArrayDataTimestamp();
        firePropertyChange("arrayReferenceTimestamp", oldRefValue, referenceTimestamp);
        firePropertyChange("arrayReferenceValues", oldValue, referenceValues);
    }

    /**
     * Runs on the engine executor and loads the array snapshot at one time, then the extra
     * properties at that same time, and stores the results through the normal setters.
     */
    private class HistoryDataThread implements Runnable {

        private long timestamp;
        private boolean central;

        public HistoryDataThread(long timestamp, boolean central) {
            this.timestamp = timestamp;
            this.central = central;
        }

        @Override
        public void run() {
            // The snapshot's own time, converted to UTC, becomes the channel timestamp, so the
            // displayed time is the time actually loaded, not the time requested.
            DefaultApplicationService.Snapshot s = engine.getArrayHistoryData(MainChannel.this, timestamp, true, central, true);
            setArrayDataTimestamp(Utilities.toUTC(s.time), false);
            // A text snapshot is mapped to hash values in the same way as live string updates, and
            // the extra properties are not loaded for it.
            if (s.isStringType) {
                String[] value = s.stringData;
                double[] d = new double[value.length];
                for (int i = 0; i < d.length; i++) {
                    d[i] = value[i].hashCode();
                }
                setArrayStringData(value);
                setArrayData(d);

            } else {
                // The offset, position, description and units are loaded before the main data, so
                // the visible-data rebuild in setArrayData can already use them.
                if (configuration.getZOffsetProperty() != null) {
                    ConnectionParameters cp = new ConnectionParameters(configuration.getZOffsetProperty());
                    // The offset and scale requests read the snapshot's numeric data; the
                    // description and units requests ask for string data and read stringData.
                    DefaultApplicationService.Snapshot s1 = engine.getArrayHistoryData(cp, 1, timestamp, false);
                    setZOffsetData(s1.data);
                }
                if (hasPosProperty) {
                    ConnectionParameters cp = getConnectionParameters().deriveWithDeviceProperty(getConnectionParameters().getDeviceProperty() + ".ZPOS");
                    // Position data is requested with one value per device, while every other
                    // extra property asks for a single value.
                    DefaultApplicationService.Snapshot s1 = engine.getArrayHistoryData(cp, getDevicesSize(), timestamp, false);
                    setZPosData(s1.data);
                }
                if (configuration.getZDescriptionProperty() != null) {
                    ConnectionParameters cp = new ConnectionParameters(configuration.getZDescriptionProperty());
                    DefaultApplicationService.Snapshot s1 = engine.getArrayHistoryData(cp, 1, timestamp, true);
                    // Only the first string of the description snapshot is used.
                    setDynamicDescription(s1.stringData[0]);
                }
                if (configuration.getZunitsProperty() != null) {
                    ConnectionParameters cp = new ConnectionParameters(configuration.getZunitsProperty());
                    DefaultApplicationService.Snapshot s1 = engine.getArrayHistoryData(cp, 1, timestamp, true);
                    setDynamicUnits(s1.stringData[0]);
                }
                // History arrays go straight to setArrayData without truncateArray, so they keep
                // their stored length.
                setArrayData(s.data);
                if (configuration.getZScaleProperty() != null) {
                    ConnectionParameters cp = new ConnectionParameters(configuration.getZScaleProperty());
                    DefaultApplicationService.Snapshot s1 = engine.getArrayHistoryData(cp, 1, timestamp, false);
                    setZScaleData(s1.data);
                }
                // With 10 devices and a 6-element snapshot, reducedSize becomes 6; a matching or
                // empty snapshot sets it back to -1.
                if ((getDevicesSize() != s.data.length) && (s.data.length > 0)) {
                    setReducedSize(s.data.length);
                } else {
                    setReducedSize(-1);
                }
            }
        }
    };
    /**
     * A value of -1 means no index has been touched yet.
     */
    protected int lastTouchedIndex = -1;
    protected boolean peakHold = false;

    public int getLastTouchedIndex() {
        return lastTouchedIndex;
    }

    @Override
    public void setLastTouchedIndex(int index) {
        // An unchanged index fires no event.
        if (lastTouchedIndex == index) {
            return;
        }
        int oldValue = lastTouchedIndex;
        lastTouchedIndex = index;
        firePropertyChange("lastTouchedIndex", oldValue, lastTouchedIndex);
    }

    private double yMin;
    private double yMax;
    private double std;
    private double mean;

    @Override
    public void setStatisticalParameters(double yMin, double yMax, double mean, double std) {
        double[] oldValue = getStatisticalParameters();
        this.yMin = yMin;
        this.yMax = yMax;
        this.std = std;
        this.mean = mean;
        firePropertyChange("statisticalParameters", oldValue, getStatisticalParameters());
    }

    @Override
    public double[] getStatisticalParameters() {
        return new double[]{yMin, yMax, mean, std};
    }

    /**
     * Taken from the "dataFormat" characteristic; null until a source provides it, and isTextType
     * reads it.
     */
    private TFormat format;
    /**
     * Row 0 holds the x positions and row 1 the data array itself; getVisibleData returns this
     * pair.
     */
    private double[][] tineData;

    @Override
    public void setCharacteristics(Map ch) {
        // The format is read first because isTextType depends on it.
        Object o = ch.get("dataFormat");
        if (o != null) {
            format = (TFormat) o;
        }
        // For text formats the map passed in is changed to bounds of ±4.0E9 before it reaches the
        // base class, so the hash values fall within the limits.
        if (isTextType()) {
            ch.put("maximum", 4.0E9F);
            ch.put("minimum", -4.0E9F);
        }
        super.setCharacteristics(ch);
    }

    @Override
    public synchronized MainChannel clone() {
        MainChannel ch = new MainChannel((MCAEngine) engine, getConfiguration(), getDevicesArray(), hasPosProperty, hasNamProperty);
        ch.setColor(getColor());
        ch.arrayTimestamp = arrayTimestamp;

        ch.setDefaultMax(getOriginalDefaultMax());
        ch.setDefaultMin(getOriginalDefaultMin());
        ch.setMax(getMax(), false);
        ch.setMin(getMin(), false);
        ch.setUnits(getYUnits());

        ch.peakHold = peakHold;
        ch.referenceTimestamp = referenceTimestamp;

        double[] aData = new double[arrayData.length];
        System.arraycopy(arrayData, 0, aData, 0, aData.length);
        ch.arrayData = aData;

        double[] pData = null;
        if (peakData != null) {
            pData = new double[peakData.length];
            System.arraycopy(peakData, 0, pData, 0, pData.length);
        }
        ch.peakData = pData;

        double[] rData = new double[referenceValues.length];
        System.arraycopy(referenceValues, 0, rData, 0, rData.length);
        ch.referenceValues = rData;

        String[] stringData = new String[arrayStringData.length];
        System.arraycopy(arrayStringData, 0, stringData, 0, stringData.length);
        ch.arrayStringData = stringData;

        ch.dynamicDescription = this.dynamicDescription;
        ch.dynamicUnits = this.dynamicUnits;

        if (zScaleData != null) {
            double[] sData = new double[zScaleData.length];
            System.arraycopy(zScaleData, 0, sData, 0, sData.length);
            ch.zScaleData = sData;
        }
        if (zOffsetData != null) {
            double[] sData = new double[zOffsetData.length];
            System.arraycopy(zOffsetData, 0, sData, 0, sData.length);
            ch.zOffsetData = sData;

        }

        if (zPosData != null) {
            double[] sData = new double[zPosData.length];
            System.arraycopy(zPosData, 0, sData, 0, sData.length);
            ch.zPosData = sData;

        }
        // The copied z-scale, z-offset and z-position arrays can only be used after this rebuild.
        ch.updateVisibleData(true);
        return ch;
    }

    @Override
    public boolean hasData() {
        // True only for a non-null array with at least one value.
        return getArrayData() != null && getArrayData().length > 0;
    }

    /**
     * True for three specific format codes only; with no format yet the channel counts as numeric.
     */
    public boolean isTextType() {
        if (format == null) {
            return false;
        }
        return (format.getValue() == 9) || (format.getValue() == 13) || (format.getValue() == 36);
    }

    /**
     * Stores a copy of the incoming strings and fires an event only when the contents differ; null
     * counts as an empty array.
     */
    public void setArrayStringData(String[] data) {
        if (this.isDestroyed()) {
            return;
        }
        if (data == null) {
            data = new String[0];
        }
        String[] oldValue = arrayStringData;
        if (Arrays.equals(data, arrayStringData)) {
            return;
        }

        arrayStringData = new String[data.length];
        System.arraycopy(data, 0, arrayStringData, 0, data.length);
        firePropertyChange("arrayStringData", oldValue, arrayStringData);
    }

    @Override
    public String[] getArrayStringData() {
        // Returns the stored array itself, not a copy.
        return arrayStringData;
    }

    /**
     * Per-device offsets from the z-offset property; the x row uses the entry at index.
     */
    private double[] zOffsetData;

    /**
     * Per-device scale factors from the z-scale property; setZScaleData never stores an array
     * whose first value is 0.
     */
    private double[] zScaleData;

    /**
     * Explicit x positions for each element, read from the ".ZPOS" property.
     */
    private double[] zPosData;

    /**
     * Builds the [x, y] pair: y is the data array itself and x comes from the first rule that
     * applies, in this order: the constant scale and offset, the scale and offset properties, the
     * positions, and finally the plain index. The x row is kept and rebuilt only when a pending
     * change count is above zero or the data length changes.
     */
    protected void updateVisibleData(boolean onSameThread) {

        final Runnable r = () -> {
            double[] d = MainChannel.this.getArrayData();
            double[][] retVal = new double[2][d.length];
            retVal[1] = d;

            double zScale = configuration.getzScaleConst();
            double zOffset = configuration.getzOffsetConst();

            // Each setter for z-data adds one pending change; a rebuild uses one and the count
            // never goes below 0.
            if (updateScaleData > 0 || updatedScaleData == null || updatedScaleData.length != d.length) {
                updateScaleData--;
                if (updateScaleData < 0) {
                    updateScaleData = 0;
                }
                updatedScaleData = new double[d.length];
                if (!Double.isNaN(zScale)) {
                    if (!Double.isNaN(zOffset)) {
                        for (int i = 0; i < d.length; i++) {
                            // x is rounded to 5 decimals to remove floating-point noise: with
                            // scale 0.1 and i = 3 the product is 0.30000000000000004, which rounds
                            // to 0.3 before the offset is added.
                            updatedScaleData[i] = (Math.round((zScale * i) * 100000.0) / 100000.0) + zOffset;
                        }
                    } else {
                        for (int i = 0; i < d.length; i++) {
                            updatedScaleData[i] = (Math.round((zScale * i) * 100000.0) / 100000.0);
                        }
                    }
                    useXArrayData = true;

                } else if (configuration.getZScaleProperty() != null && zScaleData != null) {
                    // The offset is used only when both offset and scale data exist with the same
                    // length.
                    if ((configuration.getZOffsetProperty() != null) && (zOffsetData != null && zOffsetData.length == zScaleData.length)) {
                        try {
                            // index is private and never reassigned in this class, so entry 0 is
                            // used; a scale of 0 becomes 1 so the x row still rises.
                            zScale = zScaleData[index];
                            if (zScale == 0) {
                                zScale = 1;
                            }
                            zOffset = zOffsetData[index];

                            for (int i = 0; i < d.length; i++) {
                                updatedScaleData[i] = (Math.round((zScale * i) * 100000.0) / 100000.0) + zOffset;
                            }
                        } catch (Exception ex) {
                            for (int i = 0; i < d.length; i++) {
                                updatedScaleData[i] = i;
                            }

                        }
                    } else {
                        try {
                            zScale = zScaleData[index];
                            if (zScale == 0) {
                                zScale = 1;
                            }
                            for (int i = 0; i < d.length; i++) {
                                updatedScaleData[i] = (Math.round((zScale * i) * 100000.0) / 100000.0);
                            }
                        } catch (Exception ex) {
                            for (int i = 0; i < d.length; i++) {
                                updatedScaleData[i] = i;
                            }
                        }
                    }
                    useXArrayData = true;
                } else if (hasPosProperty && zPosData != null) {

                    try {

                        // When the position array is shorter than the data, the exception replaces
                        // the whole x row with plain indices.
                        for (int i = 0; i < d.length; i++) {
                            updatedScaleData[i] = zPosData[i];
                        }
                    } catch (Exception ex) {
                        for (int i = 0; i < d.length; i++) {
                            updatedScaleData[i] = i;
                        }
                    }
                    useXArrayData = true;
                } else {
                    useXArrayData = false;
                    for (int i = 0; i < d.length; i++) {
                        updatedScaleData[i] = i;
                    }
                }
                // xAxisNames is a separate copy of the x row, exposed through getXAxisDataNames.
                xAxisNames = new double[updatedScaleData.length];
                for (int i = 0; i < updatedScaleData.length; i++) {
                    xAxisNames[i] = updatedScaleData[i];
                }
            }
            // The old pair is read before setTineData replaces it, so the "visibleData" event
            // carries the old and new values; setTineData fires "tineData" first.
            double[][] oldValue = getVisibleData();
            retVal[0] = updatedScaleData;
            MainChannel.this.setTineData(retVal);
            MainChannel.this.firePropertyChange("visibleData", oldValue, getVisibleData());
        };
        // Every caller in this class passes true; false sends the work to the channel's single
        // worker thread.
        if (onSameThread) {
            r.run();
        } else {
            getExecutor().execute(r);
        }
    }
    /**
     * Selects which entry of the z-scale and z-offset arrays is used; it stays 0 throughout this
     * class.
     */
    private int index = 0;
    private double[] xAxisNames;
    private boolean useXArrayData = false;
    /**
     * Number of z-data changes not yet folded into the cached x row.
     */
    private int updateScaleData = 0;
    /**
     * Cached x row that every rebuild reuses until it is marked stale or the data length changes.
     */
    private double[] updatedScaleData;
    private ThreadPoolExecutor executor;

    protected ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // One worker thread fed by a DismissableBlockingQueue of capacity 2; when the pool
            // rejects a task, the handler runs it on the thread that submitted it.
            executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.NANOSECONDS, new DismissableBlockingQueue(2), new TINEThreadFactory("Data Loading", false, true), (Runnable r, ThreadPoolExecutor executor) -> r.run());
        }
        return executor;
    }

    double[] getXAxisDataNames() {
        return xAxisNames;
    }

    public boolean isUseXArrayData() {
        return useXArrayData;
    }

    /**
     * The index is ignored: every index maps to the main device property.
     */
    public String getPropertyForIndex(int index) {
        return this.getConnectionParameters().getDeviceProperty();
    }

    public double[][] getTineData() {
        return tineData;
    }

    public void setTineData(double[][] tineData) {
        double[][] oldValue = this.tineData;
        this.tineData = tineData;
        firePropertyChange("tineData", oldValue, tineData);
    }

    @Override
    public double[][] getVisibleData() {
        return getTineData();
    }

    /**
     * Each extra property has a consumer, a source and a characteristics map. The map starts null,
     * is filled from the source after it is created and is passed back when the source is created
     * again.
     */
    private StringConsumer stringConsumer;
    private DataConsumer zScaleConsumer;
    private DataConsumer zOffsetConsumer;
    private DataConsumer zPosConsumer;
    private StringConsumer descConsumer;
    private StringConsumer zEguConsumer;

    private AcopTransportDataSource zScaleSource;
    private AcopTransportDataSource zOffsetSource;
    private AcopTransportDataSource zEguSource;
    private AcopTransportDataSource zPosSource;
    private AcopTransportDataSource descDataSource;

    private Map<String, Object> zScaleCharacteristics;
    private Map<String, Object> zOffsetCharacteristics;
    private Map<String, Object> zEguCharacteristics;
    private Map<String, Object> zPosCharacteristics;
    private Map<String, Object> descCharacteristics;

    @Override
    protected synchronized void startLive() {
        // A channel marked broken starts nothing.
        if (broken) {
            return;
        }
        // Text channels open only the main source, with the string consumer, and skip
        // super.startLive; an existing main source is kept.
        if (isTextType()) {

            if (this.dataSource == null) {
                try {
                    this.dataSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(this.getConnectionParameters(), this.getCharacteristics());

                    this.dataSource.addConsumer(getStringConsumer());

                } catch (ConnectionFailed e) {
                    engine.reportException(e);
                } catch (PropertyVetoException e) {
                    engine.reportException(e);
                }
            }

        } else {

            // Each extra source is opened only when it is not already open and its property is
            // configured; it reads one value at the main access rate.
            if (this.zOffsetSource == null && configuration.getZOffsetProperty() != null) {
                try {
                    ConnectionParameters p = new ConnectionParameters(configuration.getZOffsetProperty());
                    p = p.deriveWithPropertySize(1);
                    p = p.deriveWithAccessRate(this.getConnectionParameters().getAccessRate());
                    this.zOffsetSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p, zOffsetCharacteristics);
                    this.zOffsetSource.addConsumer(getZOffsetConsumer());
                    zOffsetCharacteristics = zOffsetSource.getCharacteristics();
                } catch (ConnectionFailed e) {
                    // A failed connection is reported to the engine and the channel goes on
                    // without that source.
                    engine.reportException(e);
                } catch (PropertyVetoException e) {
                    engine.reportException(e);
                }
            }
            if (this.zScaleSource == null && configuration.getZScaleProperty() != null) {
                try {
                    ConnectionParameters p = new ConnectionParameters(configuration.getZScaleProperty());
                    p = p.deriveWithPropertySize(1);
                    p = p.deriveWithAccessRate(this.getConnectionParameters().getAccessRate());
                    this.zScaleSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p, zScaleCharacteristics);
                    this.zScaleSource.addConsumer(getZScaleConsumer());
                    zScaleCharacteristics = zScaleSource.getCharacteristics();
                } catch (ConnectionFailed e) {
                    engine.reportException(e);
                } catch (PropertyVetoException e) {
                    engine.reportException(e);
                }
            }
            // The position source uses the main device property with ".ZPOS" appended and keeps
            // the full property size, so it gives one position per element.
            if (this.zPosSource == null && hasPosProperty) {
                try {
                    ConnectionParameters p = this.getConnectionParameters().deriveWithDeviceProperty(this.getConnectionParameters().getDeviceProperty() + ".ZPOS");
                    p = p.deriveWithAccessRate(this.getConnectionParameters().getAccessRate());
                    this.zPosSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p, zPosCharacteristics);
                    this.zPosSource.addConsumer(getZPosConsumer());
                    zPosCharacteristics = zPosSource.getCharacteristics();
                } catch (ConnectionFailed e) {
                    engine.reportException(e);
                } catch (PropertyVetoException e) {
                    engine.reportException(e);
                }
            }
            if (this.descDataSource == null && configuration.getZDescriptionProperty() != null) {
                try {
                    ConnectionParameters p = new ConnectionParameters(configuration.getZDescriptionProperty());
                    p = p.deriveWithPropertySize(1);
                    p = p.deriveWithAccessRate(this.getConnectionParameters().getAccessRate());
                    this.descDataSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p, descCharacteristics);
                    this.descDataSource.addConsumer(getZDescConsumer());
                    descCharacteristics = descDataSource.getCharacteristics();
                } catch (ConnectionFailed e) {
                    engine.reportException(e);
                } catch (PropertyVetoException e) {
                    engine.reportException(e);
                }
            }
            if (this.zEguSource == null && configuration.getZunitsProperty() != null) {
                try {
                    ConnectionParameters p = new ConnectionParameters(configuration.getZunitsProperty());
                    p = p.deriveWithPropertySize(1);
                    p = p.deriveWithAccessRate(this.getConnectionParameters().getAccessRate());
                    this.zEguSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p, zEguCharacteristics);
                    this.zEguSource.addConsumer(getZEguConsumer());
                    zEguCharacteristics = zEguSource.getCharacteristics();
                } catch (ConnectionFailed e) {
                    engine.reportException(e);
                } catch (PropertyVetoException e) {
                    engine.reportException(e);
                }
            }
            // The main numeric source starts only after all the extra sources exist.
            super.startLive();
        }
    }

    /**
     * Consumers are created once and reused, so stopLive removes the same instance that startLive
     * added.
     */
    private DataConsumer getZOffsetConsumer() {
        if (zOffsetConsumer == null) {
            zOffsetConsumer = new DoubleConsumerAdapter() {

                @Override
                public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
                    // Every offset update goes through setZOffsetData, which skips unchanged
                    // arrays.
                    MainChannel.this.setZOffsetData(value);

                }

            };
        }
        return zOffsetConsumer;
    }

    /**
     * Does nothing in this class.
     */
    protected void clearData() {

    }

    private DataConsumer getZScaleConsumer() {
        if (zScaleConsumer == null) {
            zScaleConsumer = new DoubleConsumerAdapter() {

                @Override
                public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
                    MainChannel.this.setZScaleData(value);

                }

            };
        }
        return zScaleConsumer;
    }

    private DataConsumer getZPosConsumer() {
        if (zPosConsumer == null) {
            zPosConsumer = new DoubleConsumerAdapter() {

                @Override
                public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
                    MainChannel.this.setZPosData(value);

                }

            };
        }
        return zPosConsumer;
    }

    /**
     * Replaces updateValue so description strings set dynamicDescription instead of the channel
     * data; with index at 0, any non-empty array sets it from its first element.
     */
    private DataConsumer getZDescConsumer() {
        if (descConsumer == null) {
            descConsumer = new StringConsumer() {

                @Override
                public void updateValue(long timestamp, long systemstamp, long userstamp, String[] value) throws CommonException {
                    if (value.length > index) {
                        setDynamicDescription(value[0]);// this is not how you read index!
                    }

                }

            };
        }
        return descConsumer;
    }

    /**
     * Same shape as the description consumer, but the first string sets the dynamic units.
     */
    private DataConsumer getZEguConsumer() {
        if (zEguConsumer == null) {
            zEguConsumer = new StringConsumer() {

                @Override
                public void updateValue(long timestamp, long systemstamp, long userstamp, String[] value) throws CommonException {
                    if (value.length > index) {
                        setDynamicUnits(value[0]);// this is not how you read index!
                    }

                }

            };
        }
        return zEguConsumer;
    }

    /**
     * Compares a copy of the current offsets with the new array, and on a change stores the new
     * array as given, marks the x row stale, rebuilds it and fires "zOffsetData".
     */
    private void setZOffsetData(double[] value) {
        double[] oldValue = null;
        if (zOffsetData != null) {
            oldValue = new double[zOffsetData.length];
            System.arraycopy(zOffsetData, 0, oldValue, 0, zOffsetData.length);
        }
        if (Arrays.equals(oldValue, value)) {
            return;
        }
        zOffsetData = value;
        updateScaleData++;
        updateVisibleData(true);
        firePropertyChange("zOffsetData", oldValue, zOffsetData);
    }

    private void setZScaleData(double[] value) {
        double[] oldValue = null;
        if (zScaleData != null) {
            oldValue = new double[zScaleData.length];
            System.arraycopy(zScaleData, 0, oldValue, 0, zScaleData.length);
        }
        if (Arrays.equals(oldValue, value)) {
            return;
        }
        // A first scale value of exactly 0 is ignored, so the previous scale array stays in use.
        if (Double.compare(value[0], 0) == 0) {
            return;
        }
        zScaleData = value;
        updateScaleData++;
        updateVisibleData(true);
        firePropertyChange("zScaleData", oldValue, zScaleData);
    }

    /**
     * Before any data arrives, new positions are stored and marked pending but not displayed; the
     * next setArrayData rebuild uses them because the pending count is above zero.
     */
    protected void setZPosData(double[] value) {
        double[] oldValue = null;
        if (zPosData != null) {
            oldValue = new double[zPosData.length];
            System.arraycopy(zPosData, 0, oldValue, 0, zPosData.length);
        }
        if (Arrays.equals(oldValue, value)) {
            return;
        }
        zPosData = value;
        updateScaleData++;
        if (getArrayData() == null || getArrayData().length == 0) {
            return;
        }
        updateVisibleData(true);
        firePropertyChange("zPosData", oldValue, zPosData);
    }

    protected double[] getZPosData() {
        return zPosData;
    }

    /**
     * An equal value returns early; while the stored value is null, any value, including null, is
     * stored and fires "dynamicUnits".
     */
    private void setDynamicUnits(String dynamicUnits) {
        if (this.dynamicUnits != null && this.dynamicUnits.equals(dynamicUnits)) {
            return;
        }
        String oldValue = this.dynamicUnits;
        this.dynamicUnits = dynamicUnits;
        firePropertyChange("dynamicUnits", oldValue, this.dynamicUnits);
    }

    /**
     * Without units from the units property, the configured constant units are returned.
     */
    public String getDynamicUnits() {
        if (dynamicUnits == null) {
            return configuration.getzUnitsConst();
        }
        return dynamicUnits;
    }

    /**
     * Enables the ".ZPOS" source and the position loads in history; hasNamProperty is only stored
     * and passed on by clone.
     */
    private boolean hasPosProperty;
    private boolean hasNamProperty;
    private String dynamicUnits;

    /**
     * An equal description returns early; while none is stored, any value is stored and fires
     * "dynamicDescription".
     */
    private void setDynamicDescription(String myDescription) {
        if (dynamicDescription != null && dynamicDescription.equals(myDescription)) {
            return;
        }
        String oldValue = dynamicDescription;
        dynamicDescription = myDescription;
        firePropertyChange("dynamicDescription", oldValue, dynamicDescription);
    }

    public String getDynamicDescription() {
        return dynamicDescription;
    }

    private String dynamicDescription;

    @Override
    protected synchronized void stopLive() {

        // Only the string consumer is removed from the main source here, before super.stopLive
        // runs.
        if (this.dataSource != null) {
            this.dataSource.removeConsumer(this.getStringConsumer());
        }
        // Each extra source loses its consumer, is released through the adapter factory and is set
        // to null so that startLive creates a new one; a failed release is reported and the
        // remaining sources are still closed.
        if (zOffsetSource != null) {
            zOffsetSource.removeConsumer(this.getZOffsetConsumer());

            try {
                AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(zOffsetSource);
            } catch (RuntimeException e) {
                engine.reportException(e);
            }
            zOffsetSource = null;
        }
        if (zScaleSource != null) {
            zScaleSource.removeConsumer(this.getZScaleConsumer());
            try {
                AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(zScaleSource);
            } catch (RuntimeException e) {
                engine.reportException(e);
            }
            zScaleSource = null;
        }
        if (zPosSource != null) {
            zPosSource.removeConsumer(this.getZPosConsumer());
            try {
                AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(zPosSource);
            } catch (RuntimeException e) {
                engine.reportException(e);
            }
            zPosSource = null;
        }
        if (descDataSource != null) {
            descDataSource.removeConsumer(getZDescConsumer());
            try {
                AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(descDataSource);
            } catch (RuntimeException e) {
                engine.reportException(e);
            }
            descDataSource = null;
        }
        if (zEguSource != null) {
            zEguSource.removeConsumer(getZEguConsumer());
            try {
                AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(zEguSource);
            } catch (RuntimeException e) {
                engine.reportException(e);
            }
            zEguSource = null;
        }
        super.stopLive();
    }

    /**
     * A single string consumer is created on first use so that adding and removing it refer to the
     * same object.
     */
    private TineStringSeqConsumer getStringConsumer() {
        if (stringConsumer == null) {
            stringConsumer = new StringConsumer();
        }
        return stringConsumer;
    }

    @Override
    public boolean isAutoScale() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public void setAutoScale(boolean autoScale) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * The x axis has no units.
     */
    @Override
    public String getXUnits() {
        return "";
    }

    @Override
    public void updateTouchedValue(double xValue) {
    }

    @Override
    public double getLastTouchedValue() {
        return Double.NaN;
    }

    @Override
    public void setSelectedIndex(int index) {
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    /**
     * Set from code in the same package; while true, startLive returns without opening any source.
     */
    private boolean broken = false;

    void setBroken(boolean broken) {
        this.broken = broken;
    }

    /**
     * Combines the base hash with the configuration's hash, matching equals, which needs both to
     * agree.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((configuration == null) ? 0 : configuration.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MainChannel)) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a MainChannel.
        if (obj.getClass() != this.getClass()) {
            return false;
        }
        boolean b = super.equals(obj);
        if (!b) {
            return false;
        }
        return ((MainChannel) obj).getConfiguration().equals(configuration);
    }

    @Override
    public void destroy() {
        // getExecutor creates the worker pool if it was never used and then stops it at once,
        // dropping any queued rebuilds before the base class destroys the channel.
        getExecutor().shutdownNow();
        super.destroy();

    }

    @Override
    public double[] getUpperTolerance() {
        return null;
    }

    @Override
    public double[] getLowerTolerance() {
        return null;
    }

    @Override
    public void setReferenceValue(double reference) {
        throw new UnsupportedOperationException("Reference value is not supported in the MultiChannelAnalyzer");
    }

    @Override
    public double getReferenceValue() {
        throw new UnsupportedOperationException("Reference value is not supported in the MultiChannelAnalyzer");
    }

    @Override
    public String getDetailedDescription() {
        // The detailed description is the full name.
        return getFullName();
    }

    @Override
    public void setReferenceChannel(ScatterChannel referenceChannel) {
        throw new UnsupportedOperationException("Reference value is not supported in the MultiChannelAnalyzer");
    }

    @Override
    public ScatterChannel getReferenceChannel() {
        return null;
    }
    /**
     * Snapshot length when a history load returned a different number of values than there are
     * devices; -1 otherwise. It is set only by HistoryDataThread.
     */
    private int reducedSize = -1;

    private void setReducedSize(int reducedSize) {
        // An unchanged size fires no "reducedSize" event.
        if (this.reducedSize == reducedSize) {
            return;
        }
        int oldValue = this.reducedSize;
        this.reducedSize = reducedSize;
        firePropertyChange("reducedSize", oldValue, reducedSize);
    }

    public int getReducedSize() {
        return reducedSize;
    }
}
