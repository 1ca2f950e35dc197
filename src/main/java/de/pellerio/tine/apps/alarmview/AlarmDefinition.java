package de.pellerio.tine.apps.alarmview;

/**
 * Container for meta information retrieved about a particular alarm.
 */
public class AlarmDefinition {
    /**
     * All fields are final, so a definition does not change after construction, apart from the
     * elements of the regions array.
     */
    private final String tag;
    private final int code;
    private final int region;
    /**
     * The region number and the resolved region names are held independently; nothing here checks
     * that they agree. Stored by reference, possibly null.
     */
    private final String regions[];
    private final String system;
    /**
     * A raw int, not a Severity value; nothing in this class maps it to one.
     */
    private final int severity;
    private final int format;
    /**
     * Not checked against dataText, which carries the data already resolved as text.
     */
    private final int dataSize;
    private final String alarmText;
    private final String deviceText;
    private final String dataText;
    private final String url;
    private final String device;
    private final String server;
    /**
     * A String, unrelated in type to the AlarmData class despite the name.
     */
    private final String alarmData;
    private final String context;

    /**
     * Constructs a definition object containing meta information about an alarm.
     *
     * @param tag        the alarm tag usually shown by device servers.
     * @param code       a code number identifying the alarm.
     * @param region     a region number for classifying alarms.
     * @param regions    the resolved regions.
     * @param context    context of the optional data assigned when the alarm has been initiated.
     * @param system     the alarm system this alarm belongs to.
     * @param server     the name of the source server.
     * @param device     the name of the device the alarm object represents.
     * @param severity   the severity according to {@link Severity}.
     * @param format     format of the optional binary data assigned when the alarm has been initiated.
     * @param dataSize   size of the optional binary data assigned when the alarm has been initiated.
     * @param alarmText  an alarm text.
     * @param deviceText a device description or other text assigned to the device source.
     * @param dataText   the optional binary data assigned as binary data of this alarm. This data will be resolved and given as text.
     * @param url        url to a visualization if needed.
     * @param alarmData  the corresponding alarm data.
     */
    public AlarmDefinition(String tag, int code, int region, String[] regions, String context, String system, String
            server, String device, int severity, int format, int dataSize, String alarmText, String deviceText, String
                                   dataText, String url,String alarmData) {
        // The parameter order differs from the field order: context comes fifth, and server and
        // device come before severity. Runs of adjacent String and int parameters mean a swapped
        // argument still compiles. No argument is checked for null.
        super();
        this.tag = tag;
        this.code = code;
        this.region = region;
        this.regions = regions;
        this.context = context;
        this.system = system;
        this.severity = severity;
        this.format = format;
        this.dataSize = dataSize;
        this.alarmText = alarmText;
        this.deviceText = deviceText;
        this.dataText = dataText;
        this.url = url;
        this.server = server;
        this.device = device;
        this.alarmData = alarmData;
    }

    public String[] getRegions(){
        // Returns the internal array; writing to its elements changes this otherwise fixed
        // definition.
        return regions;
    }

    /**
     * @return the corresponding alarm data.
     */
    public String getAlarmData() { return alarmData; }

    /**
     * @return the optional context of the alarm data.
     */
    public String getContext() {
        return context;
    }

    /**
     * @return the name of the server owning this alarm.
     */
    public String getServer() {
        return server;
    }

    /**
     * @return the name of the device owning this alarm.
     */
    public String getDevice() {
        return device;
    }

    /**
     * @return the alarm message text.
     */
    public String getAlarmText() {
        return alarmText;
    }

    /**
     * @return a code number identifying the alarm.
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the length of the data binary if any.
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * @return a text description or interpretation of the optional binary data sent when firing off an alarm.
     */
    public String getDataText() {
        return dataText;
    }

    /**
     * @return the alarm description given at the device source.
     */
    public String getDeviceText() {
        return deviceText;
    }

    /**
     * @return the format specified for the optional binary data given when firing off an alarm.
     */
    public int getFormat() {
        return format;
    }

    /**
     * @return a region number classifying the source of the alarm.
     */
    public int getRegion() {
        return region;
    }

    /**
     * @return an indicator of the assigned severity.
     * @see Severity
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * @return the alarm system this alarm source belongs to.
     */
    public String getSystem() {
        return system;
    }

    /**
     * @return the tag of this alarm.
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the url assigned to this alarm.
     */
    public String getUrl() {
        return url;
    }
}
