package de.pellerio.tine.apps.alarmview;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The class Alarm. It contains all information about a TINE
 * alarm.
 *
 */
public class Alarm implements Comparable<Alarm> {

    private final String device;
    private final String error;
    private final int severity;
    private final long pureTime;
    private final Date time;
    private final long pureStartTime;
    private final Date startTime;
    private final int casCode;
    private final String alarmDescriptor;
    private final String system;
    private final String context;
    private final String server;
    private final Severity visibleSeverity;
    private final boolean isActive;
    private final boolean isTransient;
    private final int alarmRegion;
    
    private final TAlarmMessage message;
    private String alarmData;
    private long duration;
    private String text;
    private String comment;
    private String caller;
    private List<Alarm> alarmHistory;
    private AlarmDefinition definition;

    private boolean selected = false;
    private List<Consumer<Void>> listeners = new ArrayList<Consumer<Void>>();

    private boolean refreshRequired = false;
    private boolean durationSetByParent = false;
    private boolean manipulateDuration = true;
    
    //for disable alarms
    private boolean disabledAlarmActive;
    
    public Alarm(String context, String system, TAlarmMessage message, Severity visibleSeverity, boolean manipulateDuration, boolean isDisabledAlarmActive) {
        this.message = message;
        this.alarmRegion = message.getAlarmMask();
        this.context = context;
        this.system = system;
        this.visibleSeverity = visibleSeverity;
        alarmHistory = new ArrayList<>(20);   
        this.manipulateDuration = manipulateDuration;
        this.disabledAlarmActive = isDisabledAlarmActive;
        

        device = message.getDevice();
        server = message.getServer();
        error = message.getAlarmTag();
        severity = message.getAlarmSeverity();
        pureTime = message.getTimeStamp();
        time = new Date(pureTime);
        pureStartTime = message.getStartTime();
        startTime = new Date(pureStartTime);
        casCode = message.getAlarmCode();
        alarmDescriptor = message.getAlarmDescriptorAsString().trim();
        isActive = message.isActive();
        isTransient = message.isTransient();
        
        // False only for transient alarms, which then never refresh their duration.
        this.refreshRequired = this.calculateDuration();        
    }
    
    /**
     * Check if the alarm is a disabled active alarm
     * @return true, if the alarm was disabled
     */
    public boolean isDisabledAlarmActive() {
        return disabledAlarmActive;
    }

    /**
     * Adds a new alarm to the history of this alarm.
     * 
     * @param a the alarm to add
     */
    public synchronized void addHistory(Alarm a) {
        //never accept alarm that is the same object
        //or an alarm that is "total" equal
        if (a == this || this.totalyEquals(a)) {
            return;
        }
        if (!addIfLittleDifferent(alarmHistory, a)) {
            return;
        }
        // Only a history entry actually added is linked; duplicates return earlier without
        // touching parents.
        int size = alarmHistory.size();
        a.setParent(this);
        if (size == 1) {
            return;
        }
        // The previous newest history entry now takes the just-added alarm as its parent, so each
        // entry's duration can be closed by the next alarm in the chain.
        alarmHistory.get(size - 2).setParent(a);
    }

    /**
     * Only entries still refreshing with manipulated duration and the same start time accept a
     * parent. The duration becomes the parent's time stamp minus this start time, e.g. start 1000
     * and parent time 61000 give 60000 ms.
     */
    private void setParent(Alarm parent) {
        if (!this.refreshRequired) {
            return;
        }
        if (!this.manipulateDuration) {
            return;
        }
        //check for the same start time
        if (parent.pureStartTime != this.pureStartTime) {
            return;
        }
        this.duration = parent.pureTime - this.pureStartTime;
        if (!parent.isActive) {
            // An inactive parent takes over the same duration, since it marks the end of the
            // alarm.
            parent.duration = this.duration;
        }
        this.durationSetByParent = true;
        // A parent stamped before this start would give a negative span, so elapsed time up to now
        // is used instead.
        if (this.duration < 0) {
            this.duration = System.currentTimeMillis() - this.pureStartTime;
        }
        this.fireAlarmChanged();
    }

    public synchronized void setHistory(List<Alarm> alarm) {
        this.alarmHistory.addAll(alarm);
    }

    /**
     * Returns the live list, not a copy; callers should hold this alarm's lock while iterating.
     */
    public synchronized List<Alarm> getHistory() {
        return this.alarmHistory;
    }

    /**
     * Adds an alarm to a list, unless the list already
     * contains a "totaly equal" alarm.
     * 
     * @param list
     * @param alarm
     * @return true, if the alarm was added
     */
    private boolean addIfLittleDifferent(List<Alarm> list, Alarm alarm) {
        for (Alarm a : list) {
            if (a.totalyEquals(alarm)) {
                return false;
            }
        }
        list.add(alarm);
        return true;
    }

    /**
     * Counts this alarm plus its history, matching the index range of getHistoryAlarm.
     */
    public int getHistoryCount() {
        return alarmHistory.size() + 1;
    }

    /**
     * Index 0 is this alarm and higher indexes walk back from the newest history entry. With 3
     * entries, index 1 gives entry 2, index 3 gives entry 0, and index 4 gives null.
     */
    public synchronized Alarm getHistoryAlarm(int index) {
        if (index == 0) {
            return this;
        }
        if (alarmHistory.size() - index < 0) {
            return null;
        }
        return alarmHistory.get(alarmHistory.size() - index);
    }

    /**
     * Returns the alarm data as a String or an empty String "" 
     * (if no data is attached).
     * 
     * @return the trimmed alarm data or ""
     */
    public String getAlarmData() {
        // Lazily caches the trimmed data text; "" stands for no data, so the cache is computed
        // only once.
        if (alarmData == null) {
            TDataType data = message.getAlarmData();
            if (data == null || data.getDataObject() == null) {
                alarmData = "";
            } else {
                alarmData = data.toString();
                if (alarmData != null) {
                    alarmData = alarmData.trim();
                }
            }
        }
        return alarmData;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * A copy of this alarm that lasts the given milliseconds from its start, e.g. for overlapping
     * alarms merged into one range; it is not refreshed.
     */
    public Alarm clone(long duration) {
        Alarm a = new Alarm(context, system, message, visibleSeverity, false, disabledAlarmActive);
        a.duration = duration;
        a.refreshRequired = false;
        a.durationSetByParent = true;
        a.alarmData = alarmData;
        a.text = text;
        a.comment = comment;
        a.definition = definition;
        return a;
    }

    public String getDevice() {
        return device;
    }

    public String getError() {
        return error;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getSeverity() {
        return severity;
    }

    public Date getTime() {
        return time;
    }

    public int getCasCode() {
        return casCode;
    }

    public String getAlarmDescriptor() {
        return alarmDescriptor;
    }

    public String getSystem() {
        return system;
    }

    public String getContext() {
        return context;
    }

    public String getServer() {
        return server;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Alarm)) {
            return false;
        }
        Alarm a = (Alarm) obj;
        return ((this.casCode == a.casCode)
                && (this.device.equals(a.device))
                && (this.server.equals(a.server))
                && (this.system.equals(a.system)));
    }
    
    /**
     * Checks, if start time, cas code, device name, server name and system
     * are equals. 
     * Note: Severity and other properties are not considered.
     * 
     * @param a the alarm to compare with
     * @return true, if start time, cas code, device, server und system are equal
     */
    public boolean equalsIncludeStartTime(Alarm a) {
        return this.equals(a) && a.pureStartTime == this.pureStartTime;
    }

    /**
     * Uses a subset of the fields equals compares, so equal alarms always get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(casCode, device, server);
    }

    /**
     * Orders higher severity first, then newer time stamps and start times, then names and codes
     * in descending order. Text counts only when both alarms have it. On a full tie, an active
     * alarm sorts before an inactive one.
     */
    @Override
    public int compareTo(Alarm o) {
        int i = (o.severity - severity);
        if (i != 0) return i;
        i = o.time.compareTo(time);
        if (i != 0) return i;
        i = o.startTime.compareTo(startTime);
        if (i != 0) return i;
        i = o.context.compareTo(context);
        if (i != 0) return i;
        i = o.system.compareTo(system);
        if (i != 0) return i;
        i = o.server.compareTo(server);
        if (i != 0) return i;
        i = o.device.compareTo(device);
        if (i != 0) return i;
        i = o.casCode - casCode;
        if (i != 0) return i;
        i = o.alarmDescriptor.compareTo(alarmDescriptor);
        if (i != 0) return i;
        i = o.error.compareTo(error);
        if (i != 0) return i;
        if (o.text != null && text != null) {
            i = o.text.compareTo(text);
            if (i != 0) return i;
        }
        if (o.isActive == this.isActive) return 0;
        if (o.isActive && !this.isActive) return 1;        
        return -1;
    }

    /**
     * Totaly equals means: The alarm has the same device, error tag,
     * the same cas code, the same severity, the same time stamps, the same 
     * descriptor, CAS system, context, the same server, the same active
     * state and equal alarm data.
     * 
     * @param a the alarm to compare with
     * @return true, if all these properties are equal
     */
    public boolean totalyEquals(Alarm a) {
        // Alarm data is compared through getAlarmData, so the lazy cache is filled before use.
        return (this.device.equals(a.device)
                && this.error.equals(a.error)
                && (this.severity == a.severity)
                && (this.time.equals(a.time))
                && (this.startTime.equals(a.startTime))
                && (this.casCode == a.casCode)
                && (this.alarmDescriptor.equals(a.alarmDescriptor))
                && (this.system.equals(a.system))
                && (this.context.equals(a.context))
                && (this.server.equals(a.server))
                && (this.isActive == a.isActive)
                && Objects.equals(this.getAlarmData(), a.getAlarmData()));
    }

    void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Calculates the duration of the alarm.
     * 
     * @return false for transient alarms, true otherwise
     */
    private boolean calculateDuration() {
        // Transient alarms have no duration and never need refreshing.
        if (isTransient()) {
            this.duration = 0;
            return false;
        }
        // When start time equals time stamp, no end is known yet, so the duration grows with the
        // clock. At 1,200,000 ms (20 minutes) further refreshing stops.
        if (this.pureStartTime == this.pureTime && this.manipulateDuration) {
            this.duration = System.currentTimeMillis() - this.pureStartTime;
            if (this.duration >= 1000 * 60 * 20) {
                this.refreshRequired = false;
            }
            return true;
        }
        this.duration = this.pureTime - this.pureStartTime;
        return true;
    }

    /**
     * Skips alarms whose duration a following history entry has already fixed, so the live clock
     * cannot overwrite it.
     */
    boolean refreshDuration() {
        if (!this.refreshRequired) {
            return false;
        }
        if (this.durationSetByParent) {
            return false;
        }
        boolean b = this.calculateDuration();
        if (b) {
            this.fireAlarmChanged();
        }
        return b;
    }

    boolean isActive() {
        return this.isActive;
    }

    void setDefinition(AlarmDefinition definition) {
        this.definition = definition;
    }

    AlarmDefinition getDefinition() {
        return this.definition;
    }

    /**
     * True once the time stamp is older than 7,200,000 ms (2 hours). Otherwise the history is
     * pruned of such entries through a copied array, so removal does not disturb the iteration.
     */
    synchronized boolean isNonRecent() {
        long time = System.currentTimeMillis();
        if (time - getPureTime() > 1000 * 60 * 120) {
            fireAlarmChanged();
            return true;
        }
        if (alarmHistory.size() > 0) {
            Alarm[] hist = alarmHistory.toArray(new Alarm[alarmHistory.size()]);
            for (int i = 0; i < hist.length; i++) {
                if (hist[i].isNonRecent()) {
                    final Alarm h = hist[i];
                    alarmHistory.removeIf(x -> x == h);
                }
            }
            fireAlarmChanged();
        }
        return false;
    }

    /**
     * Non-transient alarms always count as non-recent here. Transient ones stay recent for 20, 10
     * or 5 minutes after start by visible severity, and other severities never stay recent.
     */
    synchronized boolean isNonRecentTransient() {
        if (!isTransient) {
            return true;
        }
        long time = System.currentTimeMillis();
        //at most 20 minutes
        if (visibleSeverity == Severity.Fatal && time - pureStartTime <= 1000 * 60 * 20) {
            return false;
        }
        //at most 10 minutes
        if (visibleSeverity == Severity.Error && time - pureStartTime <= 1000 * 60 * 10) {
            return false;
        }
        //at most 5 minutes
        if (visibleSeverity == Severity.Warning && time - pureStartTime <= 1000 * 60 * 5) {
            return false;
        }
        return true;
    }

    public void addAlarmListener(Consumer<Void> l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeAlarmListener(Consumer<Void> l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners without blocking or breaking the loop.
     */
    private void fireAlarmChanged() {
        Consumer<Void>[] list = null;
        synchronized (listeners) {
            list = new Consumer[listeners.size()];
            listeners.toArray(list);
        }
        for (int i = 0; i < list.length; i++) {
            list[i].accept(null);
        }
    }

    long getPureTime() {
        return this.pureTime;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isTransient() {
        return this.isTransient;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCaller() {
        return caller;
    }

    public int getAlarmRegion() {
        return this.alarmRegion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(120);
        sb.append("server=").append(server);
        sb.append("\ndevice=").append(device);
        sb.append("\ncasCode=").append(casCode);
        sb.append("\nstartTime=").append(this.getStartTime());
        sb.append("\ntime=").append(this.getTime());
        sb.append("\nactive=").append(this.isActive);
        return sb.toString();
    }
}
