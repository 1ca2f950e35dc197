/*
 * Holds the event browser's selection state: the available contexts, the chosen context, event
 * context and device server, the loaded events, the selected index and that event's comment. Each
 * change is published as a property change. Setters compare against the current value and return
 * early, so listeners hear only real changes. Archive work runs as Runnables on the engine's
 * executor. CommentLoader fetches one comment, EventsLoader queries event numbers for a date span
 * and builds a sorted Event array, and SendComment posts a comment and then reloads it. Picking a
 * context clears the selections below it, and picking an event index starts comment and channel
 * reloads.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.apps.common.util.EventArchiveConnector.TooManyEventsException;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.evtarchview.Comment;
import de.pellerio.tine.apps.evtarchview.Comment.Status;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Selector extends PropertyChangeSupportAdapter {

	/**
	 * Created on first use by getConnector.
	 */
	private EventArchiveConnector connector;

	/**
	 * Fetches the archive comment of one event and stores it through setSelectedEventComment. A
	 * missing context or event context clears the comment instead.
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
			if (context == null || eventContext == null) {
				setSelectedEventComment(null);
				return;
			}
			setSelectedEventComment(getConnector().getArchiveComment(context, eventContext, event));
		}

	}

	/**
	 * Context, trigger and event are captured at construction, so selection changes made while the
	 * task waits in the queue do not change what it sends.
	 */
	private class SendComment implements Runnable {

		private final String selectedDeviceContext;
		private final String selectedEventContext;
		private final String comment;
		private final int event;

		public SendComment(String context, String trigger, int event, String comment) {
			this.selectedDeviceContext = context;
			this.selectedEventContext = trigger;
			this.comment = comment;
			this.event = event;
		}

		@Override
		public void run() {
			// The state is always set back to NORMAL afterwards, whether the send succeeded or an
			// exception was reported. The guard reads the event captured at construction.
			engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Preparing to send comment.");
			try {
				if (selectedDeviceContext != null && selectedEventContext != null && event >= 0) {
					engine.reportMessage("", false);
					connector.sendHeaderComment(selectedDeviceContext, selectedEventContext, event, comment);
					// The comment is reloaded on the same worker thread right after sending, so
					// the shown comment is whatever the archive now holds.
					new CommentLoader(selectedDeviceContext, selectedEventContext, event).run();
				}
			} catch (Exception e) {
				engine.reportException(e);
			}
			engine.getStateMachine().setState(ApplicationState.NORMAL, "Comment sent.");
		}

	}

	/**
	 * Loads the events for a date span, either for one trigger or device server, or for every
	 * component of the "all" configuration.
	 */
	private class EventsLoader implements Runnable {

		private final String context;
		private final String eventContext;
		private final String deviceServer;
		private final DateSpan span;
		private final ConfigurationComponent[] components;
		private final int numberOfEvents;

		public EventsLoader(String context, String deviceServer, String eventContext, DateSpan span,
				ConfigurationComponent[] components, int numberOfEvents) {
			this.span = span;
			this.context = context;
			this.eventContext = eventContext;
			this.deviceServer = deviceServer;
			this.components = components;
			this.numberOfEvents = numberOfEvents;
		}

		@Override
		public void run() {
			// Loading needs a context plus either an event context or a device server; otherwise
			// the event list is cleared.
			if (context == null || (eventContext == null && deviceServer == null)) {
				setEvents(null);
				return;
			}
			engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading events.");
			try {
				engine.reportMessage("", false);
				int[] events = null;
				Event evs[] = new Event[0];
				// Without components, the event context is queried, or the device server when no
				// event context is set. Each number becomes an Event with no component, sorted by
				// Event's natural order.
				if (components == null) {
					if (eventContext != null) {
						events = getConnector().getEventList(context, eventContext,
								Utilities.toTineTime(span.getStartingDate().getTime()),
								Utilities.toTineTime(span.getFinishingDate().getTime()), numberOfEvents);
					} else if (deviceServer != null) {
						events = getConnector().getEventList(context, deviceServer,
								Utilities.toTineTime(span.getStartingDate().getTime()),
								Utilities.toTineTime(span.getFinishingDate().getTime()), numberOfEvents);
					}
					if (events != null) {
						evs = Arrays.stream(events).mapToObj(e -> new Event(e, eventToString(e), null)).sorted().toArray(Event[]::new);
					}
				} else {
					// each trigger is queried only once, even if several components share it
					final List<String> loadedTriggers = new ArrayList<>();
					// Each Event keeps the component whose trigger produced it, so selecting it
					// later also selects that component.
					final List<Event> list = new ArrayList<>(1000);
					for (final ConfigurationComponent c : components) {
						if (!loadedTriggers.contains(c.getTrigger())) {
							events = getConnector().getEventList(context, c.getTrigger(),
									Utilities.toTineTime(span.getStartingDate().getTime()),
									Utilities.toTineTime(span.getFinishingDate().getTime()), numberOfEvents);
							loadedTriggers.add(c.getTrigger());
							if (events != null) {
								list.addAll(Arrays.stream(events).mapToObj(e -> new Event(e, eventToString(e), c))
										.collect(Collectors.toList()));
							}
						}

					}
					evs = list.toArray(new Event[list.size()]);
					// The merged results of several triggers are sorted together into one list.
					Arrays.sort(evs);
				}
				setEvents(evs);
				if (evs.length == 0) {
					engine.getStateMachine().setState(ApplicationState.NORMAL,
							String.format("No events loaded for context %s and trigger %s.", context, eventContext));
				} else {
					engine.getStateMachine().setState(ApplicationState.NORMAL, "Events loaded.");
				}
			} catch (TooManyEventsException e) {
				// The warning dialog is queued on the Swing thread because this runs on a worker
				// thread. The events are then cleared.
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(engine.getApplication(),
						e.getMessage() + "\nIncrease the number of events or narrow the selected timespan.",
						"Error Loading Events", JOptionPane.WARNING_MESSAGE));
				setEvents(null);
				engine.getStateMachine().setState(ApplicationState.NORMAL, "Loading events failed.");
			}
		}

	}

	/**
	 * -1 means no event is selected, and every index read is bounds-checked against events.
	 */
	private int selectedEventIndex = -1;
	private String selectedEventComment;
	private String[] availableContexts;
	private String selectedContext;
	private String selectedEventContext;
	private String selectedDeviceServer;
	private Event[] events = new Event[0];
	/**
	 * Upper limit passed to each archive event query.
	 */
	private int numberOfEvents = 5000;
	private boolean importantContextsOnly = true;
	/**
	 * Holds a pending selection from parameters, keyed "trv.machine", until contexts are known.
	 */
	private final Map<String, String> predefinedSelection = new HashMap<>();
	private TRVEngine engine;

	Selector(TRVEngine engine) {
		super(false);
		this.engine = engine;
	}

	public void setImportantContextsOnly(boolean importantContextsOnly) {
		if (this.importantContextsOnly == importantContextsOnly) {
			return;
		}
		// The filter strings "IMPORTANT" and "ALL" are used as the old and new values of the fired
		// event.
		final String oldValue = isImportantContextsOnly();
		this.importantContextsOnly = importantContextsOnly;
		// The reload runs asynchronously, so new contexts arrive after this property event has
		// fired.
		reloadContexts();
		firePropertyChange("importantContextsOnly", oldValue, isImportantContextsOnly());
	}

	/**
	 * Returns the context filter used when querying the available contexts.
	 */
	public String isImportantContextsOnly() {
		if (importantContextsOnly) {
			return "IMPORTANT";
		}
		return "ALL";
	}

	EventArchiveConnector getConnector() {
		if (connector == null) {
			connector = new EventArchiveConnector(engine);
		}
		return connector;
	}

	/**
	 * Parameters are merged. The machine context is applied at once only if contexts are already
	 * loaded; otherwise it waits for a later setSelectedContext call.
	 */
	void searchAndSelectStuff(final Map<String, String> params) {
		predefinedSelection.putAll(params);
		if (availableContexts != null && predefinedSelection.get("trv.machine") != null) {
			setSelectedContext(predefinedSelection.remove("trv.machine"));
		}
	}

	public void reloadContexts() {
		engine.getExecutorService().execute(() -> setAvailableContexts(TQuery.getContexts("EVENTS", isImportantContextsOnly())));
	}

	private void setAvailableContexts(final String[] contexts) {
		if (contexts != null) {
			// Sorting in place before comparing means the same set in another order counts as no
			// change. Arrays.equals also treats two nulls as equal.
			Arrays.sort(contexts);
		}
		if (Arrays.equals(availableContexts, contexts)) {
			return;
		}
		final String[] oldValue = this.availableContexts;
		this.availableContexts = contexts;
		firePropertyChange("availableContexts", oldValue, this.availableContexts);
	}

	public String[] getAvailableContexts() {
		return availableContexts;
	}

	public void setSelectedContext(String context) {
		// a predefined selection takes precedence once the contexts are known
		final String preContext = predefinedSelection.remove("trv.machine");
		if (preContext != null && availableContexts != null) {
			// The key was removed above, so this recursive call takes the normal path below.
			setSelectedContext(preContext);
			return;
		}
		if (Objects.equals(this.selectedContext, context)) {
			return;
		}
		final String oldValue = this.selectedContext;
		// Device server, event context and events are cleared before the new context is stored.
		// The event context is cleared without starting a load.
		setSelectedDeviceServer(null);
		setSelectedEventContext(null, false);
		setEvents(null);
		this.selectedContext = context;
		firePropertyChange("selectedContext", oldValue, this.selectedContext);
		setEvents(null);
		// The new context is pushed to the advanced and configuration selectors.
		engine.getAdvancedSelector().setSelectedDeviceContext(selectedContext);
		engine.getConfigSelector().setSelectedDeviceContext(selectedContext);
	}

	public String getSelectedContext() {
		return selectedContext;
	}

	public void setSelectedEventContext(String context) {
		setSelectedEventContext(context, true);
	}

	/**
	 * loadEvents=false lets setSelectedContext clear the trigger without starting an archive
	 * query.
	 */
	public void setSelectedEventContext(String context, boolean loadEvents) {
		if (Objects.equals(this.selectedEventContext, context)) {
			return;
		}
		final String oldValue = this.selectedEventContext;
		this.selectedEventContext = context;
		firePropertyChange("selectedEventContext", oldValue, this.selectedEventContext);
		if (loadEvents) {
			loadEvents();
		}
		engine.getAdvancedSelector().setSelectedEventContext(selectedEventContext);
		// The comment is reloaded for the current index against the new event context, using
		// whatever events array is present now.
		if (events != null && events.length > selectedEventIndex && selectedEventIndex >= 0) {
			engine.getExecutorService()
					.execute(new CommentLoader(selectedContext, selectedEventContext,
							events[selectedEventIndex].getEvent()));
		}
	}

	public String getSelectedEventContext() {
		return selectedEventContext;
	}

	public void setSelectedEventIndex(int selectedEventIndex) {
		if (this.selectedEventIndex == selectedEventIndex) {
			return;
		}
		final int oldValue = this.selectedEventIndex;
		this.selectedEventIndex = selectedEventIndex;
		firePropertyChange("selectedEventIndex", oldValue, this.selectedEventIndex);
		reloadChannelsForSelectedIndex();
		final Event event = getTrueSelectedEvent();
		// Events loaded for the "all" configuration carry a component, which is then selected in
		// the configuration selector.
		if (event != null && event.getConfigurationComponent() != null) {
			engine.getConfigSelector().setSelectedConfigurationComponent(event.getConfigurationComponent(), false);
		}
	}

	private void reloadChannelsForSelectedIndex() {
		if (events != null && selectedEventIndex > -1 && selectedEventIndex < events.length) {
			// Event and index are copied into locals so the queued reload uses the values at
			// selection time.
			final int e = events[selectedEventIndex].getEvent();
			final int index = selectedEventIndex;
			engine.getExecutorService().execute(
					new CommentLoader(selectedContext, selectedEventContext, events[selectedEventIndex].getEvent()));
			engine.getExecutorService().execute(() -> engine.reloadChannels(engine.getChannels(), e,
					index, engine.getSelectedDateSpan()));
		}
	}

	public int getSelectedEventIndex() {
		return selectedEventIndex;
	}

	private void setSelectedEventComment(String selectedEventComment) {
		if (Objects.equals(this.selectedEventComment, selectedEventComment)) {
			return;
		}
		final String oldValue = this.selectedEventComment;
		this.selectedEventComment = selectedEventComment;
		firePropertyChange("selectedEventComment", oldValue, this.selectedEventComment);
	}

	public Event[] getEvents() {
		return events;
	}

	public String getSelectedEventAsString() {
		if (selectedEventIndex >= 0 && events != null && selectedEventIndex < events.length) {
			return events[selectedEventIndex].getStringEvent();
		}
		return "N/A";
	}

	public void sendComment(String comment) {
		// The busy state is shown as soon as the send is queued; SendComment sets it again when it
		// starts.
		engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Preparing to send comment.");
		engine.getExecutorService()
				.execute(new SendComment(selectedContext, selectedEventContext, getSelectedEvent(), comment));
	}

	public String eventToString(int event) {
		// Date.toString formats in the JVM's default time zone.
		return new Date(Utilities.toUTC(event)).toString();
	}

	public String getSelectedEventComment() {
		return selectedEventComment;
	}

	private void setEvents(Event[] events) {
		// Arrays.equals treats null and an empty array as different, so clearing a loaded empty
		// list still fires.
		if (Arrays.equals(this.events, events)) {
			return;
		}
		Event oldValue[] = this.events;
		this.events = events;
		firePropertyChange("events", oldValue, this.events);
	}

	public synchronized void loadEvents() {
		final String name = engine.getConfigSelector().getSelectedConfigurationName();
		ConfigurationComponent[] components = null;
		// Only a configuration named "all", in any case, queries every component's trigger;
		// otherwise the current selection is used.
		if ("all".equalsIgnoreCase(name)) {
			components = this.engine.getConfigSelector().getConfigurationComponents();
		}
		engine.getExecutorService()
				.execute(new EventsLoader(selectedContext, selectedDeviceServer, selectedEventContext,
						engine.getSelectedDateSpan(), components, numberOfEvents));
	}

	/**
	 * Uses the component's own context, server and trigger in place of the current selection. A
	 * null component clears the events.
	 */
	public synchronized void loadEvents(ConfigurationComponent component) {
		if (component != null) {
			final String name = engine.getConfigSelector().getSelectedConfigurationName();
			ConfigurationComponent[] components = null;
			if ("all".equalsIgnoreCase(name)) {
				components = this.engine.getConfigSelector().getConfigurationComponents();
			}
			engine.getExecutorService()
					.execute(new EventsLoader(component.getContext(), component.getServer(), component.getTrigger(),
							engine.getSelectedDateSpan(), components, numberOfEvents));
		} else {
			setEvents(null);
		}
	}

	/**
	 * Returns -1 when nothing valid is selected; SendComment skips sending when it gets an event
	 * below 0.
	 */
	int getSelectedEvent() {
		if (events == null || selectedEventIndex < 0) {
			return -1;
		}
		if (events.length <= selectedEventIndex) {
			return -1;
		}
		return events[selectedEventIndex].getEvent();
	}

	public Event getTrueSelectedEvent() {
		if (events == null || selectedEventIndex < 0) {
			return null;
		}
		if (events.length <= selectedEventIndex) {
			return null;
		}
		return events[selectedEventIndex];
	}

	public void setSelectedDeviceServer(String deviceServer) {
		if (Objects.equals(this.selectedDeviceServer, deviceServer)) {
			return;
		}
		final String oldValue = this.selectedDeviceServer;
		this.selectedDeviceServer = deviceServer;
		firePropertyChange("selectedDeviceServer", oldValue, this.selectedDeviceServer);
	}

	/**
	 * Fields are copied first, so a later selection change cannot redirect the deletion.
	 * eventsToDelete holds indexes into that copied array, and only events whose comment parses to
	 * REMOVE are deleted.
	 */
	void deleteEventsForDeletion(int[] eventsToDelete) {
		final String eventContext = selectedEventContext;
		final String deviceContext = selectedContext;
		final Event[] events = this.events;
		engine.getExecutorService().execute(() -> {
			engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Removing events.");
			final String[] comments = loadEventComments(eventContext, deviceContext, eventsToDelete, events);
			for (int i = 0; i < comments.length; i++) {
				final Comment c = new Comment(comments[i]);
				if (c.getStatus() == Status.REMOVE) {
					getConnector().removeEvent(deviceContext, eventContext, events[eventsToDelete[i]].getEvent());
				}
			}
			engine.getStateMachine().setState(ApplicationState.NORMAL, "Events removed.");
		});
	}

	/**
	 * Deletes every listed event not marked KEEP, including events with no status.
	 */
	void deleteEventsForNotKeeping(int[] eventsToDelete) {
		final String eventContext = selectedEventContext;
		final String deviceContext = selectedContext;
		final Event[] events = this.events;
		engine.getExecutorService().execute(() -> {
			engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Removing events.");
			final String[] comments = loadEventComments(eventContext, deviceContext, eventsToDelete, events);
			for (int i = 0; i < comments.length; i++) {
				final Comment c = new Comment(comments[i]);
				if (c.getStatus() != Status.KEEP) {
					getConnector().removeEvent(deviceContext, eventContext, events[eventsToDelete[i]].getEvent());
				}
			}
			engine.getStateMachine().setState(ApplicationState.NORMAL, "Events removed.");
		});
	}

	/**
	 * Returns one comment per index, in the order of eventsToDelete. The array is empty when there
	 * is nothing to delete or a context is missing, so the callers' loops do nothing.
	 */
	private String[] loadEventComments(String eventContext, String deviceContext, int[] eventsToDelete,
			Event[] events) {
		if (eventsToDelete == null || eventsToDelete.length == 0) {
			return new String[0];
		}
		if (deviceContext == null || eventContext == null) {
			return new String[0];
		}
		final String[] comments = new String[eventsToDelete.length];
		for (int i = 0; i < eventsToDelete.length; i++) {
			comments[i] = getConnector().getArchiveComment(deviceContext, eventContext,
					events[eventsToDelete[i]].getEvent());
		}
		return comments;
	}

	public String getSelectedDeviceServer() {
		return selectedDeviceServer;
	}

	public void setNumberOfEvents(int numberOfEvents) {
		if (this.numberOfEvents == numberOfEvents) {
			return;
		}
		final int oldValue = this.numberOfEvents;
		this.numberOfEvents = numberOfEvents;
		firePropertyChange("numberOfEvents", oldValue, this.numberOfEvents);
	}

	public int getNumberOfEvents() {
		return numberOfEvents;
	}

}
