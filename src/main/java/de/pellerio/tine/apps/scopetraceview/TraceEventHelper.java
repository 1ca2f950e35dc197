/*
 * Keeps the user's choices for browsing an event archive (context, server, property, trigger,
 * device, archive property and event) and announces every real change as a named property-change
 * event. Slow work runs as Runnable inner classes on the engine's executor service, and their
 * results come back through the same setters, so listeners see them as ordinary property changes.
 * The usual chain is: loadTriggers fills the trigger list, setSelectedTrigger starts
 * loadProperties and loadEvents, setSelectedEventIndex fetches that event's comment, and
 * loadEventData pushes archived values into a TraceChannel. Static helpers query the EVENTSTORE
 * server with a TLink and parse its text output. One lazily created EventArchiveConnector is
 * shared by all loaders.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.evtarchview.Comment;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JOptionPane;

public class TraceEventHelper extends PropertyChangeSupportAdapter {

	/**
	 * Starts as an empty map rather than null, so setTriggerDescriptions can call equals on it and
	 * getTriggerDescriptrion can look keys up before any search has run.
	 */
	private Map<String, String> triggerDescriptions = new HashMap<>();
	
		
	/**
	 * Sends the context, the server and the property name plus ".*" to TRIGGER.LIST and returns
	 * the names it gets back. Returns null when the call fails and an empty array when it succeeds
	 * without names, so callers can tell the two cases apart.
	 */
	public static String[] getEventTriggers(String uContext, String server, String property) {
		// The output buffer has a fixed 100 slots, so at most 100 trigger names can come back.
		NAME64[] out = new NAME64[100];
		TDataType dataOut = new TDataType((TCompoundDataObject[])out);
		NAME64[] in = new NAME64[3];
		in[0] = new NAME64(uContext);
		in[1] = new NAME64(server);
		// The third input is the property followed by ".*"; for example, "SIGNAL" is sent as
		// "SIGNAL.*".
		in[2] = new NAME64(property+".*");
		TDataType dataIn = new TDataType((TCompoundDataObject[])in);
		TLink link = new TLink("/" + uContext + "/EVENTSTORE/", "TRIGGER.LIST", dataOut, dataIn, (short) 1);
		// A handle of 0 is the only result treated as success. The link is closed right after this
		// synchronous call, and the filled `out` array is read afterwards.
		int handle = link.execute(1000, true); 
		link.close();

		if (handle == 0) {
			ArrayList<String> list = new ArrayList<>();
			for( int i = 0; i < out.length; i++ ) {
				// Stops at the first null or blank slot, so any names after a gap are dropped.
				if (out[i] != null && out[i].getName() != null && !out[i].getName().trim().isEmpty() ) {
					list.add(out[i].getName());
				} else {
					break;
				}
			}
			return list.toArray(new String[list.size()]);
		}
		return null;
	}
	
	/**
	 * Reads the TRIGGER.TBL table, turns it into text and pairs each "[eventTrigger]" field with
	 * the "[description]" field that follows it. The value is the text after "->" in each field.
	 * Always returns a map and never null; the map is empty when the query or the call fails.
	 */
	public static Map<String, String> getTriggerDescriptions(String uContext) {
		TPropertyQuery[] query = TQuery.getPropertyInformation(uContext, "EVENTSTORE", "#0", "TRIGGER.TBL");
		if (query != null && query.length != 0) {
			// Registers the table's struct layout so that TStructRegistry can report its size on
			// the next line.
			TQuery.AcquireAndRegisterStructInfo(uContext, "EVENTSTORE", query[0].prpTag);
			int ssiz = TStructRegistry.getSizeInBytes(query[0].prpTag);
			TDataType dataOut = null;
			// A size of -1 means the tag is not in the registry, so a plain byte buffer of prpSize
			// bytes is used. Otherwise the buffer holds prpSize structs; for example, a 40-byte
			// struct with prpSize 10 gives 400 bytes.
			if (ssiz != -1) {
				ssiz *= query[0].prpSize;
				byte[] sdata = new byte[ssiz];
				dataOut = new TDataType(sdata, query[0].prpTag);
			} else {
				ssiz = query[0].prpSize;
				byte[] sdata = new byte[ssiz];
				dataOut = new TDataType(sdata);
			}			
			TDataType dataIn = new TDataType();
			TLink link = new TLink("/" + uContext + "/EVENTSTORE/#0", "TRIGGER.TBL", dataOut, dataIn, (short) 1);
			int handle = link.execute(1000, true); 
			link.close();
			if( handle == 0 ) {
				Map<String, String> map = new HashMap<>();
				// Each piece is expected to look like "...[eventTrigger]->NAME" or
				// "...[description]->TEXT". The pieces come from splitting the table's text form
				// on its array delimiter.
				String[] descriptions = dataOut.toString().split(dataOut.getArrayDelimiter());
				String key = null;
				int j = 0;
				for( int i = 0; i < descriptions.length; i++ ) {
					if (descriptions[i].contains("[eventTrigger]")) {
						int idx = descriptions[i].indexOf("->");
						// When nothing follows "->", the key becomes "#j". Here j counts every
						// trigger field that has an arrow, so an empty third trigger becomes "#2".
						if (idx >= 0) {
							if (idx+2 < descriptions[i].length()) {
								key = descriptions[i].substring(idx+2).trim();
							} else {
								key = "#"+j;
							}
							j++;
						}
					} else if (descriptions[i].contains("[description]") && key != null) {
						int idx = descriptions[i].indexOf("->");
						if (idx >= 0) {
							// An empty description falls back to the key, so the map never holds
							// blank text for a trigger that has an arrow.
							String desc = key;
							if (idx+2 < descriptions[i].length()) {
								desc = descriptions[i].substring(idx+2).trim();
							}
							// If a trigger name appears twice, the later description replaces the
							// earlier one.
							map.put(key, desc);
							key = null;
						}						
					}
				}
				return map;
			} else {
				return new HashMap<>();
			}
		}
		return new HashMap<>();
	}
	
	/**
	 * Clears the trigger list and selection first, so listeners show an empty state while the
	 * search runs. Clearing a non-null selection also starts loadProperties and loadEvents, and
	 * both of them clear their own results. Any failure goes to the engine's exception reporter.
	 */
	private class TriggerSearch implements Runnable {
		private final String uContext;
		private final String server;
		private final String property;
		TriggerSearch( String uContext, String server, String property ) {
			this.uContext = uContext;
			this.server = server;
			this.property = property;
		}
				
		@Override
		public void run() {
			setAvailableTriggers(null);			
			setSelectedTrigger(null);
			if (uContext == null || server == null || property == null) {
				return;
			}
			try {
				String[] triggers = getEventTriggers(uContext, server, property); 
				Map<String,String> descriptions = getTriggerDescriptions(uContext);
				// Descriptions are stored before the trigger list, so listeners that react to
				// availableTriggers can already look up descriptions.
				setTriggerDescriptions(descriptions);
				// Stays null if getEventTriggers reported a failed call.
				setAvailableTriggers(triggers);
			} catch (Exception e) {
				service.reportException(e);
			}
		}
	}
	
	/**
	 * The constructor takes context, trigger, server, device and live property in that order,
	 * which is the order loadProperties passes them. This differs from the order of the fields.
	 */
	private class PropertiesSearch implements Runnable {
		private final String context;
		private final String server;
		private final String trigger;
		private final String device;
		private final String liveProperty;
		PropertiesSearch( String context, String trigger, String server, String device, String liveProperty ) {
			this.context = context;
			this.server = server;
			this.trigger = trigger;
			this.device = device;
			this.liveProperty = liveProperty;
		}
		
		@Override
		public void run() {
			setSelectedArchiveProperty(null);
			setAvailableArchiveProperties(null);
			if (context == null || server == null || device == null || trigger == null) {
				return;
			}
			try {
				Map<String, String> data = TraceEventHelper.getStorageData(context, trigger, server);
				// The live server's archive server comes from getStorageData. It is null if
				// TRIGGER.DB held no matching block.
				String archiveServer = data.get("serverArchive");
				setSelectedArchiveServer(archiveServer);
				
				String[] properties = getConnector().getPropertiesList(context, trigger, archiveServer, device);
				setAvailableArchiveProperties(properties);
				// Scans the list in order and stops at the first entry that either ends in
				// ".EVENT" or ".SEQ", or has no dot and equals the live property. For example,
				// with ["SIGNAL", "SIGNAL.EVENT"] and live property "SIGNAL", it picks "SIGNAL".
				for( String s : properties ) {
					if (s.endsWith(".EVENT") || s.endsWith(".SEQ")) {
						setSelectedArchiveProperty(s);
						return;
						
					} else if (s.indexOf('.') < 0) {
						if (s.equals(liveProperty)) {
							setSelectedArchiveProperty(s);
							return;
						}
					}
				}
				// When no entry matches, the first property is chosen. An empty list leaves the
				// selection at null.
				if (properties.length > 0) {
					setSelectedArchiveProperty(properties[0]);
				}
			} catch (Exception e) {
				service.reportException(e);
			}
		}
	}

	/**
	 * Loads the archive comment for one event into selectedEventComment. When the context or
	 * trigger is missing, it clears the comment instead of querying.
	 */
	private class CommentLoader implements Runnable {
		private final String context;
		private final String eventContext;
		private final int event;
		public CommentLoader(String context, String eventContext, int event) {
			this.context = context;
			this.eventContext = eventContext;
			this.event = event;
		}
		@Override
		public void run() {
			if (context == null || eventContext == null ) {
				setSelectedEventComment(null);
				return;
			}
			String comment = getConnector().getArchiveComment(context, eventContext, event);
			setSelectedEventComment(comment);
		}
	}
	
	/**
	 * The constructor parameters eventContext and eventTrigger are stored as the device context
	 * and event context. sendComment passes them in that order.
	 */
	private class SendComment implements Runnable {
		private final String selectedDeviceContext;
		private final String selectedEventContext;
		private final String comment;
		private final int event;
		public SendComment(String eventContext, String eventTrigger, int event, String comment) {
			this.selectedDeviceContext = eventContext;
			this.selectedEventContext = eventTrigger;
			this.comment = comment;
			this.event = event;
		}
		@Override
		public void run() {
			// The state returns to NORMAL after the try block, so the final "Comment sent." status
			// appears whether the send ran, was skipped or failed.
			service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to send comment.");
			try {
				// A comment is sent only when both contexts are set and the event number is not
				// negative.
				if (selectedDeviceContext != null && selectedEventContext != null && event >= 0) {
					connector.sendHeaderComment(selectedDeviceContext, selectedEventContext, event, comment);
				}
			} catch (Exception e) {
				service.reportException(e);
			}
			service.getStateMachine().setState(State.ApplicationState.NORMAL, "Comment sent.");
		}
		
	}
	
	/**
	 * Loads one archived event for one channel. The device name comes from the channel's
	 * connection parameters, not from the selected device.
	 */
	private class DataLoader implements Runnable {
		private final String deviceContext;
		private final String archiveServer;
		private final String device;
		private final String property;
		private final int event;
		private final String trigger;
		private final DateSpan span;
		private final TraceChannel channel;
		private final String comment;
		public DataLoader(TraceChannel channel, String trigger, String uContext, String server, String property, String comment, int event, DateSpan span) {
			this.deviceContext = uContext;
			this.trigger = trigger;
			this.archiveServer = server;
			this.device = channel.getConnectionParameters().getDeviceName();
			this.property = property;
			this.event = event;
			this.span = span;
			this.channel = channel;
			this.comment = comment;
		}		
		
		@Override
		public void run() {
			// This label is used in every status message. It is built before the null checks, so
			// missing parts show up as "null" in the text.
			String name = deviceContext + "/" + archiveServer + "/" + device + "/" + property+
					": " + new Date(Utilities.toUTC(event)).toString();
			try {
				// If any input is missing, the state goes back to NORMAL with no message, and
				// control falls through to the empty-trace update below.
				if( deviceContext == null || archiveServer == null || device == null || trigger == null || property == null || span == null || event < 0 ) {
					service.getStateMachine().setState(State.ApplicationState.NORMAL, "");
				} else {
					service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading event header for " + name + ".");				

					// event and sequence properties hold several traces per event
					int sequences = -1;
					if (property.endsWith(".EVENT") || property.endsWith(".SEQ")) {
						sequences = loadNumberOfTraces(name);
					}
					
					// The header request is limited to the selected date span, converted with
					// Utilities.toTineTime.
					EventHeader header = getConnector().getHeaderInformation(trigger, deviceContext, archiveServer, property, device, event, Utilities.toTineTime(span.getStartingDate()), Utilities.toTineTime(span.getFinishingDate()));
					
					if (header != null ) {
						service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading archived data for " + name + ".");				

						TDataType data = connector.getArchiveData(trigger, deviceContext, archiveServer, property, device, header, Utilities.toTineTime(span.getStartingDate()), Utilities.toTineTime(span.getFinishingDate()));
						if (data != null) {

							// The buffer is sized from getCompletionLength, and the data is then
							// copied into it as doubles.
							double[] values = new double[data.getCompletionLength()];
							data.getData(values);
							
							// Done after the main data read, because the helper changes the
							// header's datatype in place.
							double[][] tp = getTimestampsAndPulses(header);
							
							channel.updateEventValue(event, device+"/"+property, deviceContext, trigger, comment, sequences, data.getDataTimeStamp(), values, tp);
						    channel.setStatus(new ChannelStatus(ChannelStatus.Status.Normal, "Event data loaded.", channel));
							service.getStateMachine().setState(State.ApplicationState.NORMAL, "Archived data for " + name + " loaded.");
							// Returning here skips the empty-trace fallback. All other paths reach
							// it: missing inputs, a null header, null data or an exception.
							return;
						} else {
							channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "No data for the selected event.", channel));	    
							service.getStateMachine().setState(State.ApplicationState.NORMAL, "No data for " + name + ".");
						}
					}else {
						channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Event header could not be loaded.", channel));	    
						service.getStateMachine().setState(State.ApplicationState.NORMAL, "Data loading for " + name + " failed.");
					}			
				}
					
			} catch (Exception e) {				
				service.reportException(e);
				channel.setStatus(new ChannelStatus(ChannelStatus.Status.Error, "Data loading failed. " + e.getMessage(), channel));	    
				service.getStateMachine().setState(State.ApplicationState.NORMAL, "Data loading for " + name + " failed.");
			}
			// nothing loaded: show an empty trace for this event
			try {				
				// The fallback shows an empty trace. It uses the full label as its name, -1
				// sequences, the current time, no values and two null rows. Any exception from
				// this update is swallowed.
				channel.updateEventValue(event, name, deviceContext, trigger, comment, -1, System.currentTimeMillis(), new double[0], new double[2][]);
			} catch (Exception e) {
				
			}
		}
				
		/**
		 * Returns two rows: row 0 holds pulse values and row 1 holds timestamps. A row stays null
		 * when its sibling property is not listed for this event or returns no data.
		 */
		private double[][] getTimestampsAndPulses(EventHeader header) throws Exception {
			String[] properties = getConnector().getPropertiesList(deviceContext, trigger, archiveServer, device, event);
			boolean pulses = false;
			boolean timestamps = false;
			// Sibling names are built from the text before the first dot. For example, "ADC.EVENT"
			// gives "ADC.PULSE.SEQ" and "ADC.TS.SEQ". A name with no dot is used whole.
			String p1 = property.split("[.]")[0] + "." + "PULSE" + ".SEQ";
			String p2 = property.split("[.]")[0] + "." + "TS" + ".SEQ";
			for( String s : properties ) {
				if (s.equals(p1)) {
					pulses = true;
				} else if (s.equals(p2)) {
					timestamps = true;
				}
			}
			double start = Utilities.toTineTime(span.getStartingDate());
			double stop = Utilities.toTineTime(span.getFinishingDate());
			double[][] retVal = new double[2][];
				if (pulses) {
					// The shared header's datatype is overwritten before each sibling read, so the
					// header no longer matches the main property once this method returns.
					header.getDhs().datatype = 3;
					TDataType data = getConnector().getArchiveData(trigger, deviceContext, archiveServer, p1, device, header, start, stop);
					if (data != null) {
						double[] values = new double[data.getCompletionLength()];
						data.getData(values);
						retVal[0] = values;
					}
				}
				if (timestamps) {
					header.getDhs().datatype = 0;
					TDataType data = getConnector().getArchiveData(trigger, deviceContext, archiveServer, p2, device, header, start, stop);
					if (data != null) {
						double[] values = new double[data.getCompletionLength()];
						data.getData(values);
						retVal[1] = values;
					}
				}				
			return retVal;
		}
		/**
		 * Reads how many traces an event holds from the matching count property. For example,
		 * "ADC.EVENT" maps to "ADC.NEVENT" and "ADC.SEQ" maps to "ADC.NSEQ". Returns the first
		 * integer read, or 1 when no header or data is found or the data is empty.
		 */
		private int loadNumberOfTraces(String name) throws Exception {
			String newP = null;
			if (property.endsWith(".EVENT")) {
				newP = property.substring(0, property.indexOf(".EVENT"))+".NEVENT";
			} else if (property.endsWith(".SEQ")) {
				newP = property.substring(0, property.indexOf(".SEQ"))+".NSEQ";
			}
			String nEventDevice = device;
			String[] devices = channel.getDevicesArray();
			// The count is read for the first device of the channel's device array when it has
			// one, and otherwise for this loader's device.
			if (devices != null && devices.length > 0) {
				nEventDevice = devices[0];
			}
			EventHeader header = getConnector().getHeaderInformation(trigger, deviceContext, archiveServer, newP, nEventDevice, event, Utilities.toTineTime(span.getStartingDate()), Utilities.toTineTime(span.getFinishingDate()));
			if (trigger != null && header != null) {
				service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading sequences for " + name + ".");				
				TDataType data = connector.getArchiveData(trigger, deviceContext, archiveServer, newP, nEventDevice, header, Utilities.toTineTime(span.getStartingDate()), Utilities.toTineTime(span.getFinishingDate()));
				if (data != null) {
					int[] values = new int[data.getCompletionLength()];
					data.getData(values);
					if (values.length > 0) {
						return values[0];
					}
				}
			}
			return 1;
		}
	}
	
	/**
	 * Fetches the event list for a context and trigger within the date span, capped at
	 * numberOfEvents. When there are too many events, it shows a warning dialog and clears the
	 * list. No other exception is caught here.
	 */
	private class EventsLoader implements Runnable {
		private String context;
		private String eventContext;
		private DateSpan span;
		private int numberOfEvents;
		public EventsLoader(String context, String eventContext, DateSpan span, int numberOfEvents) {
			this.span = span;
			this.context = context;
			this.eventContext = eventContext;
			this.numberOfEvents = numberOfEvents;
		}
		@Override
		public void run() {
			if( context == null || eventContext == null ) {
				setEvents(null);
				return;
			}

			try {
				int[] events = getConnector().getEventList(context, eventContext, Utilities.toTineTime(span.getStartingDate()), Utilities.toTineTime(span.getFinishingDate()), numberOfEvents);
				setEvents(events);
			} catch (EventArchiveConnector.TooManyEventsException e) {
				JOptionPane.showMessageDialog(service.getApplication(), e.getMessage()+"\nIncrease the number of events or narrow the selected timespan.", "Error Loading Events", JOptionPane.WARNING_MESSAGE);
				setEvents(null);
			}
		}
	}
	
	private String selectedProperty;
	private String selectedServer;
	private String selectedDevice;
	private String selectedArchiveProperty;
	private int[] events;
	/**
	 * Defaults to 0, so the first event is selected as soon as a list arrives.
	 */
	private int selectedEventIndex;
	private String selectedArchiveServer;
	private String selectedEventComment;
	/**
	 * The cap passed to getEventList. Changing it only affects the next loadEvents call.
	 */
	private int numberOfEvents = 5000;
	private String[] availableTriggers;
	private String[] availableArchiveProperties;

	/**
	 * Created on first use by getConnector. Some loaders use the field directly and rely on an
	 * earlier getConnector call having set it.
	 */
	private EventArchiveConnector connector;

	private String selectedContext;

	private String selectedTrigger;

	/**
	 * Supplies the executor, the state machine, the selected date span, the data mode and
	 * exception reporting to every loader.
	 */
	private final ScopeTraceEngine service;
	

	TraceEventHelper(ScopeTraceEngine service) {
		super(false);	
		this.service = service;
		
		// Reloads the event list whenever the engine's date span changes, except while the engine
		// is in EVENT data mode.
		this.service.addPropertyChangeListener("selectedDateSpan", 
			PropertyChangeAdapter.condition(
				t -> this.service.getDataMode() != DataMode.EVENT, 
				PropertyChangeListenerAdapter.p(evt -> loadEvents())));
	}
	
	/**
	 * Creates the connector on the first call and returns the same instance on later calls.
	 */
	private EventArchiveConnector getConnector() {
		if (connector == null) {
			connector = new EventArchiveConnector(service);
		}
		return connector;
	}

	public void setSelectedContext(String selectedContext) {
		// Like every setter here, it returns early when the value is unchanged, so listeners only
		// hear about real changes.
		if (Objects.equals(this.selectedContext, selectedContext)) {
			return;
		}
		String oldValue = this.selectedContext;
		this.selectedContext = selectedContext;
		firePropertyChange("selectedContext", oldValue, this.selectedContext);		
	}

	public void setSelectedTrigger(String selectedTrigger) {
		if (Objects.equals(this.selectedTrigger, selectedTrigger)) {
			return;
		}
		String oldValue = this.selectedTrigger;
		this.selectedTrigger = selectedTrigger;
		firePropertyChange("selectedTrigger", oldValue, this.selectedTrigger);	
		// A new trigger invalidates both the archive properties and the event list, so both are
		// reloaded. Each reload clears its own results when its inputs are incomplete.
		loadProperties();
		loadEvents();
	}	
	public void setSelectedProperty(String selectedProperty) {
		if (Objects.equals(this.selectedProperty, selectedProperty)) {
			return;
		}
		String oldValue = this.selectedProperty;
		this.selectedProperty = selectedProperty;
		firePropertyChange("selectedProperty", oldValue, this.selectedProperty);	
	}

	public void setSelectedServer(String selectedServer) {
		if (Objects.equals(this.selectedServer, selectedServer)) {
			return;
		}
		String oldValue = this.selectedServer;
		this.selectedServer = selectedServer;
		firePropertyChange("selectedServer", oldValue, this.selectedServer);			
	}

	public void setTriggerDescriptions(Map<String, String> triggerDescriptions) {
		// Compares map contents, so a new map with the same entries fires no event.
		if (this.triggerDescriptions.equals(triggerDescriptions)) {
			return;
		}
		Map<String, String> oldValue = this.triggerDescriptions;
		this.triggerDescriptions = triggerDescriptions;
		firePropertyChange("triggerDescriptions", oldValue, this.triggerDescriptions);			
	}

	public void setAvailableTriggers(String[] availableTriggers) {
		// Arrays.equals compares contents and treats two nulls as equal.
		if (Arrays.equals(this.availableTriggers, availableTriggers)) {
			return;
		}
		String[] oldValue = this.availableTriggers;
		this.availableTriggers = availableTriggers;
		firePropertyChange("availableTriggers", oldValue, this.availableTriggers);			
	}
	
	public void setAvailableArchiveProperties(String[] availableArchiveProperties) {
		if (Arrays.equals(this.availableArchiveProperties, availableArchiveProperties)) {
			return;
		}
		String[] oldValue = this.availableArchiveProperties;
		this.availableArchiveProperties = availableArchiveProperties;
		firePropertyChange("availableArchiveProperties", oldValue, this.availableArchiveProperties);			
	}
	
	public void setSelectedDevice(String selectedDevice) {
		if (Objects.equals(this.selectedDevice, selectedDevice)) {
			return;
		}
		String oldValue = this.selectedDevice;
		this.selectedDevice = selectedDevice;
		firePropertyChange("selectedDevice", oldValue, this.selectedDevice);
	}

	public void setSelectedArchiveProperty(String selectedArchiveProperty) {
		if (Objects.equals(this.selectedArchiveProperty, selectedArchiveProperty)) {
			return;
		}
		String oldValue = this.selectedArchiveProperty;
		this.selectedArchiveProperty = selectedArchiveProperty;
		firePropertyChange("selectedArchiveProperty", oldValue, this.selectedArchiveProperty);		
	}

	public void setSelectedArchiveServer(String selectedArchiveServer) {
		if (Objects.equals(this.selectedArchiveServer, selectedArchiveServer)) {
			return;
		}
		String oldValue = this.selectedArchiveServer;
		this.selectedArchiveServer = selectedArchiveServer;
		firePropertyChange("selectedArchiveServer", oldValue, this.selectedArchiveServer);		
	}

	public void setSelectedEventComment(String selectedEventComment) {
		if (Objects.equals(this.selectedEventComment, selectedEventComment)) {
			return;
		}
		String oldValue = this.selectedEventComment;
		this.selectedEventComment = selectedEventComment;
		firePropertyChange("selectedEventComment", oldValue, this.selectedEventComment);		
	}

	/**
	 * The comparison uses the raw argument before null is replaced, so passing null while an empty
	 * list is stored still fires an event. After the first call, events is never null again.
	 */
	private void setEvents(int[] events) {
		if (Arrays.equals(this.events, events)) {
			return;
		}
		int[] oldValue = this.events;
		if (events == null) {
			events = new int[0];
		}
		this.events = events;
		firePropertyChange("events", oldValue, this.events);	
	}

	public void setSelectedEventIndex(int index) {
		if (selectedEventIndex == index) {
			return;
		}
		int oldValue = selectedEventIndex;
		selectedEventIndex = index;
		firePropertyChange("selectedEventIndex", oldValue, selectedEventIndex);		
			
		// Each time the index changes, the comment for the newly selected event is fetched in the
		// background.
		service.getExecutorService().execute(new CommentLoader(selectedContext, selectedTrigger, getSelectedEvent()));
	}
	
	public void loadEventData(TraceChannel channel) {
		// Does nothing only when no event list has ever been stored. The current selection is
		// captured at call time, so later changes do not affect a load that is already running.
		if (events == null) {
			return;
		}
		service.getExecutorService().execute(new DataLoader(channel, selectedTrigger, selectedContext, selectedArchiveServer, selectedArchiveProperty, selectedEventComment, getSelectedEvent(), service.getSelectedDateSpan()));
	}
		
	public void loadEvents() {
		// Both a context and a trigger are needed; without them the event list is emptied.
		if (selectedContext == null || selectedTrigger == null) {
			setEvents(null);
			return;
		}
		service.getExecutorService().execute(new EventsLoader(selectedContext, selectedTrigger, service.getSelectedDateSpan(), numberOfEvents));
	}
	
	public void loadTriggers() {		
		// Clearing the trigger here also clears the properties and events through
		// setSelectedTrigger.
		if ( selectedContext == null || selectedServer == null || selectedProperty == null ) {
			setAvailableTriggers(null);
			setSelectedTrigger(null);
			return;
		}
		service.getExecutorService().execute(new TriggerSearch(selectedContext,selectedServer,selectedProperty));
	}

	public void loadProperties() {
		if (selectedContext == null || selectedTrigger == null || selectedServer == null || selectedDevice == null) {
			setAvailableArchiveProperties(null);
			setSelectedArchiveProperty(null);
			return;
		}
		// The selected live property is passed so that PropertiesSearch can prefer an archive
		// property with the same name.
		service.getExecutorService().execute(new PropertiesSearch(selectedContext, selectedTrigger, selectedServer, selectedDevice, selectedProperty));
	}
	
	public String getTriggerDescriptrion(String trigger) {
		// Falls back to the trigger name itself when no description was found.
		String desc = triggerDescriptions.get(trigger);
		return desc == null ? trigger : desc;
	}
	
	/**
	 * Returns -1 when no list has ever been stored, and 0 when the index is out of range, for
	 * example for an empty list. Callers that test for negative events therefore treat only the
	 * never-loaded case as missing.
	 */
	public int getSelectedEvent() {
		if (events == null) {
			return -1;
		}
		if (selectedEventIndex >= 0 && events.length > selectedEventIndex) {
			return events[selectedEventIndex]; 
		} 
		return 0;
	}
	
	public String getSelectedEventAsString() {
		int event = getSelectedEvent();
		if (event < 0) {
			return null;
		}
		// The event number is turned into a date with Utilities.toUTC before it is formatted.
		return Utilities.format(new Date(Utilities.toUTC(event)));
	}
		
	public Integer[] getEventsAsIntegers() {
		if (events == null) {
			return new Integer[0];
		}
		Integer[] val = new Integer[events.length];
		for( int i = 0; i < events.length; i++ ) {
			val[i] = events[i];
		}
		return val;
	}
	
	public String getSelectedEventComment() {
		return selectedEventComment;
	}
	public int getSelectedEventIndex() {
		return selectedEventIndex;
	}

	/**
	 * Returns the array the helper holds, not a copy.
	 */
	public int[] getEvents() {
		return events;
	}

	public String getSelectedContext() {
		return selectedContext;
	}

	public String getSelectedTrigger() {
		return selectedTrigger;
	}

	public String getSelectedProperty() {
		return selectedProperty;
	}

	public String getSelectedServer() {
		return selectedServer;
	}

	public String getSelectedDevice() {
		return selectedDevice;
	}

	public String[] getAvailableArchiveProperties() {
		return availableArchiveProperties;
	}
	
	public String[] getAvailableTriggers() {
		return availableTriggers;
	}
	
	public String getSelectedArchiveProperty() {
		return selectedArchiveProperty;
	}
	
	public String getSelectedArchiveServer() {
		return selectedArchiveServer;
	}

	
	/**
	 * Reads the TRIGGER.DB table for a trigger and collects four entries (serverArchive, property,
	 * device, propertyArchive) from the block whose "[server]" field equals liveServer. Returns as
	 * soon as all four are found, and otherwise returns whatever was collected. The map is empty
	 * when the query or the call fails.
	 */
	public static Map<String, String> getStorageData(String context, String trigger, String liveServer) {
		TPropertyQuery[] query = TQuery.getPropertyInformation(context, "EVENTSTORE", trigger, "TRIGGER.DB");
		if (query != null && query.length != 0) {
			TQuery.AcquireAndRegisterStructInfo(context, "EVENTSTORE", query[0].prpTag);
			int ssiz = TStructRegistry.getSizeInBytes(query[0].prpTag);
			TDataType dataOut = null;
			if (ssiz != -1) {
				ssiz *= query[0].prpSize;
				byte[] sdata = new byte[ssiz];
				dataOut = new TDataType(sdata, query[0].prpTag);
			} else {
				ssiz = query[0].prpSize;
				byte[] sdata = new byte[ssiz];
				dataOut = new TDataType(sdata);
			}			
			TDataType dataIn = new TDataType();
			TLink link = new TLink("/" + context + "/EVENTSTORE/" + trigger, "TRIGGER.DB", dataOut, dataIn, (short) 1);
			int handle = link.execute(1000, true); 
			link.close();
			if( handle == 0 ) {
				Map<String, String> map = new HashMap<>();
				String[] descriptions = dataOut.toString().split(dataOut.getArrayDelimiter());
				String key = null;
				for( int i = 0; i < descriptions.length; i++ ) {
					if (descriptions[i].contains("[server]")) {
						int idx = descriptions[i].indexOf("->");
						if (idx < 0) {
							continue;
						}
						if (idx+2 < descriptions[i].length()) {
							key = descriptions[i].substring(idx+2).trim();
						}
						// A block for any other server resets the key, so that block's fields are
						// skipped until the next "[server]" field.
						if (!liveServer.equals(key)) {
							key = null;
						}
					} else if (key != null) {
						if (descriptions[i].contains("[serverArchive]")) {
							int idx = descriptions[i].indexOf("->");
							if (idx >= 0 && idx+2 < descriptions[i].length()) {						
								map.put("serverArchive", descriptions[i].substring(idx+2).trim());						
							}
						} else if (descriptions[i].contains("[property]")) {
							int idx = descriptions[i].indexOf("->");
							if (idx >= 0 && idx+2 < descriptions[i].length()) {						
								map.put("property", descriptions[i].substring(idx+2).trim());						
							}
						} else if (descriptions[i].contains("[device]")) {
							int idx = descriptions[i].indexOf("->");
							if (idx >= 0 && idx+2 < descriptions[i].length()) {						
								map.put("device", descriptions[i].substring(idx+2).trim());						
							}
						} else if (descriptions[i].contains("[propertyArchive]")) {
							int idx = descriptions[i].indexOf("->");
							if (idx >= 0 && idx+2 < descriptions[i].length()) {						
								map.put("propertyArchive", descriptions[i].substring(idx+2).trim());						
							}
						}
					}
					// all four entries found for the live server
					if( map.size() == 4 ) {
						return map;
					}
				}
				return map;
			} 
			return new HashMap<>();
		} 
		return new HashMap<>();
	}

	public void sendComment(String comment, String eventContext, String eventTrigger, int event) {
		// Sets the loading state on the caller's thread right away. SendComment sets it again when
		// it runs.
		service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to send comment.");
		service.getExecutorService().execute(new SendComment( eventContext, eventTrigger, event, comment));
	}
	
	/**
	 * The values in eventsToDelete are positions in the current event list, not event numbers. The
	 * list and contexts are captured before the task runs, and only events whose comment status is
	 * REMOVE are removed.
	 */
	public void deleteEventsForDeletion(int[] eventsToDelete) {
		final String eventContext = getSelectedTrigger();
		final String deviceContext = getSelectedContext();		
		final int[] events = this.events;
		service.getExecutorService().execute(() -> {
			service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Removing events.");
			String[] comments = loadEventComments(eventContext, deviceContext, eventsToDelete, events);
			for(int i = 0; i < comments.length; i++ ) {
				Comment c = new Comment(comments[i]);
				if (c.getStatus() == Comment.Status.REMOVE) {
					getConnector().removeEvent(deviceContext, eventContext, events[eventsToDelete[i]]);
				}
			}					
			service.getStateMachine().setState(State.ApplicationState.NORMAL, "Events removed.");
		});
	}
	
	public void deleteEventsForNotKeeping(int[] eventsToDelete) {
		final String eventContext = getSelectedTrigger();
		final String deviceContext = getSelectedContext();		
		final int[] events = this.events;
		service.getExecutorService().execute(() -> {
			service.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Removing events.");
			String[] comments = loadEventComments(eventContext, deviceContext, eventsToDelete, events);
			for(int i = 0; i < comments.length; i++ ) {
				Comment c = new Comment(comments[i]);
				// Removes every event whose comment is not marked KEEP.
				if (c.getStatus() != Comment.Status.KEEP) {
					getConnector().removeEvent(deviceContext, eventContext, events[eventsToDelete[i]]);
				}
			}
			service.getStateMachine().setState(State.ApplicationState.NORMAL, "Events removed.");
		});
	}

	/**
	 * Returns one comment per position in the same order, so comments[i] belongs to
	 * events[eventsToDelete[i]]. Returns an empty array when no positions are given or a context
	 * is missing, which makes both delete loops do nothing.
	 */
	private String[] loadEventComments(String eventContext, String deviceContext, int[] eventsToDelete, int[] events) {
		if (eventsToDelete == null || eventsToDelete.length == 0) {
			return new String[0];
		}
		if (deviceContext == null || eventContext == null ) {
			return new String[0];
		}
		String[] comments = new String[eventsToDelete.length];
		for( int i = 0; i < eventsToDelete.length; i++ ) {
			comments[i] = getConnector().getArchiveComment(deviceContext, eventContext, events[eventsToDelete[i]]);
		}
		return comments;
	}

	/**
	 * Only stores the value and fires the change. The event list is not reloaded until loadEvents
	 * runs again.
	 */
	public void setNumberOfEvents(int numberOfEvents) {
		if (this.numberOfEvents == numberOfEvents) {
			return;
		}
		int oldValue = this.numberOfEvents;
		this.numberOfEvents = numberOfEvents;
		firePropertyChange("numberOfEvents", oldValue, this.numberOfEvents);		
	}

	public int getNumberOfEvents() {
		return numberOfEvents;
	}
}
