/*
 * Holds the model of a scope trace viewer: the registered trace channels and history channels, the
 * shared polling mode and rate, the axis units of each chart, the data mode (live, event or
 * history) and a recent-files list kept in a properties file in the user's home directory. Every
 * addChannel overload ends in addChannelInternal, which reuses a matching channel or builds one
 * from a loaded trace header and the property list queried from the server, then recomputes units
 * and fires change events. Setters store the new value, push it to the channels and fire a
 * property change with the old value. Slow work such as preview creation, file writing and
 * command-line channel setup runs on the base service's executor, and progress text goes to its
 * state machine.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.gui.components.util.ColorManager;
import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;
import de.pellerio.tine.apps.ScopeTraceViewer;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.util.DataWriter;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.apps.common.util.PrimitiveListDouble;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TQuery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import sun.awt.shell.ShellFolder;

/**
 * ScopeTraceEngine class defines the application model.
 */
public class ScopeTraceEngine extends DefaultApplicationService<TraceChannel> {

    /**
     * Trend index option which plots only the time stamps.
     */
    public static final String NONE = "NONE (Plot time stamps)";
    /**
     * Key of the single entry in the properties file under which recent paths are stored, each
     * path followed by a semicolon.
     */
    private final static String RECENT_FILES = "stv.recentFiles";

    /**
     * The RecentFilesLoader class loads the history of the recently opened/stored files.
     */
    private class RecentFilesLoader implements Runnable {
        /**
         * Builds the recent-file list in three passes: paths saved in the properties file, then
         * files with the configuration suffix in the file chooser's default folder, then those in
         * its STV subfolder. okFiles holds every file found so far, so a file found by two passes
         * is listed once, and the final addRecentFile call moves them all to the end of the list,
         * trims it to 15 and writes it back.
         */
        @Override
        public void run() {
            ArrayList<File> okFiles = new ArrayList<>();
            // Here parent names the properties file itself, not a folder; the variable is reused
            // below for the default folder.
            File parent = new File(System.getProperty("user.home"), CONFIG_LOCATION);
            if (parent.exists()) {
                try (FileInputStream fis = new FileInputStream(parent)){
                    Properties pr = new Properties();
                    pr.load(fis);
                    // Splitting on ';' matches the format written by addRecentFile; String.split
                    // drops the trailing empty piece, so "a;b;" gives two paths, not three.
                    String[] files = pr.getProperty(RECENT_FILES).split(";");
                    // Locks on the same list object that addRecentFile locks on while it edits and
                    // saves the list.
                    synchronized (recentFiles) {
                        for (String s : files) {
                            recentFiles.add(s);
                            okFiles.add(new File(s));
                        }
                    }
                } catch (Exception e) {
                    // Any failure opening, loading or parsing the properties file is reported, and
                    // the folder scans below still run.
                    reportException(e);
                }
            }
            // Asks the platform shell folder for the folder that file choosers open by default;
            // user configuration files are looked for there.
            parent = (File) ShellFolder.get("fileChooserDefaultFolder");
            // listFiles returns null when the path is not a readable folder, so the loop is
            // skipped in that case.
            File[] files = parent.listFiles();
            if (files != null) {
                for (File f : files) {
                    // The name is lower-cased first, so ".STV" matches as well as ".stv"; contains
                    // relies on File.equals, which compares paths, so a file already read from the
                    // properties file under the same path is not added twice.
                    if (f.getName().toLowerCase().endsWith(USER_CONFIGURATION_SUFFIX) && !okFiles.contains(f)) {
                        okFiles.add(f);
                    }
                }
            }
            // The STV subfolder of the default folder is scanned with the same suffix and
            // duplicate rules.
            File child = new File(parent, "STV");
            if (child.exists() && child.isDirectory()) {
                files = child.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().toLowerCase().endsWith(USER_CONFIGURATION_SUFFIX) && !okFiles.contains(f)) {
                            okFiles.add(f);
                        }
                    }
                }
            }
            // All collected files go to addRecentFile in one call, so the list is saved once and a
            // single recentFiles change fires.
            addRecentFile(okFiles.toArray(new File[okFiles.size()]));
        }
    }
    /**
     * Registry of trace channels; most methods iterate over the array copy from getTraceChannels
     * instead of this list, so adding or removing channels during a loop does not disturb it.
     */
    private ArrayList<TraceChannel> traceChannels = new ArrayList<>();
    /**
     * Registry of history channels; filled only by the two createHistory methods, each of which
     * clears it first, so it holds at most the channel from the last call.
     */
    private ArrayList<HistoryChannel> historyChannels = new ArrayList<>();
    /**
     * Absolute paths, oldest first; addRecentFile keeps at most 15 and edits the list only while
     * holding its monitor.
     */
    private ArrayList<String> recentFiles = new ArrayList<>();
    private TraceChannel selectedChannel;
    /**
     * Channel polling
     */
    private ChannelPolling polling = ChannelPolling.CONTINUOUS;
    /**
     * Polling rate
     */
    private int pollingRate = 500;
    /**
     * Axis units chosen per chart by updateChannels; each stays null until updateChannels first
     * assigns it.
     */
    private ChannelUnits topUnits, middleUnits, bottomUnits;
    /**
     * Time last passed to previewHistory; zero means none yet, and new channels then take the
     * first history channel's timestamp instead.
     */
    private long lastHistoryTimestamp = 0;
    /**
     * hwRateSupported turns true as soon as a new channel lists the SCH sub-property and is
     * recomputed from the remaining channels in removeChannels; useUnits chooses between physical
     * axis units and array indices.
     */
    private boolean hwRateSupported = false, useUnits = true;
    /**
     * When true, every channel shows scaled data; see setNormalizedMode.
     */
    private boolean normalizedMode = false;
    /**
     * Decides the mode given to new channels unless a caller forces live, and drives the base live
     * mode through setDataMode.
     */
    private DataMode dataMode = DataMode.LIVE;
    /**
     * Created on first use by getEventHelper; read it through that getter so it is never null.
     */
    private TraceEventHelper eventHelper;
    /**
     * Extra samples added to the number of history points to form each history channel's buffer
     * limit; with 1000 and 5000 history points the limit is 6000.
     */
    private int liveDataAppendBufferSize = 1000;
    /**
     * Length of the initial selected date span in days; the constructor multiplies it by
     * 86,400,000 ms, so 1.0 means the last 24 hours.
     */
    private double defaultSpan = 1.0;
    private int defaultLiveSpan = 10;
    /**
     * One color manager per chart, indexed by chart ordinal; a channel takes a color from its
     * chart's manager when created and returns it to the manager of its original chart when
     * removed.
     */
    private ColorManager[] colorManager = {new ColorManager(), new ColorManager(), new ColorManager()};
    /**
     * Created on first use by getSelector; read it through that getter.
     */
    private Selector selector;
    private final ScopeTraceViewer application;
    /**
     * One listener instance, kept so clearHistoryChannels can remove exactly the object that was
     * added.
     */
    private PropertyChangeListener historyListener;

    /**
     * Keys looked up in the program arguments merged with system properties; applyParameters
     * copies several of them into the map handed to the selector.
     */
    public static final String PRP_MACHINE = "stv.machine";
    public static final String PRP_CONFIGURATION = "stv.configuration";
    public static final String PRP_CONFIG = "stv.config";
    public static final String PRP_DEVICE = "stv.device";
    public static final String PRP_CHARTMODE = "stv.chartmode";
    public static final String PRP_SIMPLEMODE = "stv.simplemode";
    public static final String PRP_SEQUENCE = "stv.sequence";
    /**
     * Files with this suffix count as user configuration files in the folder scans; the save
     * methods compare against the same text in lower case.
     */
    public static final String USER_CONFIGURATION_SUFFIX = ".stv";
    /**
     * Name of the properties file, in the user's home directory, that holds the recent-file list.
     */
    private final static String CONFIG_LOCATION = "stv.properties";

    /**
     * Creates a new ScopeTraceEngine instance.
     *
     * @param application owning ScopeTraceViewer.
     */
    public ScopeTraceEngine(ScopeTraceViewer application) {
        this.application = application;
        // Passes false to the base service's extended-range and bad-data settings before any
        // channel exists.
        setUseExtendedRange(false);
        setCheckForBadData(false);
        // run() is called directly, so the recent files are loaded on the constructing thread
        // before the constructor returns, not in the background.
        new RecentFilesLoader().run();
        // The initial span ends now and starts defaultSpan days earlier; with 1.0 the start is
        // 86,400,000 ms before the current time.
        setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - (long) (defaultSpan * 86400000.0)), new Date()));
    }

    /**
     * Returns the event helper associated with this engine.
     *
     * @return the event helper associated with this engine.
     */
    public TraceEventHelper getEventHelper() {
        // Created lazily and then reused, so every caller gets the same helper bound to this
        // engine.
        if (eventHelper == null) {
            eventHelper = new TraceEventHelper(this);
        }
        return eventHelper;
    }

    /**
     * Returns the selector associated with this engine.
     *
     * @return the selector associated with this engine.
     */
    public Selector getSelector() {
        // Created lazily and then reused, so every caller shares one selector bound to this
        // engine.
        if (selector == null) {
            selector = new Selector(this);
        }
        return selector;
    }

    /**
     * Returns the list of trace channels registered with this engine.
     *
     * @return the list of trace channels registered with this engine.
     */
    public TraceChannel[] getTraceChannels() {
        // Returns a fresh array copy; changes to the array do not touch the registry.
        return traceChannels.toArray(new TraceChannel[traceChannels.size()]);
    }

    /**
     * Sets the polling mode for all trace channels.
     *
     * @param cpolling the polling mode for all trace channels.
     */
    public void setChannelPolling(ChannelPolling cpolling) {
        // The field is written before the channels are updated, so channels created from now on
        // get the new mode in addChannelInternal.
        ChannelPolling oldValue = this.polling;
        this.polling = cpolling;
        // With no channels only the change event is needed.
        if (traceChannels.size() == 0) {
            firePropertyChange("channelPolling", oldValue, this.polling);
            return;
        }
        final TraceChannel[] channels = getTraceChannels();
        // The runnable reads the polling field when it runs, not cpolling, so if two calls come
        // close together both runnables apply the latest mode.
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                for (TraceChannel c : channels) {
                    c.setChannelPolling(polling);
                }
            }
        });
        firePropertyChange("channelPolling", oldValue, this.polling);
    }

    /**
     * Sets the polling rate for all trace channels.
     *
     * @param rate the polling rate for all trace channels.
     */
    public void setPollingRate(int rate) {
        // Unlike the polling mode, the rate is applied to each channel on the calling thread
        // before the event fires.
        int oldValue = this.pollingRate;
        this.pollingRate = rate;
        if (traceChannels.size() == 0) {
            firePropertyChange("pollingRate", oldValue, this.pollingRate);
            return;
        }
        TraceChannel[] channels = getTraceChannels();
        for (TraceChannel c : channels) {
            c.setPollingRate(this.pollingRate);
        }
        firePropertyChange("pollingRate", oldValue, this.pollingRate);
    }

    /**
     * Returns the polling mode defined for all trace channels.
     *
     * @return the polling mode defined for all trace channels.
     */
    public ChannelPolling getChannelPolling() {
        return polling;
    }

    /**
     * Returns the list of channels corresponding to the specified configuration in the given chart.
     *
     * @param configuration configuration defining the channel
     * @param chart chart
     * @return the list of channels corresponding to the specified configuration in the given chart.
     */
    public TraceChannel[] getChannels(Configuration configuration, ScopeTraceViewer.Charts chart) {
        // Returns null rather than an empty array for a null configuration, so callers must test
        // for null.
        if (configuration == null) {
            return null;
        }
        TraceChannel[] channels = getTraceChannels();
        ArrayList<TraceChannel> list = new ArrayList<>();
        for (TraceChannel c : channels) {
            // Chart is compared by identity, then context, group and property must equal the
            // configuration's context, server and property; the device name is not compared, so
            // channels for every device of that property on the chart match.
            if (c.getChart() == chart) {
                ConnectionParameters cp = c.getConnectionParameters();
                if (cp.getDeviceContext().equals(configuration.getContext())
                        && cp.getDeviceGroup().equals(configuration.getServer())
                        && cp.getDeviceProperty().equals(configuration.getProperty())) {
                    list.add(c);
                }
            }
        }
        return list.toArray(new TraceChannel[list.size()]);
    }

    /**
     * Creates and adds a new channel with given Configuration and chart.
     * Returns new TraceChannel instance.
     * Configuration null check ensured.
     * @see #addChannel(ConnectionParameters, HistoryParameters, de.pellerio.tine.apps.ScopeTraceViewer.Charts,
     * de.pellerio.tine.apps.scopetraceview.ScopeTraceEngine.Sequence, boolean) 
     *
     * @param configuration configuration parameters to connect to.
     * @param device device
     * @param chart chart
     * @param forceLive flag if the channel should be forced live.
     * @return the newly created TraceChannel or null if failed
     */
    public TraceChannel addChannel(Configuration configuration, String device, ScopeTraceViewer.Charts chart, boolean forceLive) {
        // The device argument overrides the configuration's device; when both are null there is
        // nothing to connect to and null is returned.
        if (configuration == null) {
            return null;
        }
        if (device == null && configuration.getDevice() == null) {
            return null;
        }
        String property = configuration.getProperty();
        // The chosen device and the configuration's context, server and property form a TINE
        // address polled with AccessMode.POLL.
        ConnectionParameters cp = new ConnectionParameters("TINE", configuration.getContext(), configuration.getServer(),
                device == null ? configuration.getDevice() : device, property, AccessMode.POLL, 500);
        // History parameters use the same address as the connection, so the reuse test in
        // addChannelInternal can compare them.
        HistoryParameters hp = new HistoryParameters(configuration.getContext(), configuration.getServer(), device == null ? configuration.getDevice() : device, property, 0);
        // Sequence.NONE means the sequence mode is not forced and a new channel copies it from an
        // existing sequence channel.
        TraceChannel c = addChannel(cp, hp, chart, Sequence.NONE, forceLive);
        if (c != null) {
            // The stored draw mode is used as an index into AcopDisplayMode.values(), so it must
            // be a valid ordinal or an ArrayIndexOutOfBoundsException is thrown.
            c.setPreferredDisplayMode(AcopDisplayMode.values()[configuration.getDrawMode()]);
        }
        return c;
    }

    /**
     * Creates and adds a new channel with given Configuration, chart.
     * Returns new TraceChannel instance.
     * Configuration null check ensured.
     * @see #addChannel(ConnectionParameters, HistoryParameters, de.pellerio.tine.apps.ScopeTraceViewer.Charts,
     * de.pellerio.tine.apps.scopetraceview.ScopeTraceEngine.Sequence, boolean) 
     *
     * @param device device
     * @param configuration configuration parameters to connect to
     * @param chart chart
     * @param forcedSequence forced sequence
     * @param forceLive flag if the channel should be forced live.
     * @return the newly created TraceChannel or null if failed
     */
    public TraceChannel addChannel(Configuration configuration, String device, ScopeTraceViewer.Charts chart, Sequence forcedSequence, boolean forceLive) {
        if (configuration == null) {
            return null;
        }
        if (device == null && configuration.getDevice() == null) {
            return null;
        }
        String property = configuration.getProperty();
        ConnectionParameters cp = new ConnectionParameters("TINE", configuration.getContext(), configuration.getServer(),
                device == null ? configuration.getDevice() : device, property, AccessMode.POLL, 500);
        HistoryParameters hp = new HistoryParameters(configuration.getContext(), configuration.getServer(), device == null ? configuration.getDevice() : device, property, 0);
        // Same as the overload above, except that the caller's forcedSequence is passed on instead
        // of NONE.
        TraceChannel c = addChannel(cp, hp, chart, forcedSequence, forceLive);
        if (c != null) {
            c.setPreferredDisplayMode(AcopDisplayMode.values()[configuration.getDrawMode()]);
        }
        return c;
    }

    /**
     * The Sequence enum defines all the possible trace channel sequence mode.
     */
    public enum Sequence {

        /**
         * linear sequence mode
         */
        LINEAR,
        /**
         * overlap sequence mode
         */
        OVERLAP,
        /**
         * no sequence mode
         */
        NONE;

        /**
         * Returns the sequence mode with the given name, or NONE if there is none.
         */
        public static Sequence getSequence(String name) {
            // A missing name counts as no sequence.
            if (name == null) {
                return NONE;
            }

            Sequence seq;
            try {
                // The name is upper-cased first, so "linear" and "Linear" both give LINEAR; an
                // unknown name makes valueOf throw IllegalArgumentException, which gives NONE.
                seq = Enum.valueOf(Sequence.class, name.toUpperCase());
            } catch (IllegalArgumentException e) {
                return NONE;
            }
            if (seq == null) {
                return NONE;
            } else {
                return seq;
            }
        }
    }

    /**
     * Creates and adds a new channel with given ConnectionParameters, chart and sequence properties,
     * updating the application state while the channel is loaded.
     * Returns new TraceChannel instance.
     * @see #addChannelInternal(ConnectionParameters, HistoryParameters, de.pellerio.tine.apps.ScopeTraceViewer.Charts,
     * de.pellerio.tine.apps.scopetraceview.ScopeTraceEngine.Sequence, boolean)
     *
     * @param connectionParameters the ConnectionParameters for the new channel
     * @param historyParameters the HistoryParameters for the new channel
     * @param chart new channel chart
     * @param forcedSequence forced sequence property
     * @param forceLive flag if the channel should be forced live.
     * @return new TraceChannel instance or <code>null</code> if channel could not be created.
     */
    public TraceChannel addChannel(ConnectionParameters connectionParameters, HistoryParameters historyParameters, ScopeTraceViewer.Charts chart, Sequence forcedSequence, boolean forceLive) {
        // The current machine state is saved so it can be restored, with a result message, once
        // loading ends.
        State.ApplicationState oldState = getStateMachine().getState().getMachineState();
        // Shows LOADING_DATA for the whole call, which may include several server queries.
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading trace '" + connectionParameters.getRemoteName() + "'."));
        TraceChannel c = addChannelInternal(connectionParameters, historyParameters, chart, forcedSequence, forceLive);
        // A null result means addChannelInternal failed or found no trace header; either way the
        // old state comes back with a different message.
        if (c != null) {
            getStateMachine().setState(new State(oldState, "Trace '" + connectionParameters.getRemoteName() + "' loaded."));
        } else {
            getStateMachine().setState(new State(oldState, "Trace loading for '" + connectionParameters.getRemoteName() + "' failed."));
        }
        return c;
    }

    /**
     * Creates and adds a new channel with given ConnectionParameters, chart and sequence properties.
     * Returns new TraceChannel instance.
     * Equivalent of {@code addChannelInternal(connectionParameters, historyParameters, chart, forcedSequence, false, forceLive);}
     * @see #addChannelInternal(ConnectionParameters, HistoryParameters, de.pellerio.tine.apps.ScopeTraceViewer.Charts,
     * de.pellerio.tine.apps.scopetraceview.ScopeTraceEngine.Sequence, boolean, boolean)
     *
     * @param connectionParameters the ConnectionParameters for the new channel
     * @param historyParameters the HistoryParameters for the new channel
     * @param chart new channel chart
     * @param forcedSequence forced sequence property
     * @param forceLive flag if the channel should be forced live.
     * @return new TraceChannel instance or <code>null</code> if channel could not be created.
     */
    private TraceChannel addChannelInternal(ConnectionParameters connectionParameters, HistoryParameters historyParameters, ScopeTraceViewer.Charts chart, Sequence forcedSequence, boolean forceLive) {
        // previewChannel is false, so channels added this way are never event or history previews.
        return addChannelInternal(connectionParameters, historyParameters, chart, forcedSequence, false, forceLive);
    }

    /**
     * Creates and adds a new channel with given ConnectionParameters, chart and sequence properties.
     * Returns new TraceChannel instance.
     *
     * @param connectionParameters the ConnectionParameters for the new channel
     * @param historyParameters the HistoryParameters for the new channel
     * @param chart new channel chart
     * @param forcedSequence forced sequence property
     * @param previewChannel {@code true} if the channel should be displayed in preview mode, {@code false} otherwise.
     * @param forceLive flag if the channel should be forced live.
     * @return new TraceChannel instance or <code>null</code> if channel could not be created.
     */
    private TraceChannel addChannelInternal(ConnectionParameters connectionParameters, HistoryParameters historyParameters, ScopeTraceViewer.Charts chart, Sequence forcedSequence, boolean previewChannel, boolean forceLive) {
        // Taken before any change so the traceChannels event at the end carries the list as it was
        // before the call.
        TraceChannel[] oldValue = getTraceChannels();
        TraceChannel channel = null;
        boolean existingChannel = false;
        // isSubProperty defaults to true and isSEQSupported to false, so without a property list
        // the sequence branch below is entered only for a requested sequence property.
        boolean isSubProperty = true;
        boolean isSEQSupported = false;
        TraceHeader header;
        try {
            // orgProp keeps the requested property name, which later decides whether average,
            // reference, sequence or scheduled mode is switched on; if getProperty maps it to
            // another name, the connection parameters are replaced by a derived copy while the
            // history parameters are changed in place, so the caller's object changes too.
            String orgProp = connectionParameters.getDeviceProperty(), newProperty = TraceConstants.getProperty(orgProp);
            if (!newProperty.equals(orgProp)) {
                connectionParameters = connectionParameters.deriveWithDeviceProperty(newProperty);
                historyParameters.setHistoryProperty(newProperty);
            }
            // A forced-live request ignores the engine's data mode.
            DataMode mode = (forceLive ? DataMode.LIVE : getDataMode());
            existingChannel = false;
            TraceChannel[] channels = getTraceChannels();
            for (TraceChannel c : channels) {
                // A channel is reused when remote name, history parameters and channel mode match;
                // in EVENT mode it must also not be an event preview and must hold the selected
                // event (compared by identity), and in HISTORY mode it must not be a history
                // preview.
                if (c.getConnectionParameters().getRemoteName().equals(connectionParameters.getRemoteName()) && c.getHistoryParameters().equals(historyParameters) && c.getChannelMode() == mode
                        && (mode != DataMode.EVENT || !c.isEventPreviewChannel()) && (mode != DataMode.HISTORY || !c.isHistoryPreviewChannel())
                        && (mode != DataMode.EVENT || mode == DataMode.EVENT && c.getEvent() == getEventHelper().getSelectedEvent())) {
                    channel = c;
                    existingChannel = true;
                    break;
                }
            }
            // Only when no channel was reused is a new one built; a reused channel skips straight
            // to the mode flags below.
            if (channel == null) {
                // Without a trace header no channel can be built; this path returns before the
                // traceChannels event at the end, so nothing fires.
                header = getSelector().loadTraceHeader(connectionParameters);
                if (header == null) {
                    return null;
                }
                log(">>>> Creating TraceChannel for '" + connectionParameters + "'.", 2);
                log(">>>> TQuery.getDeviceProperties(" + connectionParameters.getDeviceContext() + "," + connectionParameters.getDeviceGroup() + "," + connectionParameters.getDeviceProperty() + ")", 2);
                String[] properties = null;
                // In EVENT mode the property list comes from the archive properties known to the
                // event helper, otherwise from the server's property list for the device.
                if (mode == DataMode.EVENT) {
                    properties = getEventHelper().getAvailableArchiveProperties();
                } else {
                    properties = TQuery.getDeviceProperties(connectionParameters.getDeviceContext(), connectionParameters.getDeviceGroup(), connectionParameters.getDeviceName());
                }
                log(">>>> Result: " + Arrays.toString(properties), 3);
                // Every capability flag starts false except isSCHHISTSupported, which is true and
                // is never changed here.
                boolean isHWRateSupported = false, isREFSupported = false, isSAVEREFSupported = false, isAVESupported = false, isSEQSCHSupported = false, isSCHHISTSupported = true, isSampleIndexSupported = false, isSampleTimeSupported = false, isAmplitudeSupported = false;
                if (properties != null) {
                    List<String> list = Arrays.asList(properties);
                    // isSubProperty is true when the requested property itself is listed; a server
                    // might list only its suffixed forms, such as the property with ".SEQ"
                    // appended.
                    isSubProperty = list.contains(connectionParameters.getDeviceProperty());
                    // Each capability is the requested property plus a fixed suffix appearing in
                    // the list, for example the property with ".SCH" appended enables the hardware
                    // rate.
                    isHWRateSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "SCH");
                    isSEQSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "SEQ");
                    isREFSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "REF");
                    isSAVEREFSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "SAVEREF");
                    isAVESupported = list.contains(connectionParameters.getDeviceProperty() + "." + "AVE");
                    isSEQSCHSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "SEQ.SCH");
                    isSampleIndexSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "SAMPLEINDEX");
                    isSampleTimeSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "SAMPLETIME");
                    isAmplitudeSupported = list.contains(connectionParameters.getDeviceProperty() + "." + "AMPLITUDE");
                    // The engine flag is only raised here, never lowered; removeChannels
                    // recomputes it from the channels that remain.
                    if (!hwRateSupported) {
                        setHWRateSupported(isHWRateSupported);
                    }
                }
                // previewChannel marks an event preview only in EVENT mode and a history preview
                // only in HISTORY mode; in LIVE mode both flags are false.
                channel = new TraceChannel(this, header, connectionParameters, historyParameters, isHWRateSupported, isSEQSupported, isSEQSCHSupported, isREFSupported, isSAVEREFSupported,
                        isAVESupported, isSCHHISTSupported, isSampleIndexSupported, isSampleTimeSupported, isAmplitudeSupported, mode == DataMode.EVENT ? previewChannel : false, mode == DataMode.HISTORY ? previewChannel : false, chart);
                // The color comes from the manager of the target chart; the catch block and
                // removeChannels give it back through the original chart.
                channel.setColor(colorManager[chart.ordinal()].pickColor());
                channel.setStatus(new ChannelStatus(ChannelStatus.Status.Preparing, "Preparing the channel", channel));
                channel.setChart(chart);
                String[] sources = THistory.getArchiveSource(connectionParameters.getDeviceContext(),
                        connectionParameters.getDeviceGroup(),
                        connectionParameters.getDeviceProperty(),
                        connectionParameters.getDeviceName(),
                        1000);
                channel.setArchiveSources(sources);
                // && binds tighter than ||, so the channel is live when forceLive is set, or when
                // it is not a preview and the mode is LIVE; a history preview in HISTORY mode
                // takes the else branch.
                if (forceLive || !previewChannel && mode == DataMode.LIVE) {
                    channel.setLive(true);
                    channel.setChannelMode(DataMode.LIVE);
                } else {
                    // A non-forced channel follows the engine's current live mode and keeps the
                    // requested data mode.
                    channel.setLive(isLiveMode());
                    channel.setChannelMode(mode);
                }
                log(">>>> TQuery.getDeviceNames(" + connectionParameters.getDeviceContext() + "," + connectionParameters.getDeviceGroup() + "," + connectionParameters.getDeviceProperty() + ")", 2);
                // The device names of the same server and property are stored on the channel.
                String[] devices = TQuery.getDeviceNames(connectionParameters.getDeviceContext(), connectionParameters.getDeviceGroup(), connectionParameters.getDeviceProperty());
                log("     Result: " + Arrays.toString(devices), 2);
                channel.setDevicesArray(devices);
                log("     TraceChannel for '" + connectionParameters + "' created. Setting it up", 2);
                // The channel is registered and the add event fired before units and polling are
                // set, so listeners receive the channel before those two settings.
                traceChannels.add(channel);
                fireChannelAdded(new TraceChannel[]{channel}, traceChannels.size());
                log("     Channel added.", 2);
                channel.setUseUnits(isUseUnits());
                // Gives the new channel the engine's shared polling mode; the scheduled branch
                // below may replace it.
                channel.setChannelPolling(polling);
            } // channel==null
            // The four modes are exclusive through else-if and the first match wins; a newly made
            // average or reference channel is hidden, while a reused one keeps its visibility.
            if (TraceConstants.isAverage(orgProp)) {
                channel.setAverageEnabled(true);
                if (!existingChannel) {
                    channel.setVisible(false);
                }
            } else if (TraceConstants.isReference(orgProp)) {
                channel.setReferenceEnabled(true);
                if (!existingChannel) {
                    channel.setVisible(false);
                }
            } else if (TraceConstants.isSequence(orgProp) || isSEQSupported && !isSubProperty) {
                channel.setUseSequence(true);
                if (!existingChannel && isSubProperty) {
                    channel.setVisible(false);
                }
            } else if (TraceConstants.isScheduled(orgProp)) {
                // A scheduled property overrides the shared polling mode set above with HWRATE.
                channel.setChannelPolling(ChannelPolling.HWRATE);
            }
            if (channel.isHasSEQProperty()) {
                // With no forced sequence, the linear flag is copied from the first channel in the
                // list that has SEQ and uses it, which may be this channel; if none does, the flag
                // is left as it is.
                if (forcedSequence == Sequence.NONE) {
                    for (TraceChannel c : traceChannels) {
                        if (c.isHasSEQProperty() && c.isUseSequence()) { // We learn the default sequence mode forced by previous channels.
                            channel.setLinearSequence(c.isLinearSequence());
                            break;
                        }
                    }
                } else {
                    // A forced sequence always switches sequence mode on; LINEAR gives a linear
                    // sequence and OVERLAP a non-linear one.
                    channel.setUseSequence(true);
                    channel.setLinearSequence(forcedSequence == Sequence.LINEAR);
                }
            }
            // an event channel shows its event, not the trace at the history time
            if (!isLiveMode() && mode != DataMode.EVENT && historyChannels.size() > 0) {
                // The last previewed time wins; only before any preview is the first history
                // channel's timestamp used.
                if (lastHistoryTimestamp > 0) {
                    channel.setHistoryTimeStamp(lastHistoryTimestamp);
                } else {
                    channel.setHistoryTimeStamp(historyChannels.get(0).getHistoryTimestamp());
                }
            }
            // A new channel can widen a chart's x-axis range, so the units of all charts are
            // recomputed.
            updateChannels();
            if (mode == DataMode.EVENT) {
                // Event data is loaded only after units are settled, so it is shown in the right
                // units.
                getEventHelper().loadEventData(channel);
            }
            log("    TraceChannel for '" + connectionParameters + "' established.", 2);
        } catch (Exception e) {
            // Rollback touches only a channel created in this call: its color is returned, it is
            // removed with an event if it was registered, and it is destroyed; a reused channel is
            // left as it was.
            if (channel != null && !existingChannel) {
                colorManager[channel.getOriginalChart().ordinal()].dropColor(channel.getColor());
                if (traceChannels.remove(channel)) {
                    fireChannelRemoved(new TraceChannel[]{channel}, traceChannels.size());
                }
                channel.destroy();
            }
            channel = null;
            reportException(e);
        }
        // Fires on every path that reaches here, including failure, where the method returns null.
        firePropertyChange("traceChannels", oldValue, getTraceChannels());
        return channel;
    }

    /**
     * Creates event preview channels.
     *
     * @param preview <code>true</code> if the channels should be visible in the preview mode.
     */
    public void previewEvent(boolean preview) {
        // Without archive properties no event preview can be built, so nothing is started.
        if (getEventHelper().getAvailableArchiveProperties() == null) {
            return;
        }
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Channels are split into event previews and the rest; history previews go into
                // neither list, so they are neither paired nor removed here.
                TraceChannel[] channels = getTraceChannels();
                ArrayList<TraceChannel> previewChannels = new ArrayList<>();
                ArrayList<TraceChannel> nonPreviewChannels = new ArrayList<>();
                for (TraceChannel c : channels) {
                    if (c.isEventPreviewChannel()) {
                        previewChannels.add(c);
                    } else if (!c.isHistoryPreviewChannel()) {
                        nonPreviewChannels.add(c);
                    }
                }
                // Turning previews off removes every event preview with checkParentChannels false,
                // so no confirmation dialog appears.
                if (!preview) {
                    removeChannels(false, previewChannels.toArray(new TraceChannel[previewChannels.size()]));
                    return;
                }
                ArrayList<TraceChannel> toRemove = new ArrayList<>();
                ConnectionParameters pcp;
                // A preview whose remote name no longer has a non-preview channel is removed and
                // left out of the list.
                for (int i = 0; i < previewChannels.size(); i++) {
                    boolean found = false;
                    pcp = previewChannels.get(i).getConnectionParameters();
                    for (TraceChannel ch : nonPreviewChannels) {
                        if (pcp.getRemoteName().equals(ch.getConnectionParameters().getRemoteName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        removeChannels(false, previewChannels.get(i));
                        toRemove.add(previewChannels.get(i));
                    }
                }
                previewChannels.removeAll(toRemove);
                // Each non-preview channel without a preview of the same remote name gets one,
                // created as a preview with forceLive false.
                for (TraceChannel np : nonPreviewChannels) {
                    boolean found = false;
                    pcp = np.getConnectionParameters();
                    for (TraceChannel pc : previewChannels) {
                        if (pcp.getRemoteName().equals(pc.getConnectionParameters().getRemoteName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        TraceChannel tc = addChannelInternal(np.getConnectionParameters(), np.getHistoryParameters(), np.getChart(), Sequence.NONE, true, false);
                        if (tc == null) {
                            continue;
                        }
                        // The preview is drawn in a brighter version of its parent's color,
                        // replacing the color picked at creation.
                        tc.setColor(Utilities.getBrighterColor(np.getColor()));
                        previewChannels.add(tc);
                    }
                }
                // Event data is loaded for every preview kept or created in this pass.
                for (TraceChannel tc : previewChannels) {
                    getEventHelper().loadEventData(tc);
                }
            }
        });
    }

    /**
     * Creates channels for time stamp preview in history mode.
     *
     * @param time history time stamp
     */
    public void previewHistory(long time) {
        // Stored on the calling thread before the runnable starts, so channels created from now on
        // pick up this time in addChannelInternal.
        this.lastHistoryTimestamp = time;
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                TraceChannel[] channels = getTraceChannels();
                ArrayList<TraceChannel> previewChannels = new ArrayList<>();
                ArrayList<TraceChannel> nonPreviewChannels = new ArrayList<>();
                for (TraceChannel c : channels) {
                    // Same split as previewEvent but with history previews; event previews go into
                    // neither list.
                    if (c.isHistoryPreviewChannel()) {
                        previewChannels.add(c);
                    } else if (!c.isEventPreviewChannel()) {
                        nonPreviewChannels.add(c);
                    }
                }

                ArrayList<TraceChannel> toRemove = new ArrayList<>();
                ConnectionParameters pcp;
                // History previews whose parent channel is gone are removed, matched by remote
                // name as in previewEvent.
                for (int i = 0; i < previewChannels.size(); i++) {
                    boolean found = false;
                    pcp = previewChannels.get(i).getConnectionParameters();
                    for (TraceChannel ch : nonPreviewChannels) {
                        if (pcp.getRemoteName().equals(ch.getConnectionParameters().getRemoteName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        removeChannels(false, previewChannels.get(i));
                        toRemove.add(previewChannels.get(i));
                    }
                }
                previewChannels.removeAll(toRemove);
                for (TraceChannel np : nonPreviewChannels) {
                    boolean found = false;
                    pcp = np.getConnectionParameters();
                    for (TraceChannel pc : previewChannels) {
                        if (pcp.getRemoteName().equals(pc.getConnectionParameters().getRemoteName())) {
                            found = true;
                            break;
                        }
                    }
                    // Only previews created in this pass get the time here; existing previews are
                    // not given the new time in this method.
                    if (!found) {
                        TraceChannel tc = addChannelInternal(np.getConnectionParameters(), np.getHistoryParameters(), np.getChart(), Sequence.NONE, true, false);
                        if (tc == null) {
                            continue;
                        }
                        tc.setColor(Utilities.getBrighterColor(np.getColor()));
                        previewChannels.add(tc);
                        tc.setHistoryTimeStamp(time);
                    }
                }
            }
        });
    }

    /**
     * Updates hwRateSupported value and fires the corresponding property change event.
     *
     * @param supported new hwRateSupported value
     */
    private void setHWRateSupported(boolean supported) {
        // Returns early when nothing changes; the event's old value is the negation of the new
        // one.
        if (hwRateSupported == supported) {
            return;
        }
        hwRateSupported = supported;
        firePropertyChange("hwRateSupported", !hwRateSupported, hwRateSupported);
    }

    /**
     * Returns whether the HWRATE polling mode is supported.
     *
     * @return whether the HWRATE polling mode is supported.
     */
    public boolean isHWRateSupported() {
        return hwRateSupported;
    }

    /**
     * Updates properties displayed on the chart.
     */
    private void updateChannels() {
        // Chooses each chart's axis unit. With units off all three charts use ArrayIndex and every
        // channel is set to it. With units on, each chart takes the largest last x-axis value of
        // its channels, in seconds, and picks the unit whose step it reaches; a channel with
        // Unknown units makes the whole chart Unknown.
        log("    Updating Channel units.", 2);
        final TraceChannel[] channels = getTraceChannels();
        ChannelUnits oldTopValue = topUnits, oldMiddleValue = middleUnits, oldBottomValue = bottomUnits;
        if (!useUnits) {
            topUnits = ChannelUnits.ArrayIndex;
            middleUnits = ChannelUnits.ArrayIndex;
            bottomUnits = ChannelUnits.ArrayIndex;
            for (TraceChannel c : channels) {
                c.setChannelUnits(topUnits);
            }
        } else {
            ScopeTraceViewer.Charts[] charts = ScopeTraceViewer.Charts.values();
            for (ScopeTraceViewer.Charts c : charts) {
                ChannelUnits units;
                boolean unknownUnits = false, noChart = true;
                double xAxisData[];
                double max = 0.0;
                for (TraceChannel channel : channels) {
                    if (channel.getChart() == c) {
                        xAxisData = channel.getTraceHeader().getXAxisData();
                        if (xAxisData != null && xAxisData.length > 0) {
                            // The last x-axis sample marks the end of the trace; every channel's
                            // value is converted to seconds first, so charts mixing units compare
                            // correctly.
                            max = Math.max(max, channel.getDefaultChannelUnits().toSeconds(xAxisData[xAxisData.length - 1]));
                        }
                        if (channel.getDefaultChannelUnits() == ChannelUnits.Unknown) {
                            unknownUnits = true;
                        }
                        noChart = false;
                    }
                }
                // A chart with no channels keeps its previous unit value and no channel is
                // touched.
                if (noChart) {
                    continue;
                }
                if (!unknownUnits) {
                    // For example a last x value of 0.0025 s is below 1.0 but at least 1e-3, so
                    // the chart uses Milliseconds; anything below 1e-6 s falls through to
                    // Nanoseconds.
                    if (max >= 1.0) {
                        units = ChannelUnits.Seconds;
                    } else if (max >= 1e-3) {
                        units = ChannelUnits.Milliseconds;
                    } else if (max >= 1e-6) {
                        units = ChannelUnits.Microseconds;
                    } else {
                        units = ChannelUnits.Nanoseconds;
                    }
                    for (TraceChannel channel : channels) {
                        if (channel.getChart() == c) {
                            channel.setChannelUnits(units);
                        }
                    }
                } else {
                    units = ChannelUnits.Unknown;
                }
                if (c == ScopeTraceViewer.Charts.Top) {
                    topUnits = units;
                } else if (c == ScopeTraceViewer.Charts.Middle) {
                    middleUnits = units;
                } else if (c == ScopeTraceViewer.Charts.Bottom) {
                    bottomUnits = units;
                }
            }
        }
        // All three events fire on each call; only the values actually changed are seen as changes
        // by listeners comparing old and new.
        firePropertyChange("topUnits", oldTopValue, topUnits);
        firePropertyChange("middleUnits", oldMiddleValue, middleUnits);
        firePropertyChange("bottomUnits", oldBottomValue, bottomUnits);
    }

    /**
     * Returns units used for the Top chart.
     *
     * @return units used for the Top chart
     */
    public ChannelUnits getTopUnits() {
        // Null until updateChannels first assigns a value for the Top chart.
        return topUnits;
    }

    /**
     * Returns units used for the Middle chart.
     *
     * @return units used for the Middle chart
     */
    public ChannelUnits getMiddleUnits() {
        return middleUnits;
    }

    /**
     * Returns units used for the Bottom chart.
     *
     * @return units used for the Bottom chart
     */
    public ChannelUnits getBottomUnits() {
        return bottomUnits;
    }

    /**
     * Removes given trace channels.
     *
     * @param channels channels to be removed
     */
    public void removeChannels(TraceChannel... channels) {
        // Goes through the checked path, so removing a single event preview may ask whether its
        // live channel should go too.
        removeChannels(true, channels);
    }

    /**
     * Removes given trace channels possibly destroying related channels.
     *
     * @param checkParentChannels <code>true</code> to destroy related channels, <code>false</code> otherwise
     * @param channels channels to be removed
     */
    private void removeChannels(boolean checkParentChannels, TraceChannel... channels) {
        TraceChannel[] oldValue = getTraceChannels();
        // The dialog is offered only for exactly one channel with the check enabled; a single null
        // channel returns before anything is removed or fired.
        if (channels != null && channels.length == 1 && checkParentChannels) {
            if (channels[0] == null) {
                return;
            }
            if (channels[0].isEventPreviewChannel()) {
                // Shown on the calling thread; YES removes the preview together with the first
                // non-preview channel of the same remote name, NO or no such channel removes only
                // the preview.
                int ans = JOptionPane.showConfirmDialog(getApplication(),
                        "Would you like to remove the related live channel?",
                        "Remove Channel", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (ans == JOptionPane.YES_OPTION) {
                    TraceChannel[] ch = getTraceChannels();
                    TraceChannel live = null;
                    for (TraceChannel c : ch) {
                        if (!c.isEventPreviewChannel() && c.getConnectionParameters().getRemoteName().equals(channels[0].getConnectionParameters().getRemoteName())) {
                            live = c;
                            break;
                        }
                    }
                    if (live != null) {
                        // The recursive call passes false, so the user is not asked again.
                        removeChannels(false, channels[0], live);
                        return;
                    }
                }
            }
        }
        if (channels != null) {
            for (TraceChannel c : channels) {
                if (c != null) {
                    // The color goes back to the manager of the channel's original chart, the one
                    // it was picked from.
                    colorManager[c.getOriginalChart().ordinal()].dropColor(c.getColor());
                    traceChannels.remove(c);
                    c.destroy();
                }
            }
        }
        // Units are recomputed because removing a channel can shrink a chart's x-axis range or
        // empty the chart.
        updateChannels();
        firePropertyChange("channels", oldValue, getTraceChannels());
        fireChannelRemoved(channels, traceChannels.size());
        // HWRATE support stays on if any remaining channel supports it, otherwise it is switched
        // off.
        oldValue = getTraceChannels();
        for (TraceChannel c : oldValue) {
            if (c.isHWRateSupported()) {
                setHWRateSupported(true);
                return;
            }
        }
        setHWRateSupported(false);
    }

    /**
     * Sets new data mode.
     *
     * @param dataMode mode defining the data source (live, event or history data)
     */
    public void setDataMode(DataMode dataMode) {
        // Unchanged modes are ignored, so no executor work or event happens.
        if (this.dataMode == dataMode) {
            return;
        }
        DataMode oldValue = this.dataMode;
        this.dataMode = dataMode;
        if (dataMode == DataMode.EVENT || dataMode == DataMode.LIVE) {
        }
        // The runnable reads the mode when it runs, so quick successive calls end with the live
        // mode of the latest setting.
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                setLiveMode(getDataMode() == DataMode.LIVE);
            }
        });
        // Fired on the calling thread, possibly before the runnable has changed the live mode.
        firePropertyChange("dataMode", oldValue, this.dataMode);
    }

    /**
     * Returns the mode defining the data source (live, event or history data)
     *
     * @return the current mode defining the data source (live, event or history data)
     */
    public DataMode getDataMode() {
        return dataMode;
    }

    @Override
    public void setLiveMode(boolean live) {
        // The base class updates first, then every history channel follows the same live flag.
        super.setLiveMode(live);
        HistoryChannel[] historyChannels = getHistoryChannels();
        for (HistoryChannel c : historyChannels) {
            c.setLive(live);
        }
        // Leaving live in history mode previews the midpoint of the selected span; a span from
        // 1000 ms to 3000 ms previews 2000 ms.
        if (!live && dataMode == DataMode.HISTORY) {
            DateSpan span = getSelectedDateSpan();
            long s = span.getStartingDate().getTime(), e = span.getFinishingDate().getTime();
            previewHistory((s + e) / 2);
        }
    }

    private PropertyChangeListener getHistoryListener() {
        if (historyListener == null) {
            historyListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    // Timestamp changes from a history channel move every trace channel to that
                    // time, but only while in HISTORY mode; the new value must be a Long.
                    if (getDataMode() == DataMode.HISTORY && "historyTimestamp".equals(evt.getPropertyName())) {
                        TraceChannel[] channels = getTraceChannels();
                        for (TraceChannel c : channels) {
                            c.setHistoryTimeStamp((Long) evt.getNewValue());
                        }
                    }
                }
            };
        }
        return historyListener;
    }

    /**
     * Removes all history channels elements.
     */
    private void clearHistoryChannels() {
        // Each channel loses the shared listener before it is destroyed, so it can no longer move
        // the trace channels.
        HistoryChannel[] oldValue = getHistoryChannels();
        for (HistoryChannel c : oldValue) {
            c.removePropertyChangeListener("historyTimestamp", getHistoryListener());
            c.destroy();
            historyChannels.remove(c);
        }
        firePropertyChange("historyChannels", oldValue, getHistoryChannels());
    }

    /**
     * Returns the list of history channels registered with this engine.
     *
     * @return the list of history channels registered with this engine.
     */
    public HistoryChannel[] getHistoryChannels() {
        return historyChannels.toArray(new HistoryChannel[historyChannels.size()]);
    }

    /**
     * Creates a set of history channels.
     */
    public void createHistoryChannels() {
        // Captured before clearing, so the final event spans both the clear and the new channel;
        // clearHistoryChannels fires its own event as well.
        HistoryChannel[] oldValue = getHistoryChannels();
        clearHistoryChannels();
        Configuration c = getSelector().getSelectedHistoryConfiguration();
        // Without a selected history configuration the list stays empty.
        if (c == null) {
            return;
        }
        HistoryParameters p = new HistoryParameters(c.getContext(), c.getServer(), c.getDevice(), c.getProperty(), 0);
        ConnectionParameters cp = getConnectionParameters(p);
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Initializing history channel."));
        HistoryChannel channel = new HistoryChannel(this, cp, p);
        channel.addPropertyChangeListener("historyTimestamp", getHistoryListener());
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + channel.getFullName() + "'."));
        channel.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading characteristics.", channel));
        // The buffer holds the history points plus room for live samples appended afterwards.
        channel.setBufferLimit(getNumberOfHistoryPoints() + liveDataAppendBufferSize);
        try {
            Map<String, Object> ch = null;
            // In simulation fixed characteristics are used: range 0 to 100 in "mm".
            if (isSimulated()) {
                ch = new HashMap<>();
                ch.put("maximum", new Float(100));
                ch.put("minimum", new Float(0));
                ch.put("units", "mm");
            } else {
                ch = DataSourceUtilities.getCharacteristics(cp);
            }
            channel.setCharacteristics(ch);
        } catch (Exception e) {
            reportException(e);
        }
        // On interrupt or abort the state goes back to NORMAL and the channel is never registered,
        // so no final event fires.
        if (Thread.currentThread().isInterrupted() || isAborted()) {
            getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
            return;
        }
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for channel '" + channel.getFullName() + "'."));
        // History is loaded for the whole selected span, in milliseconds, before the channel is
        // registered.
        loadHistoryInternal(channel, getSelectedDateSpan().getStartingDate().getTime(), getSelectedDateSpan().getFinishingDate().getTime());
        channel.setLiveSpan(getLiveSpan());
        channel.setLive(isLiveMode());
        // Registered only after its data is loaded, so readers of getHistoryChannels never see it
        // half-loaded.
        historyChannels.add(channel);
        getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History channel initialized."));
        firePropertyChange("historyChannels", oldValue, getHistoryChannels());
    }

    /**
     * Creates a history channel for the selected trend device.
     */
    public void createHistoryChannelFromSelection(DateSpan span) {
        // Same steps as createHistoryChannels, but the channel comes from the selected trend
        // device and index and covers the span passed in.
        HistoryChannel[] oldValue = getHistoryChannels();
        clearHistoryChannels();
        Selector.DeviceProperty deviceProperty = getSelector().getSelectedTrendDevice();
        if (deviceProperty == null) {
            return;
        }
        String device = deviceProperty.device;
        String property = deviceProperty.property;
        // The trend index becomes the extra last argument of the history parameters below.
        int index = getSelector().getSelectedTrendIndexAsInt();

        if (device == null || property == null) {
            return;
        }
        HistoryParameters p = new HistoryParameters(deviceProperty.context, deviceProperty.server, device, property, 0, index);
        ConnectionParameters cp = getConnectionParameters(p);
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Initializing history channel."));
        HistoryChannel channel = new HistoryChannel(this, cp, p);
        channel.addPropertyChangeListener("historyTimestamp", getHistoryListener());
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + channel.getFullName() + "'."));
        channel.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading characteristics.", channel));
        channel.setBufferLimit(getNumberOfHistoryPoints() + liveDataAppendBufferSize);
        try {
            Map<String, Object> ch = null;
            if (isSimulated()) {
                ch = new HashMap<>();
                ch.put("maximum", new Float(100));
                ch.put("minimum", new Float(0));
                ch.put("units", "mm");
            } else {
                ch = DataSourceUtilities.getCharacteristics(cp);
            }
            channel.setCharacteristics(ch);
        } catch (Exception e) {
            reportException(e);
        }
        if (Thread.currentThread().isInterrupted() || isAborted()) {
            getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Channels loading aborted."));
            return;
        }
        // When the "NONE" trend option is chosen, compared case-insensitively, only timestamps are
        // plotted.
        if (NONE.equalsIgnoreCase(getSelector().getSelectedTrendIndex())) {
            channel.setShowOnlyTimestamps(true);
        }
        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for channel '" + channel.getFullName() + "'."));
        loadHistoryInternal(channel, span.getStartingDate().getTime(), span.getFinishingDate().getTime());
        channel.setLiveSpan(getLiveSpan());
        channel.setLive(isLiveMode());
        historyChannels.add(channel);
        getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History channel initialized."));
        firePropertyChange("historyChannels", oldValue, getHistoryChannels());
    }

    /**
     * Returns ConnectionParameters corresponding to the given HistoryParameters.
     * @param p HistoryParameters
     * @return ConnectionParameters corresponding to the given HistoryParameters.
     */
    private static ConnectionParameters getConnectionParameters(HistoryParameters p) {
        // Builds a TINE connection with the history address and AccessMode.POLL.
        return new ConnectionParameters("TINE", p.getHistoryContext(), p.getHistoryServer(), p.getHistoryDevice(), p.getHistoryProperty(), AccessMode.POLL, 1000);
    }

    /**
     * Sets the "Use units" mode on/off.
     * @param useUnits "Use units" mode state
     */
    public void setUseUnits(boolean useUnits) {
        // Unchanged values are ignored; otherwise channels get the flag first and units are
        // recomputed before the event fires.
        if (this.useUnits == useUnits) {
            return;
        }
        this.useUnits = useUnits;
        final TraceChannel[] channels = getTraceChannels();
        for (TraceChannel c : channels) {
            c.setUseUnits(this.useUnits);
        }
        updateChannels();
        firePropertyChange("useUnits", !this.useUnits, this.useUnits);
    }

    /**
     * Returns the value of the "Use units" mode.
     * @return the value of the "Use units" mode.
     */
    public boolean isUseUnits() {
        return useUnits;
    }

    /**
     * Sets the normalized mode on/off.
     *
     * @param normalizedMode whether the normalized mode is used.
     */
    public void setNormalizedMode(boolean normalizedMode) {
        // Switching on only enables scaled data; switching off also disables auto-scale before
        // scaled data is turned off.
        if (this.normalizedMode == normalizedMode) {
            return;
        }
        this.normalizedMode = normalizedMode;
        TraceChannel[] channels = getTraceChannels();
        if (normalizedMode) {
            for (TraceChannel c : channels) {
                c.setScaledData(true);
            }
        } else {
            for (TraceChannel c : channels) {
                c.setAutoScale(false);
                c.setScaledData(false);
            }
        }
        firePropertyChange("normalizedMode", !this.normalizedMode, this.normalizedMode);
    }

    /**
     * Returns whether the normalized mode is used.
     *
     * @return whether the normalized mode is used.
     */
    public boolean isNormalizedMode() {
        return normalizedMode;
    }

    /**
     * Synchronized on the engine, so only one snapshot query runs at a time. The result holds the
     * archive values converted to double and the time left in timeData[0] after the query; t stays
     * 0 in simulation and when an exception is caught.
     */
    synchronized DefaultApplicationService.Snapshot getTraceHistoryData(TraceChannel channel, long timestamp) {
        double time = Utilities.toTineTime(timestamp);
        // The buffer size comes from the trace header, so the archive fills at most that many
        // values.
        float[] data = new float[channel.getTraceHeader().getArraySize()];
        double[] timeData = new double[]{time};
        int t = 0;
        try {
            getStateMachine().setState(new State(State.ApplicationState.WAITING_FOR_RESPONSE, "Loading array data for channel '" + channel.getFullName() + "'."));
            ConnectionParameters p = channel.getConnectionParameters();
            if (isSimulated()) {
                for (int i = 0; i < data.length; ++i) {
                    // Simulated values are random in the range 50 to 70.
                    data[i] = (float) (Math.random() * 20 + 50);
                }
                getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for channel '" + p.getRemoteName() + "' at '" + format(new Date(timestamp)) + "' loaded."));
            } else {
                // Sequence channels read the archived SEQ form of the property.
                String property = channel.isUseSequence() ? p.getDeviceProperty() + "." + "SEQ" : p.getDeviceProperty();
                log(">>>> THistory.getArchivedSnapshot(" + p.getDeviceContext() + "," + p.getDeviceGroup() + "," + property + "," + p.getDeviceName() + "," + time + ",float[])", 1);
                if (channel.hasSCHHISTProperty()) {
                    // SCH data exist, but needs to be checked if SCHHIST need to be used. To be done only for the selected time span.
                    double start = Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime());
                    double stop = Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime());
                    Boolean schHist = channel.useSCHHISTProperty(start, stop);
                    // The choice is cached on the channel per time interval; null means this
                    // interval has not been checked yet.
                    if (schHist == null) { // has not been checked yet
                        int normal = THistory.getNumPointsInInterval(p.getDeviceContext(), p.getDeviceGroup(), property, p.getDeviceName(), start, stop);
                        int sch = THistory.getNumPointsInInterval(p.getDeviceContext(), p.getDeviceGroup(), property + "." + "SCH.HIST", p.getDeviceName(), start, stop);
                        // SCH.HIST is used only when it holds strictly more points; for example
                        // 100 normal points against 250 scheduled points picks SCH.HIST, and a tie
                        // keeps the base property.
                        schHist = sch > normal;
                        channel.setSCHHISTPropertyForInterval(schHist, start, stop);
                    }
                    if (schHist) {
                        property += "." + "SCH.HIST";
                    }
                }
                t = THistory.getArchivedSnapshot(p.getDeviceContext(), p.getDeviceGroup(), property, p.getDeviceName(), timeData, data);
                log("     Result: TError: " + TErrorList.toString(t), 1);
                // A nonzero TINE error code marks the channel as in error and is passed back in
                // the snapshot.
                if (t != 0) {
                    channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Error loading history " + TErrorList.toString(t), channel));
                    getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Error loading history data for channel '" + p.getRemoteName() + "' at '" + format(new Date(timestamp)) + "' loaded. TINE error: " + TErrorList.getErrorString(t) + "."));
                } else {
                    channel.setStatus(new ChannelStatus(ChannelStatus.Status.Normal, "History data loaded.", channel));
                    getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for channel '" + p.getRemoteName() + "' at '" + format(new Date(timestamp)) + "' loaded."));
                }
            }
        } catch (NullPointerException e) {
            System.err.println("TINE Error: History query failed in THistory.getArchivedSnapshot()");
            getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Error loading history data for channel '" + channel.getFullName() + "' at '" + format(new Date(timestamp)) + "'."));
        } catch (Exception e) {
            reportException(e);
            getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Error loading history data for channel '" + channel.getFullName() + "' at '" + format(new Date(timestamp)) + "'."));
        }
        return new Snapshot(Utilities.castToDouble(data), null, timeData[0], false, t);
    }

    @Override
    protected String getLogFileName() {
        return "ScopeTraceViewer.log";
    }

    /**
     * Loads the reference trace.
     *
     * @param f file to be loaded
     * @return double array containing the trace data or <code>null</code> if trace could not be loaded
     */
    public double[] loadReferenceTrace(File f) {
        // Lines starting with "#!" are skipped as comments; every other line is split on single
        // spaces and all values are joined into one array. A blank line gives one empty token,
        // which Double.parseDouble rejects, so the whole load fails and returns null.
        try (BufferedReader bf = new BufferedReader(new FileReader(f))){
            String line;
            PrimitiveListDouble list = new PrimitiveListDouble();
            while (bf.ready()) {
                line = bf.readLine();
                if (line == null) {
                    continue;
                }
                line = line.trim();
                if (line.startsWith("#!")) {
                    continue;
                }
                String[] vals = line.split(" ");
                for (int i = 0; i < vals.length; i++) {
                    list.add(Double.parseDouble(vals[i]));
                }
            }
            // Only a successful load is added to the recent files.
            addRecentFile(f);
            return list.toArray();
        } catch (Exception e) {
            reportException(e);
            getStateMachine().setState(State.ApplicationState.NORMAL, "Error while loading reference trace");
        }
        return null;
    }

    /**
     * Saves the reference trace.
     *
     * @param file trace file
     * @param vals trace values
     * @param comment trace comment
     */
    public void saveReferenceTrace(File file, final double[] vals, final String comment) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // ".stv" is appended when missing, compared case-insensitively, so "ref" becomes
                // "ref.stv" in the same folder.
                File f = file.getAbsolutePath().toLowerCase().endsWith(".stv") ? file : new File(file.getParentFile(), file.getName() + ".stv");
                addRecentFile(f);
                StringBuilder sb = new StringBuilder();
                // Each value is followed by a space, so values {1.0, 2.5} give the line "1.0 2.5
                // "; the trailing empty piece is dropped by split when loading.
                for (int i = 0; i < vals.length; i++) {
                    sb.append(vals[i]);
                    sb.append(' ');
                }
                try (PrintWriter pw = new PrintWriter(f)) {
                    // The comment goes on a "#!" line, which loadReferenceTrace skips.
                    pw.print("#!");
                    pw.println(comment);
                    pw.println(sb.toString());
                } catch (Exception e) {
                    reportException(e);
                }
                addRecentFile(f);
            }
        });
    }

    /**
     * Set the currently selected channel.
     */
    public void setSelectedChannel(TraceChannel selectedChannel) {
        // Selecting the same channel again fires nothing; equality uses the channel's equals
        // method.
        if (this.selectedChannel != null && this.selectedChannel.equals(selectedChannel)) {
            return;
        }
        TraceChannel oldValue = this.selectedChannel;
        this.selectedChannel = selectedChannel;
        firePropertyChange("selectedChannel", oldValue, this.selectedChannel);
    }

    /**
     * Returns currently selected channel.
     */
    public TraceChannel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Stores data from all visible trace channels to the given file.
     *
     * @param file data file
     */
    public void storeAllChannelDataToFile(File file) {
        try {
            // A null file does nothing; a name without ".csv" gets it appended.
            if (file == null) {
                return;
            }
            if (!file.getAbsolutePath().toLowerCase().endsWith(".csv")) {
                file = new File(file.getAbsolutePath() + ".csv");
            }
            final File destination = file;
            TraceChannel[] channels = getTraceChannels();
            ArrayList<TraceChannel> chs = new ArrayList<>();
            for (TraceChannel c : channels) {
                if (c.isVisible()) {
                    // Visible channels are cloned on the calling thread, so the writer works on
                    // copies that later channel changes do not affect.
                    chs.add(c.clone());
                }
            }
            final TraceChannel[] clones = chs.toArray(new TraceChannel[chs.size()]);
            getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        log(">>>> Writing channels data to file '" + destination.getAbsolutePath() + "'", 4);
                        DataWriter.storeChannelVisibleData(destination, clones);
                        log("     Data written to file '" + destination.getAbsolutePath() + "'.", 4);
                        // The message handler is told the outcome in both cases, with the clones
                        // and the full path.
                        getMessageHandler().dataStored(clones, destination.getAbsolutePath(), true);
                    } catch (Exception e) {
                        reportException(e);
                        getMessageHandler().dataStored(clones, destination.getAbsolutePath(), false);
                    }
                }
            });
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Adds given file to the recent files history.
     * @param files files to be added to the recent files history
     */
    private void addRecentFile(File... files) {
        // Each path is moved to the end, so the list runs from oldest to newest; above 15 entries
        // the oldest are dropped, for example a 16th path removes index 0. The whole list is then
        // written to the properties file as its only entry.
        String[] oldValue = getRecentFiles();
        synchronized (recentFiles) {
            for (File f : files) {
                String old = f.getAbsolutePath();
                if (recentFiles.contains(old)) {
                    recentFiles.remove(old);
                }
                recentFiles.add(f.getAbsolutePath());
            }
            while (recentFiles.size() > 15) {
                recentFiles.remove(0);
            }
            StringBuilder sb = new StringBuilder();
            for (String s : recentFiles) {
                sb.append(s);
                sb.append(';');
            }
            Properties pr = new Properties();
            pr.put(RECENT_FILES, sb.toString());
            // The properties file is rewritten on every call; a write failure is reported but the
            // list in memory keeps its changes.
            try (FileOutputStream fos = new FileOutputStream(new File(System.getProperty("user.home"), CONFIG_LOCATION))) {
                pr.store(fos, "");
            } catch (Exception e) {
                reportException(e);
            }
        }
        // Fired outside the lock so listeners do not run while holding the list's monitor.
        firePropertyChange("recentFiles", oldValue, getRecentFiles());
    }

    /**
     * Returns the recent files history.
     * @return the recent files history.
     */
    public String[] getRecentFiles() {
        return recentFiles.toArray(new String[recentFiles.size()]);
    }

    /**
     * Opens the given configuration file.
     *
     * @param file file to be opened.
     */
    public void openConfigFile(final File file) {
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // All current channels are removed first, without the confirmation dialog.
                    removeChannels(false, getTraceChannels());
                    try (XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file),
                            "de.pellerio.tine.apps.scopetraceview."))){
                        log(">>>> Reading configurations from file '" + file.getAbsolutePath() + "'.", 4);
                        ArrayList<Configuration> list = new ArrayList<>();
                        // The file holds an Integer count followed by that many Configuration
                        // objects, the layout saveConfigFile writes.
                        Integer count = (Integer) in.readObject();
                        for (int i = 0; i < count; i++) {
                            list.add((Configuration) in.readObject());
                        }
                        in.close();
                        log("     Configurations read from file '" + file.getAbsolutePath() + "'.", 4);
                        for (Configuration c : list) {
                            // Each configuration is added with its own device and chart and
                            // without forcing live mode.
                            addChannel(c, c.getDevice(), c.getChart(), false);
                        }
                    } catch (final Exception e) {
                        // The handler is told which file failed, and the error is rethrown wrapped
                        // with the file path.
                        getMessageHandler().errorLoadingConfiguration(file);
                        throw new ExecutionException(this, "Error while loading configuration file '" + file.getAbsolutePath() + "'.", e);
                    }
                } catch (CommonException e) {
                    reportException(e);
                }
            }
        });
    }

    /**
     * Asynchronously saves configurations from all trace channels to the given file.
     *
     * @param file configuration file
     */
    public void saveConfigFile(File file) {
        // Channels are cloned on the calling thread so the background writer sees a fixed set.
        TraceChannel[] ch = getTraceChannels();
        final TraceChannel[] clones = new TraceChannel[ch.length];
        try {
            for (int i = 0; i < ch.length; ++i) {
                clones[i] = ch[i].clone();
            }
            getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // ".stv" is appended when the name lacks it, compared case-insensitively.
                    File f = file.getAbsolutePath().toLowerCase().endsWith(".stv") ? file : new File(file.getAbsolutePath() + ".stv");
                    try (XMLEncoder out = new XMLEncoder(new FileOutputStream(f)))
                    {
                        log(">>>> Writing configurations to file '" + f.getAbsolutePath() + "'.", 4);
                        // The count is written first so openConfigFile knows how many
                        // configurations to read.
                        out.writeObject(clones.length);
                        for (TraceChannel channel : clones) {
                            out.writeObject(channel.toConfiguration());
                        }
                        log("     Configurations written to file '" + f.getAbsolutePath() + "'.", 4);
                        getMessageHandler().configurationStored(clones, f.getName(), true);
                    } catch (Exception e) {
                        // A write failure only reaches the message handler; it is not passed to
                        // reportException.
                        getMessageHandler().configurationStored(clones, f.getName(), false);
                    }
                }
            });
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Returns the default logbook context.
     * @return the default logbook context.
     */
    public String getDefaultLogbookContext() {
        return getSelector().getSelectedContext();
    }

    /**
     * Applies parameters to the application.
     *
     * @param args array of program parameters
     */
    public void applyParameters(String[] args) {
        // Program arguments are merged with system properties into one map, read both for the
        // selector keys and for the channel entries.
        Map<String, String> properties = de.pellerio.acop.launcher.Utilities.argsToParameters(args, System.getProperties());
        HashMap<String, String> params = new HashMap<>();
        params.put(PRP_MACHINE, properties.get(PRP_MACHINE));
        params.put(PRP_CONFIGURATION, properties.get(PRP_CONFIGURATION));
        params.put(PRP_CONFIG, properties.get(PRP_CONFIG));
        params.put(PRP_DEVICE, properties.get(PRP_DEVICE));
        params.put(PRP_SEQUENCE, properties.get(PRP_SEQUENCE));
        final ArrayList<String> visibleConnections = new ArrayList<>();
        final ArrayList<String> invisibleConnections = new ArrayList<>();
        // The default sequence for every entry, overridden by a ";name" suffix on an entry.
        final Sequence sequence = Sequence.getSequence(properties.get(PRP_SEQUENCE));
        Iterator<String> it = properties.keySet().iterator();
        while (it.hasNext()) {
            String s = it.next();
            // Keys starting with "-C" give visible channels and those starting with "-I" hidden
            // ones; the two-character prefix is removed.
            if (s.startsWith("-C")) {
                visibleConnections.add(s.substring(2));
            } else if (s.startsWith("-I")) {
                invisibleConnections.add(s.substring(2));
            }
        }
        // The selector search runs on the calling thread before any channel is created in the
        // background.
        getSelector().searchAndSelectStuff(params);
        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ConnectionParameters p;
                TraceChannel ch;
                HistoryParameters hp;
                Sequence seq = sequence;
                for (String c : visibleConnections) {
                    seq = sequence;
                    // getChart receives the whole entry, and then its first two characters are
                    // removed before the address is read.
                    ScopeTraceViewer.Charts chart = ScopeTraceViewer.Charts.getChart(c);
                    c = c.substring(2);
                    // idx must be above 0, so a semicolon at the very start is not taken as a
                    // sequence suffix; "A/B/C;linear" gives LINEAR and the address "A/B/C".
                    int idx = c.lastIndexOf(';');
                    if (idx > 0) {
                        String aseq = c.substring(idx + 1).trim();
                        seq = Sequence.getSequence(aseq);
                        c = c.substring(0, idx);
                    }
                    String name;
                    // Addresses are normalised to start with "TINE": "/A/B/C" becomes "TINE/A/B/C"
                    // and "A/B/C" also becomes "TINE/A/B/C".
                    if (c.startsWith("TINE")) { // has already TINE in the address
                        name = c;
                    } else if (c.length() > 0 && c.charAt(0) == '/') { // is a context address
                        name = "TINE" + c;
                    } else // is device address
                    {
                        name = "TINE/" + c;
                    }
                    p = new ConnectionParameters(name, AccessMode.POLL, 1000);
                    hp = new HistoryParameters(p.getDeviceContext(), p.getDeviceGroup(), p.getDeviceName(), p.getDeviceProperty(), 0);
                    // Command-line channels are always forced live.
                    ch = addChannel(p, hp, chart, seq, true);
                }
                for (String c : invisibleConnections) {
                    seq = sequence;
                    ScopeTraceViewer.Charts chart = ScopeTraceViewer.Charts.getChart(c);
                    c = c.substring(2);
                    int idx = c.lastIndexOf(';');
                    if (idx > 0) {
                        String aseq = c.substring(idx + 1).trim();
                        seq = Sequence.getSequence(aseq);
                        c = c.substring(0, idx);
                    }
                    String name;
                    if (c.startsWith("TINE")) { // has already TINE in the address
                        name = c;
                    } else if (c.length() > 0 && c.charAt(0) == '/') { // is a context address
                        name = "TINE" + c;
                    } else // is device address
                    {
                        name = "TINE/" + c;
                    }
                    p = new ConnectionParameters(name, AccessMode.POLL, 1000);
                    hp = new HistoryParameters(p.getDeviceContext(), p.getDeviceGroup(), p.getDeviceName(), p.getDeviceProperty(), 0);
                    ch = addChannel(p, hp, chart, seq, true);
                    // Hidden channels are created like visible ones and then hidden, if creation
                    // worked.
                    if (ch != null) {
                        ch.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Returns the size of the live data append buffer (number of stored samples).
     * @return the size of the live data append buffer (number of stored samples).
     */
    public int getLiveDataAppendBufferSize() {
        return liveDataAppendBufferSize;
    }

    /**
     * Sets the size of the live data append buffer (number of stored samples).
     * @param liveDataAppendBufferSize the size of the live data append buffer (number of stored samples).
     */
    public void setLiveDataAppendBufferSize(int liveDataAppendBufferSize) {
        // Unchanged sizes are ignored; otherwise the event fires before the history buffers are
        // resized.
        if (this.liveDataAppendBufferSize == liveDataAppendBufferSize) {
            return;
        }
        int oldValue = this.liveDataAppendBufferSize;
        this.liveDataAppendBufferSize = liveDataAppendBufferSize;
        firePropertyChange("liveDataAppendBufferSize", oldValue, this.liveDataAppendBufferSize);

        HistoryChannel[] channels = getHistoryChannels();
        // The new limit is the history point count plus the new buffer size, applied to every
        // history channel.
        int p = getNumberOfHistoryPoints() + liveDataAppendBufferSize;
        for (HistoryChannel c : channels) {
            c.setBufferLimit(p);
        }
    }

    /**
     * Updates default date span to the new value.
     * @param defaultSpan new default date span
     */
    public void setDefaultSpan(double defaultSpan) {
        // Only stores the value and fires the event; the currently selected date span is not
        // changed.
        if (this.defaultSpan == defaultSpan) {
            return;
        }
        double oldValue = this.defaultSpan;
        this.defaultSpan = defaultSpan;
        firePropertyChange("defaultSpan", oldValue, defaultSpan);
    }

    /**
     * Returns default date span.
     * @return default date span
     */
    public double getDefaultSpan() {
        return defaultSpan;
    }

    /**
     * Updates default live span to the new value.
     * @param defaultLiveSpan new default live span
     */
    public void setDefaultLiveSpan(int defaultLiveSpan) {
        // Unchanged values are ignored; otherwise the value is stored and the event fires.
        if (this.defaultLiveSpan == defaultLiveSpan) {
            return;
        }
        double oldValue = this.defaultLiveSpan;
        this.defaultLiveSpan = defaultLiveSpan;
        firePropertyChange("defaultLiveSpan", oldValue, defaultLiveSpan);
    }

    /**
     * Returns default live span.
     * @return default live span
     */
    public int getDefaultLiveSpan() {
        return defaultLiveSpan;
    }

    @Override
    protected ScopeTraceViewer getApplication() {
        return application;
    }

    /**
     * Saves ScopeTraceViewer settings or reverts them to default.
     *
     * @param configuration selected trace parameters
     * @param defaultSettings whether the settings should be reverted to default
     */
    public void saveSettings(final STVConfiguration configuration, boolean defaultSettings) {
        int ans;
        if (defaultSettings) {
            // Both dialogs are modal on the calling thread; reverting deletes the settings file
            // and shows an error if deletion fails.
            ans = JOptionPane.showConfirmDialog(application, "Are you sure you want to revert the settings to default?\nRestart of the application is required for the changes to take effect.",
                    "Confirm Reversal", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans != JOptionPane.YES_OPTION) {
                return;
            }
            if (getFile().exists() && !getFile().delete()) {
                JOptionPane.showMessageDialog(application,
                        "The settings could not be reverted.\nPlease, delete file " + getFile().getAbsolutePath() + " manually",
                        "Revert Failed", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            ans = JOptionPane.showConfirmDialog(application, "Are you sure you want to save the current settings?",
                    "Confirm Save", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans != JOptionPane.YES_OPTION) {
                return;
            }
            // Saving runs in the background only after the user confirms.
            getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = getFile();
                        // ".xml" is appended when missing; the settings file name already ends
                        // with it, so the path is normally used as it is.
                        if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
                            file = new File(file.getAbsolutePath() + ".xml");
                        }

                        try (XMLEncoder out = new XMLEncoder(new FileOutputStream(file))) {
                            log(">>>> Writing archiver settings to file '" + file.getAbsolutePath() + "'.", 4);
                            out.writeObject(configuration);
                            log("     MCA settings written to file '" + file.getAbsolutePath() + "'.", 4);
                        } catch (Exception e) {
                            throw new ExecutionException(this, "Error while saving archiver settings to file '" + file.getAbsolutePath() + "'.", e);
                        }
                    } catch (CommonException e) {
                        reportException(e);
                    }
                }
            });
        }
    }

    /**
     * Loads ScopeTraceViewer settings
     *
     * @return configuration
     */
    public STVConfiguration loadSettings() {
        // Returns null when no settings file exists or reading it fails.
        if (!getFile().exists()) {
            return null;
        }
        STVConfiguration configuration = null;
        try {
            File file = getFile();
            // The decoder is built through XMLCoder.checked with the package prefix and the two
            // class names passed to it.
            try (XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.scopetraceview.",
                    "de.pellerio.tine.apps.common.util.ChartConfiguration", "de.pellerio.acop.chart.AcopDisplayMode"))) {
                log(">>>> Reading visual configuration from file '" + file.getAbsolutePath() + "'.", 4);
                configuration = (STVConfiguration) in.readObject();
                log("     Configuration read from file '" + file.getAbsolutePath() + "'.", 4);
            } catch (final Exception e) {
                getMessageHandler().errorLoadingConfiguration(file);
                throw new ExecutionException(this, "Error while loading configuration file '" + file.getAbsolutePath() + "'.", e);
            }
        } catch (ExecutionException e) {
            reportException(e);
        }
        return configuration;
    }

    /**
     * Settings file name, resolved in the user's home directory by getFile.
     */
    private static final String SETTINGS_FILE = "stvSettings.xml";

    /**
     * Returns the settings file.
     * @return the settings file in the user's home directory.
     */
    private File getFile() {
        // A new File is built on each call, so changes to the user.home property are picked up.
        String location = System.getProperty("user.home");
        File file = new File(location, SETTINGS_FILE);
        return file;
    }
}
