/*
 * Holds the event-archive browsing selection (device context, event context, device server,
 * device, property and event) and publishes changes as property-change events. Each public setter
 * that changes a level clears the levels below it and hands a Runnable loader to the engine's
 * executor. The loader queries the EventArchiveConnector and feeds its results back through the
 * private list setters, so a selection cascades downward asynchronously. A map of pending "eav.*"
 * keys is consumed level by level as lists arrive, and while a key is pending the public setter
 * for that level ignores calls. An atomic counter shared by data loads lets only the last
 * finishing load return the application state to NORMAL.
 */
package de.pellerio.tine.apps.evtarchview;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.IMAGE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

/**
 * The listener-visible names are the strings passed to firePropertyChange, such as "devices",
 * "selectedEventIndex" or "eavChannel"; UI code subscribes to those exact strings.
 */
public class Selector extends PropertyChangeSupportAdapter {

	/**
	 * Fetches the archive comment of one event and stores it through setSelectedEventComment,
	 * which trims it; with either context missing it clears the comment instead.
	 */
	private class CommentLoader implements Runnable {

		private String context;
		private String eventContext;
		/**
		 * Receives the event value from getSelectedEvent (an entry of the events array, or -1 for
		 * none), not a position in the list.
		 */
		private int index;

		public CommentLoader(String context, String eventContext,
				int eventIndex) {

			this.context = context;
			this.eventContext = eventContext;
			this.index = eventIndex;
		}

		@Override
		public void run() {
			if (context == null || eventContext == null) {

				setSelectedEventComment(null);

			} else {

				// An empty, non-error message is reported before most connector calls in this
				// class, each time just ahead of the archive request.
				engine.reportMessage("", false);
				String comment = getConnector().getArchiveComment(context,
						eventContext, index);
				setSelectedEventComment(comment);
			}
		}
	}

	/**
	 * Loads the event contexts of one device context, dropping null and empty names. The list and
	 * its selection are cleared first so nothing stale is shown; the state goes back to NORMAL
	 * here only when the list comes back empty.
	 */
	private class ContextLoader implements Runnable {

		private String context;

		public ContextLoader(String context) {

			this.context = context;
		}

		@Override
		public void run() {
			// setEventContexts may select a pending "eav.eventcontext" once the list arrives,
			// which is why the old selection is cleared before the query and not after it.
			setEventContexts(null);
			setSelectedEventContext(null);
			engine.getStateMachine()
					.setState(State.ApplicationState.LOADING_DATA,
							"Loading contexts.");

			String[] contexts = Utilities
					.stream(getConnector().getContextsList(context))
					.filter(s -> s != null && !s.isEmpty()).toArray(String[]::new);
			setEventContexts(contexts);
			if (contexts.length == 0) {
				engine.getStateMachine().setState(State.ApplicationState.NORMAL,
						"No contexts loaded.");
			}
		}
	}

	/**
	 * Resolves the header of one event, counts its archived frames and builds either a
	 * VideoChannel or an EAVChannel for it. Each run increments the shared loading counter on
	 * entry and decrements it on exit, so the NORMAL state and its message come only from the last
	 * load to finish.
	 */
	private class DataLoader implements Runnable {

		private String deviceContext;
		private String deviceServer;
		private String device;
		private String property;
		private int event;
		private String eventContext;
		private DateSpan span;

		public DataLoader(String eventContext, String deviceContext,
				String deviceServer, String device, String property, int event,
				DateSpan span) {
			this.deviceContext = deviceContext;
			this.eventContext = eventContext;
			this.deviceServer = deviceServer;
			this.device = device;
			this.property = property;
			this.event = event;
			this.span = span;
		}

		@Override
		public void run() {
			// Label used in status messages, e.g. "SRV/DEV/PROP: " followed by the Date text of
			// the event converted with Utilities.toUTC.
			String name = deviceServer + "/" + device + "/" + property + ": "
					+ new Date(Utilities.toUTC(event)).toString();
			// Paired with the decrement at the end of run and with the counter use in getData.
			// Example: two overlapping loads raise it to 2; the first to finish leaves it at 1 and
			// sets no state, the second reaches 0 and sets NORMAL.
			loading.incrementAndGet();

			String message = null;
			// getSelectedEvent yields -1 when no event is selected, so the negative check covers
			// that case too. The empty message becomes the NORMAL state text if this is the last
			// load.
			if (deviceContext == null || deviceServer == null || device == null
					|| property == null || span == null || event < 0) {

				setHeaderInformation(null, -1);
				setSelectedEventHeader(null);
				message = "";

			} else {
				engine.getStateMachine().setState(
						State.ApplicationState.LOADING_DATA,
						"Loading event header for " + name + ".");
				engine.reportMessage("", false);
				// The span's Dates are converted to TINE time; the connector takes property before
				// device, unlike this class's constructor order.
				EventHeader dp = getConnector().getHeaderInformation(
						eventContext, deviceContext, deviceServer, property,
						device, event,
						Utilities.toTineTime(span.getStartingDate().getTime()),
						Utilities.toTineTime(span.getFinishingDate().getTime()));

				// No header, or no event context, clears the header text, the header and the EAV
				// channel.
				if (eventContext == null || dp == null) {

					setHeaderInformation(null, -1);
					setSelectedEventHeader(null);
					setEAVChannel(null);

					message = "Data loading for " + name + " failed.";

				} else {

					// Passing the event makes setHeaderInformation prefix the event date as a
					// first line.
					setHeaderInformation(dp.getDhs().toString(), event);
					setSelectedEventHeader(dp);
					engine.getStateMachine().setState(
							State.ApplicationState.LOADING_DATA,
							"Loading archived data for " + name + ".");

					double startTime = Utilities.toTineTime(span
							.getStartingDate().getTime());
					double endTime = Utilities.toTineTime(span
							.getFinishingDate().getTime());

					engine.reportMessage("", false);
					int frames = connector.getArchiveDataFrameNumber(
							eventContext, deviceContext, deviceServer,
							property, device, dp, startTime, endTime);

					// A count of -1 becomes 0, so a channel is still built with zero frames; only
					// other negative counts lead to the "No data" messages.
					if (frames == -1) {
						frames = 0;
					}

					// Video and EAV channels exclude each other: whichever kind is built, the
					// other is set to null first, and setVideoChannel disconnects a replaced video
					// channel.
					if (dp.isVideo()) {

						setEAVChannel(null);

						if (frames >= 0) {

							VideoChannel videoChannel = new VideoChannel(
									Selector.this, dp, frames, eventContext,
									deviceContext, deviceServer, device,
									property, startTime, endTime);

							setVideoChannel(videoChannel);

							message = "Channel " + name + " initialized.";

						} else {

							message = "No data for " + name + ".";

						}

					} else {

						setVideoChannel(null);

						if (frames >= 0) {

							EAVChannel channel = new EAVChannel(engine, name,
									dp, frames, eventContext, deviceContext,
									deviceServer, device, property, startTime,
									endTime);

							setEAVChannel(channel);

							message = "Channel " + name + " initialized.";

						} else {

							message = "No data for " + name + ".";
						}

					}
				}
			}

			int fire = loading.decrementAndGet();
			if (fire == 0) {
				engine.getStateMachine().setState(
						State.ApplicationState.NORMAL, message);
			}
		}
	}

	/**
	 * Loads the device names of a server, dropping null and empty names; the event restricts the
	 * list to one event when volatile browsing supplies it, otherwise callers pass -1.
	 */
	private class DeviceLoader implements Runnable {

		private String context;
		private String deviceServer;
		private int event;

		public DeviceLoader(String context, String deviceServer, int event) {
			this.context = context;
			this.deviceServer = deviceServer;
			this.event = event;
		}

		@Override
		public void run() {

			setDevices(null);
			setSelectedDevice(null);
			engine.getStateMachine().setState(
					State.ApplicationState.LOADING_DATA, "Loading devices.");

			String[] devices = Utilities
					.stream(getConnector()
							.getDeviceList(context, deviceServer, event))
					.filter(s -> s != null && !s.isEmpty()).toArray(String[]::new);
			setDevices(devices);
			if (devices.length == 0) {
				engine.getStateMachine().setState(
						State.ApplicationState.NORMAL, "No devices loaded.");
			}
		}
	}

	/**
	 * Loads device servers for a context, optionally filtered by an event context, after clearing
	 * every lower list and selection. It always ends in NORMAL, with a message telling whether any
	 * server was found.
	 */
	private class DeviceServersLoader implements Runnable {

		private String context;
		private String trigger;

		public DeviceServersLoader(String context, String trigger) {
			this.context = context;
			// A null trigger becomes "" so run can choose the overload with isEmpty and never
			// dereference null.
			this.trigger = trigger == null ? "" : trigger;
		}

		@Override
		public void run() {
			setDeviceServers(null);
			setSelectedDeviceServer(null);
			setDevices(null);
			setSelectedDevice(null);
			setProperties(null);
			setSelectedProperty(null);

			engine.getStateMachine().setState(
					State.ApplicationState.LOADING_DATA,
					"Loading device servers.");
			String[] deviceServers = null;
			if (trigger.isEmpty())
				deviceServers = getConnector().getDeviceServersList(context);
			else
				deviceServers = getConnector().getDeviceServersList(context,
						trigger);
			deviceServers = Utilities.stream(deviceServers)
					.filter(s -> s != null && !s.isEmpty())
					.toArray(String[]::new);

			setDeviceServers(deviceServers);
			if (deviceServers.length == 0) {
				engine.getStateMachine().setState(
						State.ApplicationState.NORMAL,
						"No device servers found.");
			} else {
				engine.getStateMachine().setState(
						State.ApplicationState.NORMAL, "Device servers loaded.");
			}
		}
	}

	/**
	 * Loads the event list within the date span, capped by numberOfEvents.
	 */
	private class EventsLoader implements Runnable {

		private String context;
		private String eventContext;
		private DateSpan span;
		private int numberOfEvents;

		public EventsLoader(String context, String eventContext,
				DateSpan span, int numberOfEvents) {
			this.span = span;
			this.context = context;
			this.eventContext = eventContext;
			this.numberOfEvents = numberOfEvents;
		}

		@Override
		public void run() {
			// With either context missing only the list is cleared and the state is left as it is.
			if (context == null || eventContext == null) {
				setEvents(null);
			} else {
				engine.getStateMachine().setState(
						State.ApplicationState.LOADING_DATA,
						"Loading events.");
				try {
					engine.reportMessage("", false);
					int[] events = getConnector().getEventList(
							context,
							eventContext,
							Utilities.toTineTime(span.getStartingDate()
									.getTime()),
							Utilities.toTineTime(span.getFinishingDate()
									.getTime()), numberOfEvents);
					setEvents(events);
					engine.getStateMachine().setState(
							State.ApplicationState.NORMAL, "Events loaded.");
				} catch (EventArchiveConnector.TooManyEventsException e) {
					// The connector signals that the span holds more events than the cap; the
					// warning asks the user to raise the cap or narrow the span, and the list is
					// then cleared.
					JOptionPane
							.showMessageDialog(
									engine.getApplication(),
									e.getMessage()
											+ "\nIncrease the number of events or narrow the selected timespan.",
									"Error Loading Events",
									JOptionPane.WARNING_MESSAGE);
					setEvents(null);
					engine.getStateMachine().setState(
							State.ApplicationState.NORMAL,
							"Events loading failed.");
				}
			}
		}
	}

	/**
	 * setSelectedDevice passes the device context in the machine slot and the event context in the
	 * context slot; getPropertiesList receives them in that same order.
	 */
	private class PropertiesLoader implements Runnable {

		private String context;
		private String deviceServer;
		private String machine;
		private String device;
		private String selectedProperty;
		private int event;

		public PropertiesLoader(String machine, String context,
				String deviceServer, String device, String selectedProperty,
				int event) {
			this.context = context;
			this.deviceServer = deviceServer;
			this.device = device;
			this.machine = machine;
			this.selectedProperty = selectedProperty;
			this.event = event;
		}

		@Override
		public void run() {
			setProperties(null);
			engine.getStateMachine().setState(
					State.ApplicationState.LOADING_DATA, "Loading properties.");

			String[] properties = connector.getPropertiesList(machine, context,
					deviceServer, device, event);
			// Passing the remembered property lets setProperties reselect it when the new list
			// still offers it.
			setProperties(properties, selectedProperty);

			// Reads the stored list rather than the local array because setProperties drops
			// ".hdr", null and empty names; a list holding only header names therefore counts as
			// empty.
			if (getProperties() == null || getProperties().length == 0) {
				engine.getStateMachine().setState(
						State.ApplicationState.NORMAL, "No properties loaded.");
			}
		}
	}

	/**
	 * Constructor arguments map context to the device context and trigger to the event context.
	 */
	private class SendComment implements Runnable {

		private String selectedDeviceContext;
		private String selectedEventContext;
		private String comment;
		private int event;

		public SendComment(String context, String trigger, int event,
				String comment) {
			this.selectedDeviceContext = context;
			this.selectedEventContext = trigger;
			this.comment = comment;
			this.event = event;
		}

		@Override
		public void run() {
			engine.getStateMachine().setState(
					State.ApplicationState.LOADING_DATA,
					"Preparing to send comment.");

			// The request goes out only with both contexts and a non-negative event value; the
			// final NORMAL state is set in either case.
			if (selectedDeviceContext != null && selectedEventContext != null
					&& event >= 0) {
				engine.reportMessage("", false);
				connector.sendHeaderComment(selectedDeviceContext,
						selectedEventContext, event, comment);
			}

			engine.getStateMachine().setState(State.ApplicationState.NORMAL,
					"Comment sent.");
		}
	}

	/**
	 * Sends a trigger built from the Trigger's comment, time, level, range bounds and
	 * maxOverRange.
	 */
	private class SendTrigger implements Runnable {

		private String deviceContext;
		private String eventContext;
		private Trigger trigger;

		public SendTrigger(String deviceContext, String eventContext,
				Trigger trigger) {
			this.deviceContext = deviceContext;
			this.eventContext = eventContext;
			this.trigger = trigger;
		}

		@Override
		public void run() {
			engine.getStateMachine().setState(
					State.ApplicationState.LOADING_DATA,
					"Preparing to send trigger.");

			if (deviceContext != null && eventContext != null) {
				engine.reportMessage("", false);
				connector.sendTrigger(deviceContext, eventContext,
						trigger.comment, trigger.time, trigger.triggerLevel,
						trigger.rangeStart, trigger.rangeStop,
						trigger.maxOverRange);
			}

			engine.getStateMachine().setState(State.ApplicationState.NORMAL,
					"Trigger sent.");
		}
	}

	/**
	 * Stops the trigger of the given device and event context pair; the request is skipped when
	 * either is null.
	 */
	private class StopTrigger implements Runnable {

		private String deviceContext;
		private String eventContext;

		public StopTrigger(String deviceContext, String eventContext) {
			this.deviceContext = deviceContext;
			this.eventContext = eventContext;
		}

		@Override
		public void run() {
			engine.getStateMachine().setState(
					State.ApplicationState.LOADING_DATA,
					"Preparing to stop trigger.");

			if (deviceContext != null && eventContext != null) {
				engine.reportMessage("", false);
				connector.stopTrigger(deviceContext, eventContext);
			}

			engine.getStateMachine().setState(State.ApplicationState.NORMAL,
					"Trigger stopped.");
		}
	}

	/**
	 * Subscribes to the "TRIGGER.STATUS" property of "/<deviceContext>/EVENTSTORE/<eventContext>",
	 * e.g. "/CTX/EVENTSTORE/EV", reading one int. All members are synchronized so a callback
	 * cannot interleave with run or closeLink while the link is being opened or closed.
	 */
	private class TriggerStatus
			implements Runnable, TCallback {

		private final String deviceContext;
		private final String eventContext;
		private TLink tLink;
		private TDataType dOut;
		private int[] data;

		public TriggerStatus(String deviceContext, String eventContext) {
			this.deviceContext = deviceContext;
			this.eventContext = eventContext;
		}

		@Override
		public synchronized void run() {
			if (deviceContext == null || eventContext == null) {
				return;
			}

			String dev = "/" + deviceContext + "/EVENTSTORE/" + eventContext;
			try {
				// The link writes into this array through dOut, and callback reads data[0], so
				// both must stay bound to the same array.
				data = new int[1];
				dOut = new TDataType(data);
				tLink = new TLink(dev, "TRIGGER.STATUS",
						dOut, new TDataType(),
						(short) 1);

				int handle = tLink.attach((short) 3,
						this, 1000);
				// A negative handle means the attach failed; the link is closed and the status set
				// to -1.
				if (handle < 0) {
					closeLink();
					engine.reportMessage(
							"Cannot read trigger status of " + dev, true);
					setTriggerStatus(-1);
				}
			} catch (RuntimeException e) {
				closeLink();
				engine.reportException(e);
				engine.reportMessage("Cannot read trigger status of " + dev,
						true);
			}
		}

		/**
		 * Closing also resets triggerStatus to -1, so a replaced handler never leaves its last
		 * reading visible.
		 */
		public synchronized void closeLink() {
			if (tLink != null) {
				tLink.close();
				tLink = null;
				setTriggerStatus(-1);
			}
		}

		@Override
		public synchronized void callback(int LinkIndex, int LinkStatus) {
			// Only link status 0 counts as a valid reading; other statuses keep the last value.
			if (tLink != null
					&& tLink.getLinkStatus() == 0) {
				setTriggerStatus(data[0]);
			}
		}
	}

	private String[] deviceServers;

	private String[] devices;

	private String[] deviceContexts;

	private String[] eventContexts;

	private String[] properties;

	private int[] events;

	private String selectedDeviceServer;

	private String selectedDevice;

	private String selectedDeviceContext;

	private String selectedEventContext;

	private String selectedProperty;

	/**
	 * Position in events; -1 means no event is selected.
	 */
	private int selectedEventIndex = -1;

	private String selectedEventComment;

	private String headerInformation;

	private EventHeader selectedEventHeader;

	/**
	 * -1 stands for no valid reading or no open status link.
	 */
	private int triggerStatus = -1;

	/**
	 * When true, setSelectedDevice carries the current property over into the new device's
	 * property load.
	 */
	private boolean lockSelectedProperty = true;

	/**
	 * Cap passed to getEventList; changing it takes effect on the next loadEvents.
	 */
	private int numberOfEvents = 5000;

	/**
	 * The single live status subscription; it is replaced, with the old link closed first,
	 * whenever a context change starts a new one.
	 */
	private TriggerStatus triggerStatusHandler;

	private EventArchiveConnector connector;

	private VideoChannel videoChannel;

	private EAVChannel eavChannel;

	private EventArchiveEngine engine;

	private ThreadPoolExecutor dismissableExecutor;

	/**
	 * Chooses "IMPORTANT" or "ALL" as the filter argument of TQuery.getContexts.
	 */
	private boolean importantContextsOnly = true;
	
	/**
	 * When true, device and property lists are requested for the selected event instead of -1.
	 */
	private boolean volatileBrowsing = false;

	private AtomicInteger loading = new AtomicInteger(0);
	
	/**
	 * Pending selections keyed "eav.context", "eav.eventcontext", "eav.server", "eav.device" and
	 * "eav.property"; each key is removed once when its list arrives.
	 */
	private final Map<String, String> predefinedSelection = new HashMap<>();

	Selector(EventArchiveEngine engine) {
		super(false);
		this.engine = engine;
		// Device contexts are fetched off the caller's thread; if searchAndSelectStuff already
		// ran, setDeviceContexts then consumes "eav.context".
		engine.getExecutorService().execute(() -> {
			this.setDeviceContexts(TQuery.getContexts("EVENTS", isImportantContextsOnly()));
		});
	}
	
	/**
	 * Flipping the flag reloads the device list for the currently selected event, or -1 when none
	 * is selected.
	 */
	public void setVolatileBrowsing(boolean volatileBrowsing) {
		if (this.volatileBrowsing == volatileBrowsing)
			return;

		this.volatileBrowsing = volatileBrowsing;
		firePropertyChange("volatileBrowsing", !volatileBrowsing, volatileBrowsing);
		engine.getExecutorService().execute(new DeviceLoader(selectedDeviceContext, selectedDeviceServer,
				getSelectedEvent()));
	}

	public boolean isVolatileBrowsing() {
		return this.volatileBrowsing;
	}
	
	/**
	 * Stores the given predefined selection and starts by selecting the device context.
	 */
	void searchAndSelectStuff(Map<String, String> params) {
		// The chain runs context, then event context via ContextLoader, then server via
		// DeviceServersLoader, device via DeviceLoader and property via PropertiesLoader, each
		// list setter consuming its own key. Example: {"eav.context":"ctx","eav.server":"srv"}
		// selects the context matching "ctx" ignoring case, then "srv" once the servers arrive.
		predefinedSelection.putAll(params);
		// Before the contexts are loaded the key stays in the map and setDeviceContexts consumes
		// it later. The key is removed before selecting because setSelectedDeviceContext refuses
		// while it is pending.
		if (deviceContexts != null) {
			String ctx = predefinedSelection.remove("eav.context");
			searchAndSelectDeviceContext(ctx);
		}
	}
	
	/**
	 * Matches ignoring case and selects the entry with the list's own spelling; no match or a null
	 * name leaves the selection unchanged.
	 */
	private synchronized void searchAndSelectDeviceContext(String context) {
		if (context == null) {
			return;
		}

		Utilities.stream(deviceContexts)
		.filter(context::equalsIgnoreCase)
		.findAny()
		.ifPresent(this::setSelectedDeviceContext);

	}

	/**
	 * Creates the connector on first use and keeps it for later calls.
	 */
	EventArchiveConnector getConnector() {
		if (connector == null) {
			connector = new EventArchiveConnector(engine);
		}
		return connector;
	}

	/**
	 * Sorting in place before comparing keeps a reordered but identical query result from firing a
	 * change; Arrays.equals treats two nulls as equal.
	 */
	private void setDeviceContexts(String[] contexts) {
		if (contexts != null)
			Arrays.sort(contexts);

		if (Arrays.equals(deviceContexts, contexts))
			return;

		String[] oldValue = deviceContexts;
		deviceContexts = contexts;
		firePropertyChange("deviceContexts", oldValue, deviceContexts); //$NON-NLS-1$
		if (deviceContexts != null) {
			searchAndSelectDeviceContext(predefinedSelection.remove("eav.context"));
		}
	}

	/**
	 * Unchanged lists return early; a new list consumes "eav.server" and selects the server
	 * matching it ignoring case.
	 */
	private void setDeviceServers(String[] servers) {
		if (Arrays.equals(deviceServers, servers))
			return;

		String[] oldValue = deviceServers;
		deviceServers = servers;
		firePropertyChange("deviceServers", oldValue, deviceServers); //$NON-NLS-1$
		if (deviceServers != null) {
			String server = predefinedSelection.remove("eav.server");
			if (server == null) return;
			Utilities.stream(deviceServers)
				.filter(server::equalsIgnoreCase)
				.findAny()
				.ifPresent(this::setSelectedDeviceServer);
		}
	}

	/**
	 * Same pattern as setDeviceServers, consuming "eav.device".
	 */
	private synchronized void setDevices(String[] devices) {
		if (Arrays.equals(this.devices, devices))
			return;

		String[] oldValue = this.devices;
		this.devices = devices;
		firePropertyChange("devices", oldValue, devices); //$NON-NLS-1$
		if (devices != null) {
			String device = predefinedSelection.remove("eav.device");
			if (device == null) return;
			Utilities.stream(devices)
				.filter(device::equalsIgnoreCase)
				.findAny()
				.ifPresent(this::setSelectedDevice);
		}
	}

	/**
	 * Same pattern, consuming "eav.eventcontext" and selecting the matching event context.
	 */
	private synchronized void setEventContexts(String[] contexts) {
		if (Arrays.equals(eventContexts, contexts))
			return;

		String[] oldValue = eventContexts;
		eventContexts = contexts;
		firePropertyChange("eventContexts", oldValue, eventContexts); //$NON-NLS-1$
		if (eventContexts != null) {
			String ctx = predefinedSelection.remove("eav.eventcontext");
			if (ctx == null) return;
			Utilities.stream(eventContexts)
				.filter(ctx::equalsIgnoreCase)
				.findAny()
				.ifPresent(this::setSelectedEventContext);
		}
	}

	/**
	 * The incoming array is compared with the stored, already filtered list before any filtering.
	 */
	private void setProperties(String[] properties, String selectedProperty) {
		if (Arrays.equals(this.properties, properties))
			return;

		String[] oldValue = this.properties;
		List<String> props = new ArrayList<String>();
		// Drops null, empty and names ending in ".hdr" in any case, e.g. "WAVE.HDR" is removed and
		// "WAVE" kept.
		if (properties != null) {

			// Filter out the header information.

			this.properties = Utilities.stream(properties)
					.filter(p -> p != null && !p.toLowerCase().endsWith(".hdr") && !p.isEmpty()).toArray(
							String[]::new);

			props = Arrays.asList(this.properties);

		} else {

			this.properties = null;
		}

		// A requested property still on offer is selected before the list event fires, which
		// starts its DataLoader.
		if (selectedProperty != null && props.contains(selectedProperty)) {

			setSelectedProperty(selectedProperty);
			firePropertyChange("properties", oldValue, this.properties); //$NON-NLS-1$

		} else if (this.selectedProperty != null && props.contains(selectedProperty)) {

			firePropertyChange("properties", oldValue, this.properties); //$NON-NLS-1$
			firePropertyChange("selectedProperty", null, selectedProperty);

		} else {

			// With no requested match, a pending "eav.property" selects the case-insensitive
			// match, or null if none matches. Without that key the current selection is kept for a
			// non-null list and cleared for a null one.
			firePropertyChange("properties", oldValue, this.properties); //$NON-NLS-1$
			if (this.properties != null) {
				String prop = predefinedSelection.remove("eav.property");
				if (prop == null) return;
				setSelectedProperty(Utilities.stream(this.properties)
					.filter(prop::equalsIgnoreCase)
					.findAny()
					.orElse(null));
				return;
			}
			setSelectedProperty(null);
		}
	}

	private void setProperties(String[] properties) {
		setProperties(properties, null);
	}

	/**
	 * A null name only clears the selection and the video channel; a new server clears devices and
	 * properties and loads devices, with the event only under volatile browsing.
	 */
	public void setSelectedDeviceServer(String name) {
		if (predefinedSelection.get("eav.server") != null) return;
		if (Objects.equals(selectedDeviceServer, name)) {
			return;
		}

		String oldValue = this.selectedDeviceServer;
		this.selectedDeviceServer = name;
		setVideoChannel(null);

		if (selectedDeviceServer != null) {
			setDevices(null);
			setProperties(null);
			engine.getExecutorService().execute(
					new DeviceLoader(selectedDeviceContext, selectedDeviceServer, volatileBrowsing?getSelectedEvent():-1));
		}

		firePropertyChange("selectedDeviceServer", oldValue, selectedDeviceServer); //$NON-NLS-1$
	}

	/**
	 * The property load starts only when the device context, server, device and event context are
	 * all set; otherwise just the selection changes.
	 */
	public synchronized void setSelectedDevice(String name) {
		if (predefinedSelection.get("eav.device") != null) return;
		if (Objects.equals(selectedDevice, name)) {
			return;
		}

		String oldValue = this.selectedDevice;
		this.selectedDevice = name;

		if (selectedDeviceContext != null && selectedDeviceServer != null
				&& selectedDevice != null && selectedEventContext != null) {
			// The old property is read before setProperties(null) clears the list, so a locked
			// property can be reselected when the new list arrives.
			String selectedProperty = lockSelectedProperty ? getSelectedProperty()
					: null;
			setProperties(null);
			engine.getExecutorService().execute(
					new PropertiesLoader(selectedDeviceContext,
							selectedEventContext, selectedDeviceServer,
							selectedDevice, selectedProperty, volatileBrowsing?getSelectedEvent():-1));
		}

		firePropertyChange("selectedDevice", oldValue, selectedDevice); //$NON-NLS-1$
	}

	/**
	 * Order matters: an unchanged name returns first, then a pending "eav.context" or an unloaded
	 * list blocks the call.
	 */
	public void setSelectedDeviceContext(String name) {
		if (Objects.equals(selectedDeviceContext, name)) {
			return;
		}
		if (predefinedSelection.get("eav.context") != null) return;
		
		if (deviceContexts == null) return;

		String oldValue = this.selectedDeviceContext;
		this.selectedDeviceContext = name;
		setVideoChannel(null);

		if (getSelectedDeviceContext() != null) {
			// Resetting the index to -1 also runs reloadSelectedEvent, whose loaders then clear
			// the comment and header for "no event".
			setSelectedEventIndex(-1);
			setDeviceServers(null);
			setDevices(null);
			setProperties(null);
			setEventContexts(null);
			setEvents(null);

			engine.getExecutorService().execute(
					new ContextLoader(getSelectedDeviceContext()));
			
			// The event context is not cleared here, so the status subscription restarts with the
			// new device context and the old event context.
			if (selectedEventContext != null) {
				if (triggerStatusHandler != null) {
					triggerStatusHandler.closeLink();
				}
				triggerStatusHandler = new TriggerStatus(
						selectedDeviceContext, selectedEventContext);
				engine.getExecutorService().execute(triggerStatusHandler);
			}
		}

		firePropertyChange("selectedDeviceContext", oldValue, //$NON-NLS-1$
				selectedDeviceContext);
	}

	/**
	 * Events are cleared and reloaded even for a null context, in which case EventsLoader only
	 * clears the list again.
	 */
	public synchronized void setSelectedEventContext(String context) {
		if (Objects.equals(selectedEventContext, context)) {
			return;
		}
		if (predefinedSelection.get("eav.eventcontext") != null) {
			return;
		}

		String oldValue = this.selectedEventContext;
		this.selectedEventContext = context;
		setVideoChannel(null);
		setEvents(null);
		loadEvents();

		firePropertyChange("selectedEventContext", oldValue, //$NON-NLS-1$
				selectedEventContext);

		if (getSelectedEventContext() != null) {
			if (triggerStatusHandler != null) {
				triggerStatusHandler.closeLink();
			}

			triggerStatusHandler = new TriggerStatus(selectedDeviceContext,
					selectedEventContext);
			engine.getExecutorService().execute(triggerStatusHandler);
			// The event context also serves as the trigger filter for the device server list.
			engine.getExecutorService().execute(
					new DeviceServersLoader(getSelectedDeviceContext(),
							getSelectedEventContext()));
		}

	}

	/**
	 * A pending "eav.eventcontext" counts as a selection, so callers see a choice that is still on
	 * its way.
	 */
	public synchronized boolean hasEventContext() {
		boolean b = predefinedSelection.containsKey("eav.eventcontext");
		return b || selectedEventContext != null;
	}

	/**
	 * Same rule for the device and a pending "eav.device".
	 */
	public synchronized boolean hasDevice() {
		boolean b = predefinedSelection.containsKey("eav.device");
		return b || selectedDevice != null;
	}

	/**
	 * A new non-null property starts a DataLoader for the current event and the engine's date
	 * span.
	 */
	public void setSelectedProperty(String property) {
		if (predefinedSelection.get("eav.property") != null) {
			return;
		}
		if (Objects.equals(selectedProperty, property)) {
			return;
		}

		String oldValue = this.selectedProperty;
		this.selectedProperty = property;
		setVideoChannel(null);

		firePropertyChange("selectedProperty", oldValue, selectedProperty); //$NON-NLS-1$

		if (selectedProperty != null) {

			engine.getExecutorService().execute(
					new DataLoader(selectedEventContext, selectedDeviceContext,
							selectedDeviceServer, selectedDevice, property,
							getSelectedEvent(), engine.getSelectedDateSpan()));
		}
	}

	public int getSelectedEventIndex() {
		return selectedEventIndex;
	}

	/**
	 * Returns "N/A" when nothing is selected or the index lies outside the list.
	 */
	public String getSelectedEventAsString() {
		if (selectedEventIndex >= 0 && events != null
				&& selectedEventIndex < events.length) {

			return new Date(Utilities.toUTC(events[selectedEventIndex]))
					.toString();
		}

		return "N/A"; //$NON-NLS-1$
	}

	/**
	 * Trimming happens before comparison, so " ok " and "ok" count as the same comment.
	 */
	private void setSelectedEventComment(String selectedEventComment) {
		if (selectedEventComment != null)
			selectedEventComment = selectedEventComment.trim();

		if (Objects.equals(this.selectedEventComment, selectedEventComment)) {
			return;
		}

		String oldValue = this.selectedEventComment;
		this.selectedEventComment = selectedEventComment;
		firePropertyChange("selectedEventComment", oldValue, //$NON-NLS-1$
				this.selectedEventComment);

	}

	public String getSelectedEventComment() {
		return selectedEventComment;
	}

	private void setEvents(int[] events) {
		if (Arrays.equals(this.events, events)) {
			return;
		}

		int[] oldValue = this.events;
		this.events = events;
		firePropertyChange("events", oldValue, this.events); //$NON-NLS-1$
	}

	/**
	 * The same index does nothing; reloadSelectedEvent can be called directly to force a reload.
	 */
	public void setSelectedEventIndex(int index) {
		if (this.selectedEventIndex == index) {
			return;
		}

		int oldValue = this.selectedEventIndex;
		this.selectedEventIndex = index;
		setVideoChannel(null);
		firePropertyChange("selectedEventIndex", Integer.valueOf(oldValue), //$NON-NLS-1$
				Integer.valueOf(selectedEventIndex));
		
		reloadSelectedEvent();
	}

	/**
	 * Comment, header and data loads run as separate tasks. A header ending in ':' gets whatever
	 * comment is stored at the moment setHeaderInformation runs.
	 */
	public void reloadSelectedEvent() {
		engine.getExecutorService().execute(
				new CommentLoader(selectedDeviceContext, selectedEventContext,
						getSelectedEvent()));

		engine.getExecutorService().execute(
				new DataLoader(selectedEventContext, selectedDeviceContext,
						selectedDeviceServer, selectedDevice, selectedProperty,
						getSelectedEvent(), engine.getSelectedDateSpan()));

		if(volatileBrowsing)
			engine.getExecutorService().execute(
					new DeviceLoader(selectedDeviceContext, selectedDeviceServer, getSelectedEvent()));
	}





	public String getHeaderInformation() {
		return headerInformation;
	}

	/**
	 * With event >= 0 the text gains a first line holding the event date; text whose trimmed form
	 * ends in ':' gets the current comment appended. Example: "Note:" for event e becomes "<date
	 * of e>\nNote:<comment>". The equality check compares against the stored text, which includes
	 * that prefix.
	 */
	private void setHeaderInformation(String headerInformation, int event) {
		if (Objects.equals(this.headerInformation, headerInformation)) {
			return;
		}

		if (event >= 0)
			headerInformation = getEventAsString(event) + "\n"
					+ headerInformation; //$NON-NLS-1$

		if (headerInformation != null && headerInformation.trim().endsWith(":")) { //$NON-NLS-1$
			headerInformation += Objects.toString(getSelectedEventComment(), "");
		}

		String old = this.headerInformation;
		this.headerInformation = headerInformation;

		firePropertyChange("headerInformation", old, headerInformation); //$NON-NLS-1$
	}

	/**
	 * Utilities.toUTC turns the event value into milliseconds for Date, whose toString uses the
	 * default time zone.
	 */
	private String getEventAsString(int event) {
		return new Date(Utilities.toUTC(event)).toString();

	}

	public void setNumberOfEvents(int numberOfEvents) {
		if (this.numberOfEvents == numberOfEvents) {
			return;
		}

		int oldValue = this.numberOfEvents;
		this.numberOfEvents = numberOfEvents;

		firePropertyChange("numberOfEvents", //$NON-NLS-1$
				Integer.valueOf(oldValue), Integer.valueOf(numberOfEvents));
	}

	public int getNumberOfEvents() {
		return this.numberOfEvents;
	}

	/**
	 * Contexts, span and cap are read now, when the task is created, not when it runs.
	 */
	public void loadEvents() {
		engine.getExecutorService().execute(
				new EventsLoader(selectedDeviceContext, selectedEventContext,
						engine.getSelectedDateSpan(), numberOfEvents));

	}

	/**
	 * Returns the event value, not the index; -1 covers no list, no selection and an index past
	 * the end, and the loaders test for event < 0.
	 */
	int getSelectedEvent() {
		if (events == null || selectedEventIndex < 0) {
			return -1;
		}

		if (events.length <= selectedEventIndex) {
			return -1;
		}

		return events[selectedEventIndex];
	}

	/**
	 * Returns the stored array itself, or an empty array instead of null.
	 */
	public int[] getEvents() {
		return events != null ? events : new int[0];
	}

	public Integer[] getEventsAsIntegers() {

		if (events == null) {
			return new Integer[0];
		}

		Integer[] val = new Integer[events.length];
		for (int i = 0; i < events.length; i++) {
			val[i] = Integer.valueOf(events[i]);
		}

		return val;
	}

	/**
	 * Each entry is formatted like getEventAsString; null events give an empty array.
	 */
	public String[] getEventsAsString() {
		if (events != null) {
			String[] e = new String[events.length];
			for (int i = 0; i < e.length; i++) {
				e[i] = new Date(Utilities.toUTC(events[i])).toString();
			}
			return e;
		}
		return new String[0];
	}

	public String[] getDeviceContexts() {
		return deviceContexts != null ? deviceContexts : new String[0];
	}

	/**
	 * Unlike getDeviceContexts and getEvents, this and the following list getters return null
	 * while a list is cleared or loading.
	 */
	public String[] getDeviceServers() {
		return deviceServers;
	}

	public String[] getDevices() {
		return devices;
	}

	public String[] getProperties() {
		return properties;
	}

	public String[] getEventContexts() {
		return eventContexts;
	}

	public String getSelectedDeviceContext() {
		return selectedDeviceContext;
	}

	public String getSelectedDeviceServer() {
		return selectedDeviceServer;
	}

	public synchronized String getSelectedDevice() {
		return selectedDevice;
	}

	public String getSelectedProperty() {
		return selectedProperty;
	}

	public synchronized String getSelectedEventContext() {
		return selectedEventContext;
	}





	/**
	 * The state is set on the caller's thread at once; the selection is read now, and the task
	 * sets the state again when it runs.
	 */
	public void sendComment(String comment) {
		engine.getStateMachine().setState(
				State.ApplicationState.LOADING_DATA,
				"Preparing to send comment.");

		engine.getExecutorService().execute(
				new SendComment(selectedDeviceContext, selectedEventContext,
						getSelectedEvent(), comment));
	}

	public void sendTrigger(Trigger trigger) {
		engine.getStateMachine().setState(
				State.ApplicationState.LOADING_DATA,
				"Preparing to send trigger.");
		engine.getExecutorService().execute(
				new SendTrigger(selectedDeviceContext, selectedEventContext,
						trigger));
	}

	public void stopTrigger() {
		engine.getStateMachine().setState(
				State.ApplicationState.LOADING_DATA,
				"Preparing to stop trigger.");
		engine.getExecutorService().execute(
				new StopTrigger(selectedDeviceContext, selectedEventContext));
	}

	/**
	 * Contexts and the events array are read before the task starts so later selection changes
	 * cannot shift the indices. eventsToDelete holds positions in events, and comments[i] belongs
	 * to events[eventsToDelete[i]]. Only events whose comment parses to REMOVE are deleted.
	 */
	public void deleteEventsForDeletion(int[] eventsToDelete) {
		String eventContext = selectedEventContext;
		String deviceContext = selectedDeviceContext;
		int[] events = this.events;

		engine.getExecutorService().execute(
				() -> {
					engine.getStateMachine().setState(
							State.ApplicationState.LOADING_DATA,
							"Removing events.");
					String[] comments = loadEventComments(eventContext,
							deviceContext, eventsToDelete, events);

					for (int i = 0; i < comments.length; i++) {
						Comment c = new Comment(comments[i]);
						if (c.getStatus() == Comment.Status.REMOVE) {
							engine.reportMessage("", false);
							getConnector().removeEvent(deviceContext,
									eventContext,
									events[eventsToDelete[i]]);
						}
					}

					engine.getStateMachine().setState(
							State.ApplicationState.NORMAL,
							"Events removed.");
				});
	}

	/**
	 * Same flow as deleteEventsForDeletion, but every event whose comment status is not KEEP is
	 * removed.
	 */
	public void deleteEventsForNotKeeping(int[] eventsToDelete) {
		String eventContext = selectedEventContext;
		String deviceContext = selectedDeviceContext;
		int[] events = this.events;

		engine.getExecutorService().execute(
				() -> {
					engine.getStateMachine().setState(
							State.ApplicationState.LOADING_DATA,
							"Removing events.");
					String[] comments = loadEventComments(eventContext,
							deviceContext, eventsToDelete, events);

					for (int i = 0; i < comments.length; i++) {
						Comment c = new Comment(comments[i]);
						if (c.getStatus() != Comment.Status.KEEP) {
							engine.reportMessage("", false);
							getConnector().removeEvent(deviceContext,
									eventContext,
									events[eventsToDelete[i]]);
						}
					}

					engine.getStateMachine().setState(
							State.ApplicationState.NORMAL,
							"Events removed.");
				});
	}

	/**
	 * Missing indices or contexts yield an empty array, so the delete loops do nothing.
	 */
	private String[] loadEventComments(String eventContext,
			String deviceContext, int[] eventsToDelete, int[] events) {

		if (eventsToDelete == null || eventsToDelete.length == 0) {
			return new String[0];
		}

		if (deviceContext == null || eventContext == null) {
			return new String[0];
		}

		String[] comments = new String[eventsToDelete.length];
		for (int i = 0; i < eventsToDelete.length; i++) {
			engine.reportMessage("", false);
			comments[i] = getConnector().getArchiveComment(
					deviceContext, eventContext,
					events[eventsToDelete[i]]);
		}

		return comments;
	}

	/**
	 * Only the both-null case returns early; any other header, including the same object, is
	 * passed to firePropertyChange.
	 */
	private void setSelectedEventHeader(EventHeader newHeader) {
		if (this.selectedEventHeader == null && newHeader == null) {
			return;
		}

		EventHeader oldValue = this.selectedEventHeader;
		this.selectedEventHeader = newHeader;
		firePropertyChange("selectedEventHeader", oldValue, //$NON-NLS-1$
				this.selectedEventHeader);
	}

	public EventHeader getSelectedEventHeader() {
		return selectedEventHeader;
	}

	public int getTriggerStatus() {
		return triggerStatus;
	}

	/**
	 * Called from TriggerStatus, including from its link callback.
	 */
	private void setTriggerStatus(int triggerStatus) {
		if (this.triggerStatus == triggerStatus) {
			return;
		}

		int oldValue = this.triggerStatus;
		this.triggerStatus = triggerStatus;
		firePropertyChange("triggerStatus", //$NON-NLS-1$
				Integer.valueOf(oldValue), Integer.valueOf(triggerStatus));
	}

	public void setLockSelectedProperty(boolean lock) {
		if (this.lockSelectedProperty == lock) {
			return;
		}

		this.lockSelectedProperty = lock;
		firePropertyChange("lockSelectedProperty", !lock, lock);
	}

	public boolean isLockSelectedProperty() {
		return lockSelectedProperty;
	}

	/**
	 * The identity check means only a different channel object goes on to the events below.
	 */
	private void setEAVChannel(EAVChannel eavChannel) {
		if (this.eavChannel == eavChannel) {
			return;
		}

		EAVChannel oldValue = this.eavChannel;
		this.eavChannel = eavChannel;
		// An event between equal channels (same description) is dropped, so the old one is first reported gone.
		if (oldValue != null && oldValue.equals(eavChannel)) {
			firePropertyChange("eavChannel", oldValue, null); //$NON-NLS-1$
			oldValue = null;
		}
		firePropertyChange("eavChannel", oldValue, this.eavChannel); //$NON-NLS-1$
	}

	public EAVChannel getEAVChannel() {
		return eavChannel;
	}

	/**
	 * The old channel is disconnected before it is replaced, so every setter that passes null also
	 * releases it.
	 */
	private void setVideoChannel(VideoChannel videoChannel) {
		if (this.videoChannel == videoChannel) {
			return;
		}

		if (this.videoChannel != null) {
			this.videoChannel.disconnect();
		}

		VideoChannel oldValue = this.videoChannel;
		this.videoChannel = videoChannel;
		firePropertyChange("videoChannel", oldValue, //$NON-NLS-1$
				this.videoChannel);
	}

	public VideoChannel getVideoChannel() {
		return videoChannel;
	}

	/**
	 * Built on first use with one thread; rejected tasks are dropped silently, and exceptions
	 * thrown by a task are reported to the engine from afterExecute.
	 */
	ThreadPoolExecutor getDismissableExecutor() {
		if (dismissableExecutor == null) {
			ThreadFactory factory = new TINEThreadFactory("TINE-VideoEvent",
					false, true);
			dismissableExecutor = new ThreadPoolExecutor(1, 1, 0,
					TimeUnit.NANOSECONDS,
					new DismissableBlockingQueue(2, true), factory,
					(r, e) -> {
					}) {

				@Override
				protected void afterExecute(
						Runnable r, Throwable t) {
					super.afterExecute(r, t);
					if (t != null) {
						engine.reportException(t);
					}
				}
			};
		}

		return dismissableExecutor;
	}

	/**
	 * A frame above 0 reads property "<property>.<frame>", e.g. "IMG" with frame 3 reads "IMG.3";
	 * 0 or less reads the plain property.
	 */
	IMAGE getVideoData(String eventTrigger, String deviceContext,
			String deviceServer, String device, String property,
			double startTime, double endTime, int frame, EventHeader header) {

		engine.reportMessage("", false);
		if (frame <= 0) {
			return connector.getArchiveImageData(eventTrigger,
					deviceContext, deviceServer, property, device,
					header, startTime, endTime);

		} else {
			return connector.getArchiveImageData(eventTrigger,
					deviceContext, deviceServer, property + "." + frame, //$NON-NLS-1$
					device, header, startTime, endTime);
		}
	}

	/**
	 * Shares the loading counter with DataLoader, decrementing it on both success and failure, so
	 * NORMAL is set only when no load remains.
	 */
	EventData getData(String channelDescription, String eventTrigger,
			String deviceContext, String deviceServer, String device,
			String property, double startTime, double endTime,
			int frame, EventHeader header) {

		engine.getStateMachine().setState(
				State.ApplicationState.LOADING_DATA,
				"Loading data for " + channelDescription);
		loading.incrementAndGet();

		TDataType data = null;
		engine.reportMessage("", false);
		if (frame <= 0) {
			data = connector.getArchiveData(eventTrigger, deviceContext,
					deviceServer, property, device, header, startTime,
					endTime);

		} else {
			data = connector.getArchiveData(eventTrigger, deviceContext,
					deviceServer, property + "." + frame, device, header, //$NON-NLS-1$
					startTime, endTime);
		}

		if (data != null) {

			Object d = null;

			// int arrays are copied as int[]; double and float arrays are read into double[].
			if (data.getDataObject() instanceof int[]) {

				d = new int[data.getCompletionLength()];
				data.getData((int[]) d);

			} else if (data.getDataObject() instanceof double[]
					|| data.getDataObject() instanceof float[]) {

				d = new double[data.getCompletionLength()];
				data.getData((double[]) d);

			} else if (data.getFormat() == 57
					|| data.getFormat() == 8
					|| data.getFormat() == 9
					|| data.getFormat() == 13
					|| data.getFormat() == 36) {

				// String-like formats are read element by element
				d = new String[data.getCompletionLength()];
				data.getData((String[]) d);

			} else {
				// Any other format becomes a one-element array holding the data's text form.
				d = new String[] { data.toString() };
			}

			int fire = loading.decrementAndGet();
			if (fire == 0) {
				engine.getStateMachine().setState(
						State.ApplicationState.NORMAL,
						"Archived data for " + channelDescription
								+ " loaded.");

			}

			engine.reportMessage("", false);

			return new EventData(d, data.getDataTimeStamp(),
					data.getSystemDataStamp());
		}

		// Data load failed.

		int fire = loading.decrementAndGet();
		if (fire == 0) {
			engine.getStateMachine().setState(
					State.ApplicationState.NORMAL,
					"No data for " + channelDescription + ".");

		}

		return null;
	}
	
	/**
	 * The old and new values are the query strings from isImportantContextsOnly; the context list
	 * is reloaded asynchronously.
	 */
	public void setImportantContextsOnly(boolean importantContextsOnly) {
		if (this.importantContextsOnly == importantContextsOnly)
			return;

		String oldValue = this.isImportantContextsOnly();
		this.importantContextsOnly = importantContextsOnly;
		engine.getExecutorService().execute(() -> {
			this.setDeviceContexts(TQuery.getContexts("EVENTS", isImportantContextsOnly()));
		});
		firePropertyChange("importantContextsOnly", //$NON-NLS-1$
				oldValue, isImportantContextsOnly());
	}
	
	/**
	 * Returns the filter keyword for TQuery.getContexts rather than a boolean.
	 */
	public String isImportantContextsOnly() {
		if (importantContextsOnly)
			return "IMPORTANT";
		else
			return "ALL";
	}
	
}
