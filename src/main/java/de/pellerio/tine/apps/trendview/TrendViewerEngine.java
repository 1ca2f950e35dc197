/*
 * Specializes the archiver engine for trend viewing: it forces local history, keeps live mode on
 * and starts with the last ten minutes shown. When built around a trend chart, addChannel only
 * adds a polled displayer to that chart and returns null. Otherwise it loads history through the
 * addChannelInternal chain, which puts the selected polling rate into the connection parameters.
 * The polling rate and the status message are bound properties. storeAllChannelDataToFile writes
 * the chart's data as CSV on the engine's executor.
 */
package de.pellerio.tine.apps.trendview;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.AcopTrendChart;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverConfigurationHandler;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.HistoryPropertyInfo;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.common.State;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

/**
 * Engine component for the trend viewer.
 */
public class TrendViewerEngine extends ArchiverEngine {
    private TArchiverSelector selector;
    /**
     * Polling period in milliseconds, read each time a channel is added.
     */
    private int selectedPollingRate = 1000;
    private AcopTrendChart trendChart;
    private ChannelConfigurationHandler channelConfigurationHandler;
    private String message;

    /**
     * Constructor of the trend viewer, whose traces are the displayers of the given chart.
     * 
     * @param trendChart
     */
    public TrendViewerEngine(AcopTrendChart trendChart) {
        // Chaining applies the same defaults as a frame-based engine, with no frame.
        this((JFrame) null);
        this.trendChart = trendChart;
    }

    /**
     * Constructor.
     * 
     * @param frame
     */
    public TrendViewerEngine(JFrame frame) {
        super(frame);
        // Default history type.
        setHistoryBrowsingType(ArchiverEngine.BrowsingType.LOCAL_HISTORY);
        // Default live mode.
        setLiveMode(true);
        // Show last 10 minutes at startup.
        setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - 10 * 60 * 1000), new Date()));
    }

    @Override
    public void setLiveMode(boolean live) {
        // A false value is ignored, so live mode cannot be turned off through this method.
        if (!live) {
            return;
        }
        super.setLiveMode(live);
    }

    @Override
    public void applyParameters(String[] args) {
        // Default to local history always.
        System.setProperty("av.mode", "local");
        if (args != null) {
            String[] args2 = new String[args.length + 1];
            System.arraycopy(args, 0, args2, 0, args.length);
            args2[args.length] = "av.mode=local";
            args = args2;
        }
        super.applyParameters(args);
    }

    @Override
    public String[] getDevicesArray(String context, String server, String property) throws ConnectionFailed {
        return super.getDevicesArray(context, server, property);
    }

    @Override
    public TArchiverSelector getSelector() {
        if (selector == null) {
            selector = new TArchiverSelector(this, false);
        }
        return selector;
    }

    /**
     * Sets the selected polling rate.
     * 
     * @param pollingRate
     */
    public void setSelectedPollingRate(int pollingRate) {
        // Returns early on an unchanged value, so no event is fired. Values are boxed for the
        // property change call.
        if (selectedPollingRate == pollingRate) {
            return;
        }
        int oldValue = selectedPollingRate;
        this.selectedPollingRate = pollingRate;
        firePropertyChange("selectedPollingRate", Integer.valueOf(oldValue), Integer.valueOf(selectedPollingRate));
    }

    /**
     * Returns the selected polling rate. Rate in milliseconds.
     * 
     * @return rate in ms
     */
    public int getSelectedPollingRate() {
        return selectedPollingRate;
    }

    /**
     * @return the chart given to the constructor
     */
    public AcopTrendChart getTrendChart() {
        return trendChart;
    }

    /**
     * @return the handler of the channel configuration files and the recent files
     */
    public ChannelConfigurationHandler getChannelConfigurationHandler() {
        if (channelConfigurationHandler == null) {
            channelConfigurationHandler = new ChannelConfigurationHandler(this);
        }
        return channelConfigurationHandler;
    }

    /**
     * Sets the status message, bound property "message".
     * 
     * @param message
     */
    public void setMessage(String message) {
        String oldValue = this.message;
        this.message = message;
        firePropertyChange("message", oldValue, message);
    }

    /**
     * Stores the readings shown in the trend chart to the file in CSV format, one block per
     * trace: a line with the trace name, then a line "time,value" per reading.
     * 
     * @param f
     */
    public void storeAllChannelDataToFile(final File f) {
        // Set on the calling thread before the task runs, while the success or error message is
        // set later from the executor thread.
        setMessage("Saving data to file '" + f.getAbsolutePath() + "'.");
        getExecutorService().execute(() -> {
            // Created inside the task because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // The PrintWriter creates or truncates the file, and try-with-resources closes it on
            // both success and failure.
            try (PrintWriter pw = new PrintWriter(f)) {
                for (AcopGraphParameters p : trendChart.getDisplayerParameters()) {
                    pw.println(p.getConnectionParameters().getRemoteName());
                    for (double[] xy : trendChart.getDisplayerData(p)) {
                        // x is in seconds: 1.5 becomes 1500 ms, printed with ".500" as its
                        // millisecond part, and any finer fraction is cut off by the long cast.
                        pw.println(format.format(new Date((long) (xy[0] * 1000))) + "," + xy[1]);
                    }
                }
                setMessage("Data saved to file '" + f.getAbsolutePath() + "'.");
            } catch (Exception e) {
                reportException(e);
                setMessage("Error saving data to file '" + f.getAbsolutePath() + "'.");
            }
        });
    }

    @Override
    public ArchiverConfigurationHandler getConfigurationHandler() {
        // Lazily fills the inherited field with the trend-specific handler.
        if (configurationHandler == null) {
            configurationHandler = new TrendConfigurationHandler(this);
        }
        return configurationHandler;
    }

    @Override
    public ArchiverChannel addChannel(String context, String server, String device, HistoryPropertyInfo tag,
                    int deviceIndex, int subindex, boolean forceLocalHistory, String subdeviceName,
                    TArchiverSelector.DeviceSubDevice allDevices, TArchiverSelector.Field field,
                    TArchiverSelector.Bit bit) {
        // The chart path polls the channel through the "TINE" transport at the current polling
        // rate and returns null, so callers get no ArchiverChannel in this mode.
        if (trendChart != null) {
            // The trend viewer's traces are the displayers of its chart: the channel is polled there.
            trendChart.addDisplayerParameters(new AcopGraphParameters(new ConnectionParameters("TINE", context, server,
                            device, tag.name, AccessMode.POLL, selectedPollingRate)));
            return null;
        }
        // Local history, or forceLocalHistory, uses the given server, and otherwise the selector
        // derives the data server from the context.
        String dataServer = getHistoryBrowsingType().isLocalHistory() || forceLocalHistory ? server
                        : getSelector().extractDataServer(context);
        // Built only for the status messages, and uses the tag's string form.
        String name = context + "/" + server + "/" + device + "/" + tag;
        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading history data for '" + name + "'.");
        // A null bit is replaced by ALL_BIT.
        ArchiverChannel channel = addChannelInternal(context, server, dataServer, device, tag,
                        bit == null ? TArchiverSelector.Bit.ALL_BIT : bit, deviceIndex, subindex,
                        getSelector().getAvailableDevices(), false, null, subdeviceName, allDevices, field);

        channel.setBitArray(getSelector().getAvailableBitsNoAll());

        // The state returns to NORMAL either way, and only the message shows whether history data
        // was found.
        if (channel.hasData()) {
            getStateMachine().setState(State.ApplicationState.NORMAL,
                            "History data for channel '" + name + "' loaded.");
        } else {
            getStateMachine().setState(new State(State.ApplicationState.NORMAL,
                            "No history data available for channel '" + name + "'."));
        }
        return channel;
    }

    /**
     * Routes the base overload into the polling-rate overload with the current rate.
     * channelFromFile and bitFromConfiguration are not forwarded, and false and null are passed in
     * their place.
     */
    @Override
    protected ArchiverChannel addChannelInternal(String context, String dataServer, String dataProperty,
                    String deviceName, String description, String units, double min, double max, String historyServer,
                    HistoryPropertyInfo historyProperty, TArchiverSelector.Bit channelBit, int deviceIndex,
                    int subindex, String[] devicesArray, boolean channelFromFile,
                    TArchiverSelector.Bit bitFromConfiguration, String subdevice,
                    TArchiverSelector.DeviceSubDevice allDevices, TArchiverSelector.Field field) {
        return addChannelInternal(context, dataServer, dataProperty, deviceName, selectedPollingRate, description,
                        units, min, max, historyServer, historyProperty, channelBit, deviceIndex, subindex,
                        devicesArray, subdevice, allDevices, field);
    }

    /**
     * Adds the channel with the additional polling rate parameter.
     * 
     * @param context
     * @param dataServer
     * @param dataProperty
     * @param deviceName
     * @param pollRate
     * @param description
     * @param units
     * @param min
     * @param max
     * @param historyServer
     * @param historyProperty
     * @param channelBit
     * @param deviceIndex
     * @param subindex
     * @param devicesArray
     * @param subdevice
     * @param allDevices
     * @param field
     * @return channel
     */
    protected ArchiverChannel addChannelInternal(String context, String dataServer, String dataProperty,
                    String deviceName, int pollRate, String description, String units, double min, double max,
                    String historyServer, HistoryPropertyInfo historyProperty, TArchiverSelector.Bit channelBit,
                    int deviceIndex, int subindex, String[] devicesArray, String subdevice,
                    TArchiverSelector.DeviceSubDevice allDevices, TArchiverSelector.Field field) {
        // Polls the data property of the device on the data server through "TINE" at the given
        // rate.
        ConnectionParameters connectionParameters = new ConnectionParameters("TINE", context, dataServer, deviceName,
                        dataProperty, AccessMode.POLL, pollRate, 1);
        // History is read from historyServer using the history property's name and the device
        // index, and the property's hasDescList flag is passed on below.
        HistoryParameters historyParameters = new HistoryParameters(context, historyServer, deviceName,
                        historyProperty.name, deviceIndex);
        return addChannelInternal(connectionParameters, historyParameters, description, units, min, max, channelBit,
                        deviceIndex, subindex, devicesArray, false, null, subdevice, allDevices,
                        historyProperty.hasDescList, field);
    }

}
