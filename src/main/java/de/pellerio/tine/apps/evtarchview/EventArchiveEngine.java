package de.pellerio.tine.apps.evtarchview;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.EventArchiveViewer;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.Utilities;
import de.pellerio.tine.apps.common.util.DataWriter;
import de.pellerio.tine.apps.common.util.EventHeader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * The <code>EventArchiveEngine</code> extends the {@link DefaultApplicationService} and serves as link between the
 * TINE Archive API, the {@link Selector} and the {@link EventArchiveViewer} application.
 * 
 */
public class EventArchiveEngine extends DefaultApplicationService<EAVChannel> {

    private String lastMessage = null;
    private Selector selector;
    private EventArchiveViewer application;

    public EventArchiveEngine(EventArchiveViewer app) {
        this.application = app;
    }

    @Override
    protected EventArchiveViewer getApplication() {
        return application;
    }

    /**
     * Lazy method to create the selector.
     * 
     * @return - the result
     */
    public Selector getSelector() {
        // Created on first use and bound to this engine. There is no synchronization, so call it
        // from one thread.
        if (selector == null) {
            selector = new Selector(this);
        }
        return selector;
    }

    @Override
    public void setSelectedDateSpan(DateSpan span) {
        if (span == null) {
            return;
        }
        if (selectedDateSpan != null) {
            if (span != null) {
                long a = selectedDateSpan.getFinishingDate().getTime();
                long b = span.getFinishingDate().getTime();
                long delta = Math.abs(a - b);

                // A new span is ignored when its start is identical and its finish lies within 5 s
                // of the current one. For example, finishes at 12:00:00.000 and 12:00:04.999
                // differ by 4999 ms and are ignored, while a 5000 ms difference triggers a reload.
                if ((delta < 5000L) && (selectedDateSpan.getStartingDate().getTime() == span.getStartingDate().getTime())) {
                    return;
                }
            }
        } else if (span == null) {
            return;
        }
        // Counts every accepted span change. wasDateSpanChangedByUser relies on this count.
        dateSpanWasChanged++;
        DateSpan oldValue = selectedDateSpan;
        this.selectedDateSpan = span;
        // Order matters here: listeners get the new span first, then the state switches to
        // LOADING_DATA, and only then does the selector start loading.
        setLiveSpan(span.getTimeSpan());
        firePropertyChange("selectedDateSpan", oldValue, this.selectedDateSpan);
        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to load data.");
        getSelector().loadEvents();
    }

    private int dateSpanWasChanged = 0;

    /**
     * Returns if the user has changed the {@link DateSpan} manually, in case the {@link #getSelector()} has manually selected one.
     * 
     * @return - the result
     */
    public boolean wasDateSpanChangedByUser() {
        // True only from the second accepted change on. The first change is taken as the
        // selector's own automatic choice.
        return dateSpanWasChanged > 1;
    }

    /**
     * Returns last reported message to the user.
     * 
     * @return - the message
     */
    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Sets the last message and fires a property change if it differs.
     * 
     * @param lastMessage
     *            - the message
     */
    void setLastMessage(String lastMessage) {
        // Objects.equals covers null on either side, so null to null fires no event either.
        if (Objects.equals(this.lastMessage, lastMessage)) {
            return;
        }
        String old = this.lastMessage;
        this.lastMessage = lastMessage;
        firePropertyChange("lastMessage", old, this.lastMessage);
    }

    /**
     * The logbook context based on the currently selected device context.
     *
     * @return the default logbook context
     */
    public String getDefaultLogbookContext() {
        return getSelector().getSelectedDeviceContext();
    }

    /**
     * The name of the log file.
     */
    protected String getLogFileName() {
        return "EventArchiveViewer.log";
    }

    /**
     * Property key to identify context for the engine. Used by {@link #applyParameters(String[])}. 
     */
    public static final String PRP_CONTEXT = "eav.context";
    
    /**
     * Same as {@link #PRP_CONTEXT}, but for the event context.
     */
    public static final String PRP_EVENT_CONTEXT = "eav.eventcontext";

    /**
     * Same as {@link #PRP_CONTEXT}, but for device server.
     */
    public static final String PRP_DEVICE_SERVER = "eav.server";

    /**
     * Same as {@link #PRP_CONTEXT}, but for device.
     */
    public static final String PRP_DEVICE = "eav.device";

    /**
     * Same as {@link #PRP_CONTEXT}, but for property.
     */
    public static final String PRP_PROPERTY = "eav.property";

    /**
     * Saves the provided channels into the provided file.
     */
    public void storeChannels(File f, EAVChannel... cs) {
        // Either outcome is reported to the message handler, with true on success and false after
        // an IOException.
        try {
            DataWriter.storeChannelVisibleData(f, cs, getSelectedLocale());
            getMessageHandler().dataStored(cs, f.getAbsolutePath(), true);
        } catch (IOException exc) {
            reportException(exc);
            getMessageHandler().dataStored(cs, f.getAbsolutePath(), false);
        }
    }

    /**
     * Adapted message reporting to implement a logging capability of the last message.
     */
    @Override
    public void reportMessage(String message, boolean isStatus) {
        // Every message reaches the base class. A property change fires only when the text differs
        // from the previous one.
        super.reportMessage(message, isStatus);
        setLastMessage(message);
    }

    /**
     * Convenience method used to store the selection only from the {@link EAVChannel}s
     */
    public void storeSelectedChannel(File f, EAVChannel[] channels) {
        // Null or empty input writes nothing and is reported as a failed store. f must still be
        // non-null.
        if (channels == null || channels.length == 0) {
            getMessageHandler().dataStored(channels, f.getAbsolutePath(), false);
            return;
        }
        // Only the first channel whose header equals the selected event header is stored. Without
        // a selected header, or without a match, the store is reported as failed.
        EventHeader eh = getSelector().getSelectedEventHeader();
        if (eh != null) {
            for (EAVChannel c : channels) {
                if (c.getHeaderInfo().equals(eh)) {
                    storeChannels(f, c);
                    return;
                }
            }
        }
        getMessageHandler().dataStored(channels, f.getAbsolutePath(), false);
    }
    
    
    /**
     * Applies the parameters provided to the application.
     * @param args - the input parameters to use
     */
    public void applyParameters(String[] args) {
        // The PRP_* constants name the keys this map may carry for the selector.
        Map<String, String> properties = Utilities.argsToParameters(args, System.getProperties(), PRP_CONTEXT);
        getSelector().searchAndSelectStuff(properties);
    }    
}
