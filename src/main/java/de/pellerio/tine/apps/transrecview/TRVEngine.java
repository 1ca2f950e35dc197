/*
 * Keeps the viewer's channel state: a synchronized list of active channels, a separate bank of
 * cloned channels, a normalized display mode and a pair of boundary values. Adding channels builds
 * a Configuration and hands it to a ChannelLoader on the inherited executor. The loader creates
 * each channel with createChannel, adds it under the list's lock, fires the change events and,
 * when an event is selected, loads its data through reloadChannels and loadDataInternal. Event
 * data comes from the selector's connector, for the selected event, event index and date span.
 * Changing the date span reloads both lists in the background. Configurations are read from and
 * written to semicolon-separated files with a header line.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.TransientRecorderViewer;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.dataUtils.TDataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * State machine, executor, listeners, exception reporting and property change firing are inherited
 * from DefaultApplicationService and are used throughout.
 */
public class TRVEngine extends DefaultApplicationService<TRVChannel> {

    /**
     * Creates the engine for the given application.
     *
     * @param application the managed application
     */
    public TRVEngine(TransientRecorderViewer application) {
        super();
        this.application = application;
        //initialize the selected dates span with one year as default
        GregorianCalendar c = new GregorianCalendar();
        // Moves the calendar back one year and keeps the month, day and time, so a run in year Y
        // gives a span from the same moment in Y-1 up to now. Because setSelectedDateSpan is
        // overridden, this call already creates the Selector, loads its events and queues a reload
        // of the still empty lists.
        c.set(GregorianCalendar.YEAR, c.get(GregorianCalendar.YEAR) - 1);
        setSelectedDateSpan(new DateSpan(c.getTime(), new Date()));
    }

    /**
     * Starts as true; createChannel reads it for every new channel, and setNormalizedMode applies
     * changes to the existing ones.
     */
    private boolean normalizedMode = true;

    /**
     * Synchronized because ChannelLoader tasks change it on executor threads. Check-then-add
     * sequences also lock the list itself, so that contains and add act as one step.
     */
    private final List<TRVChannel> channels = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds clones of channels rather than the active instances, and is not synchronized.
     */
    private final List<TRVChannel> channelsBank = new ArrayList<>();
    private TransientRecorderViewer application;
    private Selector selector;
    private AdvancedSelector advancedSelector;
    private ConfigSelector configSelector;

    /**
     * Gets the managed application.
     *
     * @return the application
     */
    @Override
    protected TransientRecorderViewer getApplication() {
        return application;
    }

    /**
     * Gets the selector.
     *
     * @return the selector
     */
    public Selector getSelector() {
        // Created lazily on first access with no locking, so the first caller creates the
        // instance.
        if (selector == null) {
            selector = new Selector(this);
        }
        return selector;
    }
    /**
     * Gets the configuration selector.
     *
     * @return the configuration selector
     */
    public ConfigSelector getConfigSelector() {
        if (configSelector == null) {
            configSelector = new ConfigSelector(this);
        }
        return configSelector;
    }

    /**
     * Gets the advanced selector.
     *
     * @return the selector
     */
    public AdvancedSelector getAdvancedSelector() {
        if (advancedSelector == null) {
            advancedSelector = new AdvancedSelector(this);
        }
        return advancedSelector;
    }

    @Override
    public void setSelectedDateSpan(DateSpan span) {
        // The superclass stores the span first, so the selector's loadEvents and the later reload
        // both see the new span.
        super.setSelectedDateSpan(span);
        getSelector().loadEvents();
        getExecutorService().execute(() -> {
            // The snapshots are taken when the task runs, not when it is queued. The TRVChannel[]
            // argument resolves to the TRVChannel[] overload, which reads the selector's current
            // event and index, and not to the TrendChannel[] overload, which throws.
            reloadChannels(getChannels());
            reloadChannels(getChannelsBank());
        });
    }

    /**
     * Gets this managed list of channels.
     *
     * @return the channels list
     */
    public TRVChannel[] getChannels() {
        // Returns a copy. Callers can iterate it while loaders keep changing the list, and changes
        // to the array do not affect the list.
        return channels.toArray(new TRVChannel[0]);
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void loadHistory(TrendChannel channel, long start, long stop, boolean merge) {
        throw new UnsupportedOperationException("Loading history not supported.");
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void reloadChannels(TrendChannel[] ch) {
        // Only reached when the static argument type is TrendChannel[]. Arrays typed as
        // TRVChannel[] go to the overloads further down.
        throw new UnsupportedOperationException("Reloading not supported. Use reload(TRVChannel[]).");
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void reloadChannels(TrendChannel[] ch, long start, long stop) {
        throw new UnsupportedOperationException("Reloading not supported. Use reload(TRVChannel[], int).");
    }

    public void removeAllChannels() {
        TRVChannel[] ch = getChannels();
        // Each channel is destroyed before the list is cleared. Listeners receive the removed
        // array, with 0 as the index because the list is now empty.
        Arrays.stream(ch).forEach(c -> c.destroy());
        channels.clear();

        firePropertyChange("channels", ch, new TRVChannel[0]);
        fireChannelRemoved(ch, 0);
    }

    /**
     * Removes channels.
     *
     * @param channels channels to be removed
     */
    public void removeChannels(TRVChannel[] channels) {
        removeChannels(channels, true);
    }

    /**
     * Removes channels.
     *
     * @param channels channels to be removed
     * @param firePropertyChange indicator to fire property change
     */
    public void removeChannels(TRVChannel[] channels, boolean firePropertyChange) {
        TRVChannel[] oldValue = getChannels();
        // Channels are destroyed even if they are not in the list. Removal matches by equals.
        Arrays.stream(channels).forEach(c -> c.destroy());
        this.channels.removeAll(Arrays.asList(channels));
        if (firePropertyChange) {
            firePropertyChange("channels", oldValue, getChannels());

        }
        // The index passed is the number of channels left after removal; for example, removing 2
        // of 5 channels gives 3.
        fireChannelRemoved(channels, this.channels.size());
    }

    public void addChannel(ConnectionParameters parameters) {
        // Arguments follow the constructor order used when reading files: context, server,
        // trigger, device server, property, device. The group fills both the server and the device
        // server slots. The empty trigger makes loadDataInternal fall back to the selector's
        // selected event context.
        Configuration configuration = new Configuration(
                parameters.getDeviceContext(),
                parameters.getDeviceGroup(),
                "",
                parameters.getDeviceGroup(),
                parameters.getDeviceProperty(),
                parameters.getDeviceName());
        // Event and index are captured on the calling thread, so later selection changes do not
        // affect this load. The false flag keeps the existing channels.
        int event = getSelector().getSelectedEvent();
        // we do this in a separate thread 
        getExecutorService().execute(new ChannelLoader(event, getSelector().getSelectedEventIndex(), false, configuration));
    }

    public void addChannelFromAdvancedSelector() {

        // Same column layout as addChannel, with the advanced selector's server used twice and its
        // selected device's device field as the device.
        Configuration configuration = new Configuration(
                getAdvancedSelector().getSelectedDeviceContext(),
                getAdvancedSelector().getSelectedDeviceServer(),
                "",
                getAdvancedSelector().getSelectedDeviceServer(),
                getAdvancedSelector().getSelectedProperty(),
                getAdvancedSelector().getSelectedDevice().device);
        int event = getSelector().getSelectedEvent();
        // we do this in a separate thread 
        getExecutorService().execute(new ChannelLoader(event, getSelector().getSelectedEventIndex(), false, configuration));
    }

    /**
     * Builds a channel from a configuration and applies the current display mode. It can fail with
     * ConnectionFailed, which the callers report or let end the file load.
     */
    private TRVChannel createChannel(Configuration configuration) throws ConnectionFailed {
        HistoryParameters p = new HistoryParameters(configuration.getContext(),
                configuration.getDeviceServer(), configuration.getDevice(),
                configuration.getProperty(), 0);

        // Both state updates happen before the channel exists; the second replaces the message of
        // the first.
        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading scale for channels.");

        Map<String, Object> characteristics = new HashMap<>();

        // sets the characteristics (fixed max and min values)
        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading characteristics for channel '" + p.getRemoteName() + "'.");
        // The scale is fixed at -10000 to 10000, stored as floats under "maximum" and "minimum",
        // for every channel regardless of its device.
        characteristics.put("maximum", (float) 10000);
        characteristics.put("minimum", (float) (-10000));
        TRVChannel channel = new TRVChannel(this, p, configuration);
        // Matches the per-mode settings in setNormalizedMode, so new and existing channels behave
        // alike. Auto scaling is only switched off in unnormalized mode.
        if (isNormalizedMode()) {
            channel.setScaledData(true);
        } else {
            channel.setAutoScale(false);
            channel.setScaledData(false);
        }
        channel.setCharacteristics(characteristics);
        return channel;

    }

    /**
     * Adds channels to the bank, a "hidden" channel used for later reloading.
     *
     * @param channels the channels to be added
     */
    public void addChannelsToBank(TRVChannel[] channels) {
        if (channels == null) {
            return;
        }
        TRVChannel[] oldValue = getChannelsBank();
        List<TRVChannel> chs = new ArrayList<>();
        for (int i = 0; i < channels.length; i++) {
            // Clones are stored, so later changes to the active channel do not reach the bank
            // entry. The duplicate check uses TRVChannel equality, and only clones actually added
            // are announced as selected.
            TRVChannel c = channels[i].clone();
            if (!channelsBank.contains(c)) {
                channelsBank.add(c);
                chs.add(c);
            }
        }
        // Fires even when every channel was already banked. In that case the selection event
        // carries an empty array.
        firePropertyChange("channelsBank", oldValue, getChannelsBank());
        fireChannelSelected(chs.toArray(new TRVChannel[chs.size()]));
    }

    /**
     * Removes channels from the bank.
     *
     * @param channels the channels to be removed
     */
    public void removeChannelsFromBank(TRVChannel[] channels) {
        if (channels == null) {
            return;
        }
        TRVChannel[] oldValue = getChannelsBank();
        // Matches by equals, so clones that are equal to the given channels are removed. The
        // deselection event still carries the whole argument, including channels that were not in
        // the bank.
        channelsBank.removeAll(Arrays.asList(channels));
        firePropertyChange("channelsBank", oldValue, getChannelsBank());
        fireChannelDeselected(channels);
    }

    /**
     * Gets the channels from the bank.
     *
     * @return the bank channels
     */
    public TRVChannel[] getChannelsBank() {
        return channelsBank.toArray(new TRVChannel[channelsBank.size()]);
    }

    /**
     * Channels loader.
     */
    private class ChannelLoader implements Runnable {

        /**
         * May be empty. The loader then adds nothing but still fires its events and state changes.
         */
        private final Configuration[] configs;
        /**
         * A negative value skips the data load after the channels are created.
         */
        private final int event;
        private final boolean cleanUp;
        private final int eventIndex;

        /**
         * Creates a new loader for adding channels from the given configurations.
         *
         * @param event the event to load data for, negative for none
         * @param eventIndex the event index
         * @param cleanUpFirst flag to remove the current channels first
         * @param configFile the channel configurations
         */
        public ChannelLoader(int event, int eventIndex, boolean cleanUpFirst, Configuration... configFile) {
            configs = configFile;
            this.event = event;
            this.eventIndex = eventIndex;
            this.cleanUp = cleanUpFirst;
        }

        @Override
        public void run() {
            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading channels.");
            TRVChannel[] oldValue = getChannels();
            // reset channels if required
            if (cleanUp) {
                // Passing false suppresses the intermediate property change. The single change
                // fired later then runs from the list before clean-up to the final list, although
                // the old channels have already been destroyed.
                removeChannels(oldValue, false);
            }
            
            // creates a channel for each of the given configurations
            TRVChannel[] ch = Utilities.stream(configs).map(config -> {
                try {
                    TRVChannel channel = createChannel(config);
                    // in case the channel instance is already in list, the channel is not added
                    synchronized (channels) {
                        if (channels.contains(channel)) {
                            return null;
                        }
                        channels.add(channel);
                    }
                    return channel;
                } catch (Exception e) {
                    // A failed configuration is reported and dropped; the remaining configurations
                    // are still processed.
                    reportException(e);
                    return null;
                }
            }).filter(c -> c != null).toArray(TRVChannel[]::new);
            
            
            getStateMachine().setState(State.ApplicationState.NORMAL, "Channels loaded.");
            firePropertyChange("channels", oldValue, getChannels());
            // The index given is the list size after all additions.
            fireChannelAdded(ch, channels.size());
            if (event >= 0) {
                // Only the channels created by this task are loaded, on the same executor thread,
                // using the engine's span at the time of the call.
                reloadChannels(ch, event, eventIndex, (TRVEngine.this.getSelectedDateSpan()));
            }

        }

    }

    /**
     * Inits the channels list with the given configuration.
     *
     * @param configuration the configuration to init from
     * @param event the event
     * @param eventIndex the event index
     * @param cleanUpFirst flag to clean up previous loaded channels
     */
    void initChannels(ConfigurationComponent configuration, int event, int eventIndex, boolean cleanUpFirst) {
        if (configuration != null) {
            // Each configuration in the component becomes one channel in a single background task.
            getExecutorService().execute(new ChannelLoader(event, eventIndex, cleanUpFirst, configuration.getConfigurations()));

        } else {
            // No configuration clears the event context instead of loading anything.
            getSelector().setSelectedEventContext(null);
        }
    }

    /**
     * Loads one event's data into a channel: the header first, then the archive data described by
     * that header. Status moves to Loading and then to OK or Error. Exceptions are reported and
     * end with Error status.
     */
    protected void loadDataInternal(TRVChannel channel, int event, int eventIndex, DateSpan span) {
        channel.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading event data.", channel));
        try {
            HistoryParameters p = channel.getHistoryParameters();
            String trigger = channel.getConfiguration().getTrigger();
            // A null or empty trigger, as produced by addChannel, falls back to the selector's
            // selected event context.
            if (trigger == null || trigger.isEmpty()) {
                trigger = getSelector().getSelectedEventContext();
            }
            // The header lookup receives the span converted with Utilities.toTineTime. The archive
            // call below receives the span as plain millisecond values.
            EventHeader dp = getSelector().getConnector().getHeaderInformation(
                    trigger,
                    p.getHistoryContext(),
                    p.getHistoryServer(),
                    p.getHistoryProperty(),
                    p.getHistoryDevice(),
                    event,
                    Utilities.toTineTime(span.getStartingDate().getTime()),
                    Utilities.toTineTime(span.getFinishingDate().getTime()));
            if (dp != null) {
                channel.setHeader(dp);

                TDataType tData = getSelector().getConnector().getArchiveData(
                        trigger,
                        p.getHistoryContext(),
                        p.getHistoryServer(),
                        p.getHistoryProperty(),
                        p.getHistoryDevice(),
                        dp,
                        span.getStartingDate().getTime(),
                        span.getFinishingDate().getTime()
                );

                // Stays null when no archive data arrives.
                double data[] = null;

                if (tData != null) {

                    //Number-based variables
                    data = new double[tData.getArrayLength()];
                    // Fills an array sized to the reported array length.
                    tData.getData(data);

                    // The first row is left null and the second holds the samples.
                    channel.setTineData(new double[][]{
                        null,
                        data});

                    channel.setStatus(new ChannelStatus(ChannelStatus.Status.OK, "Data loading complete.", channel));
                } else {
                    channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Error loading event data.", channel));
                }

            } else {
                // With no header, the channel gets two empty rows and Error status rather than
                // keeping its old data.
                channel.setHeader(null);
                channel.setTineData(new double[2][0]);
                channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Error loading event header.", channel));
            }
            // Stored one-based: event index 0 becomes 1. This runs after both successful and
            // failed lookups, but not after an exception.
            channel.setEventIndex(eventIndex + 1);
        } catch (Exception e) {
            reportException(e);
            channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Error loading event data.", channel));
        }
    }

    public void reloadChannels(TRVChannel[] ch) {
        // Uses the selector's current event and index with the engine's current span.
        reloadChannels(ch, getSelector().getSelectedEvent(), getSelector().getSelectedEventIndex(), getSelectedDateSpan());
    }

    public void reloadChannels(final TRVChannel[] ch, int event, int eventIndex, DateSpan span) {
        // Null or empty input returns before any state change.
        if (ch == null || ch.length == 0) {
            return;
        }

        getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading event data for selected channels."));
        // loads the data for the loaded channels
        for (TRVChannel c : ch) {
            // Every channel is marked Pending first, so the whole queue is visible before the
            // first load starts.
            c.setStatus(new ChannelStatus(ChannelStatus.Status.Pending, null, c));
        }
        for (TRVChannel c : ch) {
            getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading event data for channel '" + c.getFullName() + "'."));
            loadDataInternal(c, event, eventIndex, span);
            // Checked only after each channel completes, so an abort lets the current load finish.
            // The remaining channels stay Pending unless abortAll changes their status.
            if (Thread.currentThread().isInterrupted() || isAborted()) {
                getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Event data loading aborted."));
                return;
            }
        }
        getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Event data for selected channels loaded."));
    }

    /**
     * Fires the channel selection event.
     *
     * @param ch channels to be fired
     */
    protected void fireChannelSelected(TRVChannel[] ch) {
        // The event index is the bank's size, and only listeners that are TRVChannelListener
        // instances are notified.
        ChannelEvent<TRVChannel> e = new ChannelEvent<>(this, ch, channelsBank.size());
        channelListeners.stream().filter(l -> l instanceof TRVChannelListener).map(l -> (TRVChannelListener) l).forEach(l -> l.channelsSelected(e));
    }

    /**
     * Fires the channel deselection event.
     *
     * @param ch channels to be fired
     */
    protected void fireChannelDeselected(TRVChannel[] ch) {
        ChannelEvent<TRVChannel> e = new ChannelEvent<>(this, ch, channelsBank.size());
        channelListeners.stream().filter(l -> l instanceof TRVChannelListener).map(l -> (TRVChannelListener) l).forEach(l -> l.channelsDeselected(e));
    }

    /**
     * Sets the normalized mode.
     *
     * @param normalizedMode a mode
     */
    public void setNormalizedMode(boolean normalizedMode) {
        // An unchanged mode returns early and fires no event.
        if (this.normalizedMode == normalizedMode) {
            return;
        }
        this.normalizedMode = normalizedMode;
        // handles channels in the channels list and in the bank
        if (normalizedMode) {
            Arrays.stream(getChannels()).forEach(c -> c.setScaledData(true));
            // The bank is changed directly because both the active channels and their banked
            // clones must show the same mode.
            channelsBank.forEach(c -> c.setScaledData(true));
        } else {
            Arrays.stream(getChannels()).forEach(c -> {
                c.setAutoScale(false);
                c.setScaledData(false);
            });
            channelsBank.forEach(c -> {
                c.setAutoScale(false);
                c.setScaledData(false);
            });
        }
        // The old value is the negation of the new one, which holds because of the early return
        // above.
        firePropertyChange("normalizedMode", !normalizedMode, normalizedMode);
    }

    /**
     * Gets the status of the normalized mode
     *
     * @return true if the normalized mode is on
     */
    public boolean isNormalizedMode() {
        return normalizedMode;
    }

    /**
     * Aborts all pending channels activities.
     */
    @Override
    public void abortAll() {
        super.abortAll();
        // Only active channels in a waiting or loading state are switched to Error. Bank channels
        // and channels already OK or Error keep their status.
        Arrays.stream(getChannels()).filter(c -> (c.getStatus().getStatus() == ChannelStatus.Status.Pending
                || c.getStatus().getStatus() == ChannelStatus.Status.Loading
                || c.getStatus().getStatus() == ChannelStatus.Status.PendingLoad
                || c.getStatus().getStatus() == ChannelStatus.Status.Preparing)).forEach(c -> c.setStatus(
                new ChannelStatus(ChannelStatus.Status.Error, "Activity aborted by user.", c)));
    }

    /**
     * Loads the channel configurations from a given file.
     *
     * @param file the data file
     * @param cleanUpFirst flag to remove the current channels first
     */
    void loadConfiguration(File file, boolean cleanUpFirst) {
        // backups previous channels
        TRVChannel[] oldValue = getChannels();
        // The snapshot is taken before clean-up, so the final property change spans from the
        // pre-load list. removeAllChannels also fires its own events.
        if (cleanUpFirst) {
            removeAllChannels();
        }
        List<TRVChannel> addedChannels = new ArrayList<>();
        try (BufferedReader bf = new BufferedReader(new FileReader(file))) {
            getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading channels data from '" + file.getAbsolutePath() + "'."));
            // skips the header line
            String line = bf.readLine();
            // Tracks the trigger shared by all lines. For example, triggers "A" and "A" select
            // "A", while "A" and "B" clear the selection. A file with only a header also leaves it
            // null.
            String context = null;
            boolean nullContext = false;

            while (bf.ready()) {
                line = bf.readLine();
                if (line == null) {
                    continue;
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                // The -1 limit keeps trailing empty fields, so an empty trigger is still the sixth
                // value. A line with fewer than six fields throws, which ends the loop through the
                // catch below; channels added before that line stay in the list.
                String[] l = line.split(";", -1);
                // Column indexes follow the header written by saveConfiguration: 0 context, 1
                // device server, 2 device, 3 property, 4 server, 5 trigger.
                Configuration configuration = new Configuration(l[0], l[4], l[5], l[1], l[3], l[2]);
                if (context == null) {
                    context = configuration.getTrigger();
                } else if (!context.equals(configuration.getTrigger())) {
                    nullContext = true;
                }
                TRVChannel channel = createChannel(configuration);
                // Equal channels already in the list are skipped, and only new ones are reported
                // as added.
                if (!channels.contains(channel)) {
                    channels.add(channel);
                    addedChannels.add(channel);
                }
            }
            if (nullContext) {
                getSelector().setSelectedEventContext(null);
            } else {
                getSelector().setSelectedEventContext(context);
            }
        } catch (Exception e) {
            // Any failure shows this dialog, including parse and connection errors, not only an
            // unreadable file.
            JOptionPane.showMessageDialog(null, "Cannot open file '" + file.getAbsolutePath()
                    + "'.", "File Error", JOptionPane.ERROR_MESSAGE);
            reportException(e);
        } finally {
            // The state returns to NORMAL even after a failure, with the same "loaded" message.
            getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Configuration data loaded from file '" + file.getAbsolutePath() + "'."));
        }
        // Events still fire after a failure, covering the channels added before it.
        firePropertyChange("channels", oldValue, getChannels());
        fireChannelAdded(addedChannels.toArray(new TRVChannel[addedChannels.size()]), channels.size());
        if (getSelector().getSelectedEvent() >= 0) {
            // Reloads every active channel, not just the ones added, on the calling thread.
            reloadChannels(getChannels(), getSelector().getSelectedEvent(), getSelector().getSelectedEventIndex(), getSelectedDateSpan());
        }
    }

    /**
     * Saves the channel configurations as semicolon separated lines after a
     * header line.
     *
     * @param file the output file
     */
    void saveConfiguration(File file) {
        // Writes the columns in the order loadConfiguration expects, so a saved file reloads into
        // the same configurations. A null field is written as the text "null". Errors are reported
        // without a dialog.
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            TRVChannel[] channels = getChannels();
            //write the header
            pw.println("Context;DeviceServer;Device;Property;Server;Trigger");
            for (TRVChannel c : channels) {
                StringBuilder sb=new StringBuilder();
                Configuration cp=c.getConfiguration();
                sb.append(cp.getContext()).append(';');
                sb.append(cp.getDeviceServer()).append(';');
                sb.append(cp.getDevice()).append(';');
                sb.append(cp.getProperty()).append(';');
                sb.append(cp.getServer()).append(';');
                sb.append(cp.getTrigger());
                pw.println(sb.toString());
                // Flushing after each line keeps the lines written before any later failure.
                pw.flush();
            }

        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * NaN marks a boundary that has not been set.
     */
    private double boundaryMin = Double.NaN;
    private double boundaryMax = Double.NaN;

    public void setBoundary(double min, double max) {
        double oldMin = boundaryMin;
        double oldMax = boundaryMax;

        // Both values are assigned before either event fires, so listeners see a consistent pair.
        boundaryMax = max;
        boundaryMin = min;

        firePropertyChange("boundaryMin", oldMin, boundaryMin);
        firePropertyChange("boundaryMax", oldMax, boundaryMax);
    }

    public double getBoundaryMin() {
        return boundaryMin;
    }

    public double getBoundaryMax() {
        return boundaryMax;
    }

    /**
     * Gets the log file name.
     *
     * @return "TransientRecorderViewer.log"
     */
    protected String getLogFileName() {
        return "TransientRecorderViewer.log";
    }

    public String getDefaultLogbookContext() {
        // Uses the selector's selected context as the logbook context.
        return getSelector().getSelectedContext();
    }

    /**
     * Keys read from the merged argument and system property map in applyParameters.
     */
    static final String PRP_MACHINE = "trv.machine";
    static final String PRP_CONFIGURATION = "trv.configuration";
    static final String PRP_COMPONENT = "trv.component";

    public void applyParameters(String[] args) {
        // extracts all the parameters from this application
        Map<String, String> properties = de.pellerio.tine.apps.common.Utilities.argsToParameters(args, System.getProperties(), PRP_MACHINE);

        HashMap<String, String> params = new HashMap<>();

        // tries to set the machine
        params.put(PRP_MACHINE, properties.get(PRP_MACHINE));
        // The machine is applied before the configuration selector is searched, so the
        // configuration lookup comes after the machine selection.
        getSelector().searchAndSelectStuff(params);

        HashMap<String, String> configParams = new HashMap<>();

        // tries to set the configuration
        configParams.put(PRP_CONFIGURATION, properties.get(PRP_CONFIGURATION));
        configParams.put(PRP_COMPONENT, properties.get(PRP_COMPONENT));
        getConfigSelector().searchAndSelectStuff(configParams);
    }

}
