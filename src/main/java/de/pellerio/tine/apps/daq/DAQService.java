/*
 * Manages the archived DAQ channels the application shows. It resolves requested names to channel
 * descriptors, fetches their data through a DAQAccess backend, and keeps one DAQChannel per
 * descriptor and sub-channel in an insertion-ordered map. Loading, adding and reloading run as
 * tasks on the inherited executor, report progress through the state machine and show failures in
 * dialogs over the application component. The descriptor list is cached with the span, linac and
 * experiment it was fetched for. applyParameters reads start-up arguments, may start a
 * ParametersInterceptor and selects the backend mode, then sets experiment, linac, span and
 * channels in that order, so the channels are resolved against the new selection.
 */
package de.pellerio.tine.apps.daq;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.daq.data.ChannelDescriptor;
import de.pellerio.tine.apps.daq.data.DAQAccess;
import de.pellerio.tine.apps.daq.data.DAQException;
import de.pellerio.tine.apps.daq.data.DataContainerConcentrator;
import de.pellerio.tine.apps.daq.data.ErrorChannelDescriptor;
import de.pellerio.tine.apps.daq.data.NotEnoughMemoryException;
import de.pellerio.tine.apps.daq.data.impl.DAQAccessDOOCS;
import de.pellerio.tine.apps.daq.data.impl.DAQAccessSimulator;
import de.pellerio.tine.apps.daq.data.impl.DOOCSChannelDescriptor;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.Component;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class DAQService extends DefaultApplicationService<DAQChannel> {
    
    /**
     * Read only when the access object is next created, choosing the simulator over the DOOCS
     * backend. It is static, so all instances share it; applyParameters sets it.
     */
    private static boolean SIMULATE = false;
    /**
     * Passed to the simulator's constructor; nothing in this class changes it.
     */
    private static boolean SIMULATE_WAIT = false;
    /**
     * Starts empty, and setSelectedChannels replaces null with an empty array, so this field is
     * never null.
     */
    private DAQChannel[] selectedChannels = new DAQChannel[0];
    /**
     * Declared as HashMap but built as LinkedHashMap, so getChannels returns channels in the order
     * they were first added. Keys are the descriptor's DAQ name plus the sub-channel name in
     * brackets, e.g. "A/B [X]".
     */
    private HashMap<String, DAQChannel> channels = new LinkedHashMap<String, DAQChannel>();
    /**
     * Created lazily by getDAQAccess; applyParameters resets it to null.
     */
    private DAQAccess<?> daqAccess;
    private String selectedExperiment = "linac";
    private String selectedLinac = "FLASH";
    private String[] availableExperiments;
    /**
     * Cached descriptor list. The next three fields record the span, linac and experiment it was
     * fetched for, and getDescriptors compares them before reusing it.
     */
    private ChannelDescriptor[] descriptors;
    private DateSpan descriptorsSpan;
    private String descriptorsLinac;
    private String descriptorsExperiment;
    /**
     * Set last by shutDown and only read through isShutDown.
     */
    private boolean shutDown = false;
    private Component application;
    /**
     * Exists only when applyParameters was given a listening port; it is stopped in shutDown.
     */
    private ParametersInterceptor interceptor;
    
    public DAQService(Component application) {
        this.application = application;
        Calendar c = Calendar.getInstance();
        // Moving 24 * 3600 * 1000 ms back and zeroing the time fields gives 12:00:00.000 on the
        // day one day before now. The span starts there and is built with 30 * 1000 as its length
        // argument.
        c.setTime(new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The overridden setSelectedDateSpan calls reloadChannels, which returns at once here
        // because the channel map is still empty.
        setSelectedDateSpan(new DateSpan(c.getTime(), 30 * 1000));
        // The access object is created on this first call; applyParameters drops it, so that the
        // next call creates the one of the mode the parameters ask for.
        setAvailableExperiments(getDAQAccess().getExperiments());
    }
    
    /**
     * Fetches the full descriptor list for the current selection in the background and caches it
     * with its selection keys. A later getDescriptors call with the same span, linac and
     * experiment then needs no fetch.
     */
    public void loadChannelNames() {
        // The selection is read on the calling thread before the task is queued, so changing it
        // afterwards does not affect this load.
        final DateSpan span = getSelectedDateSpan();
        final String experiment = getSelectedExperiment();
        final String linac = getSelectedLinac();
        getExecutorService().execute(new Runnable(){
            
            @Override
            public void run() {
                getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading channel descriptors.");
                try {
                    setChannelDescriptors(getDAQAccess().getChannelDescriptors(span.getStartingDate().getTime(), span.getFinishingDate().getTime(), linac, experiment));
                    // The cache keys are written only after a successful fetch; if the fetch
                    // throws, the previous list and keys stay.
                    descriptorsSpan = span;
                    descriptorsLinac = linac;
                    descriptorsExperiment = experiment;
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channel descriptors loaded.");
                }
                catch(DAQException e) {
                    // A DAQException is shown in the state line and in a dialog, while any other
                    // exception goes to reportException with no dialog.
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channel descriptors loading failed (" + e.getMessage() + " " + e.getDescription() + ").", true);
                    JOptionPane.showMessageDialog(application, e.getMessage() + "\n" + e.getDescription(), "Channels Not Found", JOptionPane.ERROR_MESSAGE);
                }
                catch(Exception e) {
                    reportException(e);
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channel descriptors loading failed (" + e.getMessage() + ").", true);
                }
            }
        });
    }
    
    public void addChannels(AcopGraphParameters parameters) {
        // Uses the ArchiveSource parameter if set. Otherwise it joins context, group, device and
        // property with slashes, e.g. "C/G/D/P". If neither is available, nothing is added.
        String name = (String)parameters.getParameter("ArchiveSource");
        if(name == null) {
            ConnectionParameters p = parameters.getConnectionParameters();
            if(p != null)
                name = p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName() + "/" + p.getDeviceProperty();
        }
        if(name != null)
            addChannels(new String[] { name }, true, null);
    }
    
    /**
     * Resolves names to descriptors and loads each valid one in the background. preferredLinac is
     * used only if it is exactly equal to one of the backend's linacs; otherwise the selected
     * linac applies. With transformNames, each name first goes through toDAQName.
     */
    public void addChannels(final String[] channelNames, final boolean transformNames, final String preferredLinac) {
        // Null or empty input returns without queuing a task.
        if(channelNames == null || channelNames.length == 0) {
            return;
        }
        
        final String experiment = getSelectedExperiment();
        final String[] linacs = getAvailableLinacs();
        boolean found = false;
        if(preferredLinac != null)
            for(String s : linacs)
                if(s.equals(preferredLinac))
                    found = true;
        // Example: a preferredLinac not in the backend list, or null, falls back to
        // getSelectedLinac().
        final String linac = (preferredLinac == null || !found) ? getSelectedLinac() : preferredLinac;
        final DateSpan span = getSelectedDateSpan();
        
        getExecutorService().execute(new Runnable(){
            
            @Override
            public void run() {
                getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading channels");
                String [] names = new String[channelNames.length]; 
                // Name translation runs inside the task because each toDAQName call performs a
                // TLink call.
                for(int k = 0; k < names.length; k ++)
                	names[k] = transformNames ? toDAQName(channelNames[k]) : channelNames[k];

                ChannelDescriptor[] descriptors = getDescriptors(names, span, linac, experiment);
                // the failure has already been reported by getDescriptors
                if(descriptors == null)
                    return;
                try {
                	
                	// Descriptors are loaded one at a time. A memory or DAQ failure ends the loop,
                	// but channels already added and announced stay.
                	for(ChannelDescriptor d : descriptors)
	                	if(d != null) {
		                	// Invalid descriptors are only printed to standard output and skipped,
		                	// with no dialog.
		                	if(d.isValid() == false) {
		                		System.out.println("There is no corresponding DOOCS channel for " + d.getDAQName());
		                		continue;
		                	}
		                	getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading " + d.getDAQName(), false);
		                	DAQChannel[] channels = handleChannel(span, linac, experiment, d);
		                    // Only channels newly created by handleChannel are announced, because
		                    // existing keys are refilled in place. The count passed is taken after
		                    // the insertion.
		                    fireChannelAdded(channels, getChannels().length);
		                }
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channels loaded.", false);
                }
                catch(NotEnoughMemoryException e) {
                    JOptionPane.showMessageDialog(application, "There is not enough memory to complete the request.\nRemove some channels, choose a shorter time span or restart application with larger heap size.", "Not Enough Memory", JOptionPane.WARNING_MESSAGE);
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channels loading failed (insufficient memory).", true);
                    // After a memory failure, this requests a collection so the memory held by the
                    // partial load can be reclaimed before the user retries.
                    System.gc();
                }
                catch(DAQException e) {
                    JOptionPane.showMessageDialog(application, e.getMessage() + "\n" + e.getDescription(), "Channel Data Loading Failed", JOptionPane.ERROR_MESSAGE);
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channels data loading failed (" + e.getMessage() + " " + e.getDescription() + ").", true);
                }
            }
        });
    }
    
    /**
     * Query the channel name to get the DAQ channel name
     * @param channel the original channel name
     * @return the DAQ channel name if exists or the original name
     */
    private static String toDAQName(final String channel) {
    	// The link writes the result into this 128-character buffer. trim then removes the unused
    	// '\0' slots, since it strips every character up to U+0020.
    	char[] daqchr = new char[128];
        TLink d2dlnk = new TLink("/FLASH/DAQCrossReferencer", "DAQChannel",  new TDataType(daqchr), new TDataType(channel), (short)1);
        if(d2dlnk.executeAndClose() == 0)
            return (new String(daqchr)).trim();
    	return channel;
    }
    
    /**
     * Matches between provided array of strings and available channel descriptors.
     * Try to search descriptors by names provided in channelNames array.
     * 
     * @param channelNames Index-sensitive array with strings with names of interested channels.
     * @param span Interesting date span.
     * @param linac
     * @param experiment
     * @return Array with found descriptors. Indexing of the resulting array correspond to the one in the channelNames array.
     * If some descriptor was not found, than corresponding descriptor is an instance of ErrorChannelDescriptor class.    
     */
    private ChannelDescriptor[] getDescriptors(String[] channelNames, DateSpan span, String linac, String experiment) {
        try {
            // The descriptor list is fetched while it is null or was loaded for another span,
            // linac or experiment. Otherwise the cached list is reused.
            if(descriptors == null || !same(span, descriptorsSpan) || !same(linac, descriptorsLinac) || !same(experiment, descriptorsExperiment)) {
                setChannelDescriptors(getDAQAccess().getChannelDescriptors(span.getStartingDate().getTime(), span.getFinishingDate().getTime(), linac, experiment));
                descriptorsSpan = span;
                descriptorsLinac = linac;
                descriptorsExperiment = experiment;
            }
        }
        catch(DAQException e) {
            JOptionPane.showMessageDialog(application, e.getMessage() + "\n" + e.getDescription(), "Channels Not Found", JOptionPane.ERROR_MESSAGE);
            getStateMachine().setState(State.ApplicationState.NORMAL, "Channels loading failed (" + e.getMessage() + " " + e.getDescription() + ").", true);
            return null;
        }
        // Linear search: n names against m descriptors costs at most n*m comparisons. The first
        // descriptor whose DAQ name is exactly equal wins.
        ChannelDescriptor[] retVal = new ChannelDescriptor[channelNames.length];
        for(int i = 0; i < channelNames.length; i++) {
            for(ChannelDescriptor cd : descriptors) {
                if(channelNames[i].equals(cd.getDAQName())) {
                    retVal[i] = cd;
                    break;
                }
            }
            if(retVal[i] == null)
                retVal[i] = new ErrorChannelDescriptor(channelNames[i]);
        }
        // The matched array, including ErrorChannelDescriptor placeholders, goes through the
        // backend's toDescriptors, and callers iterate its result.
        return getDAQAccess().toDescriptors(retVal);
    }
    
    /**
     * Refetches data for every existing channel while keeping the channel objects and their keys.
     * Nothing is queued when no channels exist, as during construction.
     */
    private void reloadChannels() {
        final DAQChannel[] rChannels = getChannels();
        if(rChannels.length == 0) {
            return;
        }
        
        // The selection is captured on the calling thread, before the task runs.
        final DateSpan span = getSelectedDateSpan();
        final String experiment = selectedExperiment;
        final String linac = selectedLinac;
        
        getExecutorService().execute(new Runnable(){
            
            @Override
            public void run() {
                
                getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Reloading channels", false);
                
                // Every channel is first marked Loading and its data dropped. This frees memory
                // before new data arrives and lets channels that are not refilled be found
                // afterwards.
                for(DAQChannel c : channels.values()) {
                    c.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading", c));
                    c.setDataContainers(null);
                }
                
                System.gc();

                // Descriptors are built from the channel snapshot taken before queuing, not from
                // the cached descriptor list.
                ChannelDescriptor[] descriptors = getDAQAccess().toDescriptors(rChannels);
                // Stays null when every load succeeds; otherwise it carries the failure text into
                // the Error status set below.
                String message = null;
                try {
                    for(ChannelDescriptor d : descriptors) {
                        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Reloading " + d.getDAQName(), false);
                        DAQChannel[] channels = handleChannel(span, linac, experiment, d);
                        fireChannelAdded(channels, getChannels().length);
                    }
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channels reloaded.", false);
                }
                catch(NotEnoughMemoryException e) {
                    message = e.getMessage();
                    JOptionPane.showMessageDialog(application, "There is not enough memory to complete the request.\nRemove some channels, choose a shorter time span or restart application with larger heap size.", "Not Enough Memory", JOptionPane.WARNING_MESSAGE);
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channels loading failed (insufficient memory).", true);
                    System.gc();
                }
                catch(DAQException e) {
                    message = e.getMessage() + " " + e.getDescription();
                    JOptionPane.showMessageDialog(application, e.getMessage() + "\n" + e.getDescription(), "Channel Data Loading Failed", JOptionPane.ERROR_MESSAGE);
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Channels reloading failed (" + e.getMessage() + " " + e.getDescription() + ").", true);
                }
                
                // handleChannel sets each refilled channel to Normal, so only channels not reached
                // are still Loading. For example, if the second of three descriptors fails, the
                // channels of the second and third end in Error with that message.
                for(DAQChannel c : channels.values())
                    if(c.getStatus().getStatus() == ChannelStatus.Status.Loading)
                        c.setStatus(new ChannelStatus(ChannelStatus.Status.Error, message, c));
            }
        });
    }
    
    /**
     * Fetches one descriptor's data and splits it by sub-channel. Each sub-channel's channel is
     * refilled and set to Normal. Only newly created channels are returned, so reloading known
     * channels returns an empty array.
     */
    private DAQChannel[] handleChannel(DateSpan span, String linac, String experiment, ChannelDescriptor descriptor) throws NotEnoughMemoryException, DAQException {
        Map<ChannelDescriptor, DataContainerConcentrator> data = getDAQAccess().getData(span.getStartingDate().getTime(), span.getFinishingDate().getTime(), linac, experiment, getDAQAccess().toDescriptors(new ChannelDescriptor[] { descriptor }));
        ArrayList<DAQChannel> list = new ArrayList<DAQChannel>();
        // The result map is looked up with the descriptor given here, so the backend must return
        // an entry equal to it. Without one, concentrator is null and the next line throws
        // NullPointerException.
        DataContainerConcentrator concentrator = data.get(descriptor);
        String[] subNames = concentrator.getSubChannelNames();
        for(int i = 0; i < subNames.length; i++) {
            // Example: descriptor name "A/B" and sub-channel "X" give the key "A/B [X]". An
            // existing key reuses its channel.
            String key = descriptor.getDAQName() + " [" + subNames[i] + "]";
            DAQChannel channel = channels.get(key);
            if(channel == null) {
                channel = new DAQChannel(this, descriptor, subNames[i], experiment);
                channels.put(key, channel);
                list.add(channel);
            }
            channel.setDataContainers(concentrator.getData(subNames[i]));
            channel.setStatus(new ChannelStatus(ChannelStatus.Status.Normal, "Data loaded", channel));
        }
        return list.toArray(new DAQChannel[list.size()]);
    }
    
    @Deprecated
    private DAQChannel[] handleChannels(DateSpan span, String linac, String experiment, ChannelDescriptor[] descriptors) throws NotEnoughMemoryException, DAQException {
        Map<ChannelDescriptor, DataContainerConcentrator> data = getDAQAccess().getData(span.getStartingDate().getTime(), span.getFinishingDate().getTime(), linac, experiment, descriptors);
        descriptors = data.keySet().toArray(new DOOCSChannelDescriptor[data.size()]);
        ArrayList<DAQChannel> list = new ArrayList<DAQChannel>();
        for(ChannelDescriptor descriptor : descriptors) {
            DataContainerConcentrator concentrator = data.get(descriptor);
            String[] subNames = concentrator.getSubChannelNames();
            for(int i = 0; i < subNames.length; i++) {
                String key = descriptor.getDAQName() + " [" + subNames[i] + "]";
                DAQChannel channel = channels.get(key);
                if(channel == null) {
                    channel = new DAQChannel(this, descriptor, subNames[i], experiment);
                    channels.put(key, channel);
                    list.add(channel);
                }
                channel.setDataContainers(concentrator.getData(subNames[i]));
            }
        }
        return list.toArray(new DAQChannel[list.size()]);
    }
    
    @Override
    public void setSelectedDateSpan(DateSpan span) {
        super.setSelectedDateSpan(span);
        reloadChannels();
    }
    
    protected boolean isDateSpanOK(DateSpan span) {
        // True when the spans differ. Traced: both null gives false from the second clause; equal
        // non-null spans give false from the first; exactly one null gives true.
        return (selectedDateSpan == null || span == null || !selectedDateSpan.equals(span)) && (selectedDateSpan != null || span != null);
    }
    
    public void setSelectedExperiment(String selectedExperiment) {
        // An equal value returns with no event. A null current value always leads to assignment
        // and an event, even if the new value is null too. Channels are not reloaded; the new
        // experiment applies to later loads.
        if(this.selectedExperiment != null && this.selectedExperiment.equals(selectedExperiment))
            return;
        String oldValue = this.selectedExperiment;
        this.selectedExperiment = selectedExperiment;
        firePropertyChange("selectedExperiment", oldValue, this.selectedExperiment);
    }
    
    public String getSelectedExperiment() {
        return selectedExperiment;
    }
    
    public void setSelectedLinac(String selectedLinac) {
        // Same rule as setSelectedExperiment: only a changed value fires an event, and loaded
        // channels keep their data.
        if(this.selectedLinac != null && this.selectedLinac.equals(selectedLinac))
            return;
        String oldValue = this.selectedLinac;
        this.selectedLinac = selectedLinac;
        firePropertyChange("selectedLinac", oldValue, this.selectedLinac);
    }
    
    public String getSelectedLinac() {
        return selectedLinac;
    }
    
    public String[] getAvailableLinacs() {
        // Asked from the backend on every call; the result is not cached here.
        return getDAQAccess().getLinacs();
    }
    
    private static boolean same(Object a, Object b) {
        // Null-aware equality for the cache check, so two nulls count as the same key.
        return a == null ? b == null : a.equals(b);
    }
    
    @SuppressWarnings("unchecked")
    private DAQAccess<ChannelDescriptor> getDAQAccess() {
        if(daqAccess == null)
            if(SIMULATE)
                daqAccess = new DAQAccessSimulator(SIMULATE_WAIT);
            else
                daqAccess = new DAQAccessDOOCS();
        return (DAQAccess<ChannelDescriptor>)daqAccess;
    }
    
    @SuppressWarnings("unchecked")
    public void removeChannels(DAQChannel... channels) {
        // A copy of the entries is iterated, so removing from the map inside the loop is allowed.
        // Only channels found are destroyed, but every channel passed is announced as removed.
        Map.Entry<String, DAQChannel>[] chans = this.channels.entrySet().toArray(new Map.Entry[this.channels.size()]);
        for(DAQChannel c : channels) {
            for(Map.Entry<String, DAQChannel> me : chans)
                if(me.getValue().equals(c)) {
                    this.channels.remove(me.getKey());
                    c.destroy();
                }
        }
        fireChannelRemoved(channels, getChannels().length);
    }
    
    public DAQChannel[] getSelectedSlowChannels() {
        // This null branch cannot be reached from this class, because the field is never set to
        // null.
        if(selectedChannels == null)
            return null;
        ArrayList<DAQChannel> s = new ArrayList<DAQChannel>(selectedChannels.length);
        for(DAQChannel c : selectedChannels)
            if(c.isSlowChannel())
                s.add(c);
        return s.toArray(new DAQChannel[s.size()]);
    }
    
    public DAQChannel[] getSelectedNonSlowChannels() {
        if(selectedChannels == null)
            return null;
        ArrayList<DAQChannel> s = new ArrayList<DAQChannel>(selectedChannels.length);
        for(DAQChannel c : selectedChannels)
            if(!c.isSlowChannel())
                s.add(c);
        return s.toArray(new DAQChannel[s.size()]);
    }
    
    public DAQChannel[] getSelectedChannels() {
        return selectedChannels;
    }
    
    public void setSelectedChannels(DAQChannel[] selectedChannels) {
        // Null becomes an empty array, so isChannelSelected and the filters can iterate without
        // checks.
        if(selectedChannels == null)
            selectedChannels = new DAQChannel[0];
        DAQChannel[] oldValue = this.selectedChannels;
        this.selectedChannels = selectedChannels;
        firePropertyChange("selectedChannels", oldValue, this.selectedChannels);
    }
    
    public boolean isChannelSelected(DAQChannel channel) {
        // Compares by identity, not equals.
        for(DAQChannel s : selectedChannels)
            if(channel == s)
                return true;
        return false;
    }
    
    public ChannelDescriptor[] getChannelDescriptors() {
        return descriptors;
    }
    
    /**
     * Cache keys are not touched here; the fetching callers set them after this call.
     */
    public void setChannelDescriptors(ChannelDescriptor[] descriptors) {
        ChannelDescriptor[] oldValue = this.descriptors;
        this.descriptors = descriptors;
        firePropertyChange("channelDescriptors", oldValue, descriptors);
    }
    
    public void setAvailableExperiments(String[] availableExperiments) {
        String[] oldValue = this.availableExperiments;
        this.availableExperiments = availableExperiments;
        firePropertyChange("availableExperiments", oldValue, availableExperiments);
    }
    
    public String[] getAvailableExperiments() {
        return availableExperiments;
    }
    
    public DAQChannel[] getChannels() {
        // A fresh array in insertion order on each call, so callers may change it without
        // affecting the map.
        return channels.values().toArray(new DAQChannel[channels.size()]);
    }
    
    public DAQChannel[] getSlowChannels() {
        ArrayList<DAQChannel> s = new ArrayList<DAQChannel>(channels.size());
        for(DAQChannel c : getChannels())
            if(c.isSlowChannel())
                s.add(c);
        return s.toArray(new DAQChannel[s.size()]);
    }
    
    public DAQChannel[] getNonSlowChannels() {
        ArrayList<DAQChannel> s = new ArrayList<DAQChannel>(channels.size());
        for(DAQChannel c : getChannels())
            if(!c.isSlowChannel())
                s.add(c);
        return s.toArray(new DAQChannel[s.size()]);
    }
    
    public String getDefaultLogbookContext() {
        // A fixed value, independent of the selected linac.
        return "FLASH";
    }
    
    void shutDown() {
        // abortAll runs before channels are removed and destroyed. Then the interceptor is stopped
        // and the flag is set last.
        abortAll();
        removeChannels(getChannels());
        if(interceptor != null)
            interceptor.shutDown();
        shutDown = true;
    }
    
    public boolean isShutDown() {
        return shutDown;
    }
    
    /**
     * Parameter keys read by applyParameters; linac falls back to context, then to accelerator.
     */
    private static final String CHANNEL_NAMES = "channels";
    private static final String START_TIME = "startTime";
    private static final String STOP_TIME = "stopTime";
    private static final String EXPERIMENT = "experiment";
    private static final String LINAC = "linac";
    private static final String CONTEXT = "context";
    private static final String ACCELERATOR = "accelerator";
    private static final String SIMULATION = "simulate";
    private static final String TIME = "time";
    private static final String LISTENING_PORT = "listeningPort";
    
    public void applyParameters(String[] args) {
        // Arguments are read together with the System properties.
        Map<String, String> parameters = Utilities.argsToParameters(args, System.getProperties());
        String port = parameters.get(LISTENING_PORT);
        if(port != null)
            try {
                // A non-numeric port or a failed interceptor start is reported, and start-up
                // continues without it.
                interceptor = new ParametersInterceptor(Integer.parseInt(port), this);
            }
            catch(Exception e) {
                reportException(e);
            }
        String simulation = parameters.get(SIMULATION);
        // A missing value or anything other than "true" (case ignored) gives false. Clearing
        // daqAccess next makes the following access use this mode.
        SIMULATE = Boolean.parseBoolean(simulation);
        daqAccess = null;
        String experiment = parameters.get(EXPERIMENT);
        if(experiment != null)
            setSelectedExperiment(experiment);
        String linac = parameters.get(LINAC);
        if(linac == null)
            linac = parameters.get(CONTEXT);
        if(linac == null)
            linac = parameters.get(ACCELERATOR);
        if(linac != null)
            setSelectedLinac(linac);
        String time = parameters.get(TIME);
        // A time value centres a span 15 s either side, e.g. 1000000 gives 985000 to 1015000. "0"
        // counts as absent, and non-numeric text throws NumberFormatException out of this method.
        if(time != null && !time.equals("0")) {
            long timestamp = Long.parseLong(time);
            setSelectedDateSpan(new DateSpan(new Date(timestamp - 15 * 1000), new Date(timestamp + 15 * 1000)));
        }
        else {
            String startDate = parameters.get(START_TIME);
            String endDate = parameters.get(STOP_TIME);
            // Both bounds must be present. They are tried as epoch milliseconds first, then as
            // ddMMyyyy-HHmmss.SSS text.
            if(startDate != null && endDate != null)
                try {
                    long start = Long.parseLong(startDate);
                    long end = Long.parseLong(endDate);
                    setSelectedDateSpan(new DateSpan(new Date(start), new Date(end)));
                }
                catch(NumberFormatException e) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy-HHmmss.SSS");
                        Date start = format.parse(startDate);
                        Date end = format.parse(endDate);
                        setSelectedDateSpan(new DateSpan(start, end));
                    }
                    catch(ParseException ex) {
                        // If either text fails to parse, the span stays as it was.
                        reportException(ex);
                    }
                }
        }
        String channels = parameters.get(CHANNEL_NAMES);
        if(channels != null && channels.trim().length() > 0) {
            // Names are split on commas without trimming. They are then translated and tied to the
            // linac found above, which addChannels uses only if the backend lists it.
            String [] names = channels.split(",");
            if(names != null)
                addChannels(names, true, linac);
        }
    }
}
