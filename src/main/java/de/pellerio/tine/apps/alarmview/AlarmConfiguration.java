package de.pellerio.tine.apps.alarmview;

import java.io.Serializable;

/**
 * Container representing options of the alarm view application.
 */
public class AlarmConfiguration implements Serializable {

    /**
     * Identifies the serialized form; changing it makes previously serialized configurations fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 8660680954597768153L;
    private boolean showActiveAlarmsOnly;
    private boolean showHiddenAlarms;
    /**
     * Kept by reference and may be null. The no-argument constructor leaves it null while every
     * flag starts false.
     */
    private String[] selectedAlarmSystems;
    private boolean soundNotification;
    private boolean alwaysOnTop;
    private boolean showAlarmList;
    private boolean extendedGrid;
    private boolean showAlarmRegions;
    private boolean showAcknowledgeOptions;
    private boolean collapseEqualAlarms;
    /**
     * Separate from collapseEqualAlarms; the two flags are set and read independently, and nothing
     * here makes one imply the other.
     */
    private boolean collapseEqualsEvents;

    /**
     * Leaves every option false and selectedAlarmSystems null, so a reader of this configuration
     * must handle a null array.
     */
    public AlarmConfiguration() {
        super();
    }

    /**
     * Constructs a configuration container to represents options of the alarm viewer.
     *
     * @param showActiveAlarmsOnly  true if the viewer shall show active alarms only
     * @param showHiddenAlarms      true if the viewer shall show hidden alarms
     * @param selectedAlarmSystems  the selected alarm systems the viewer shall subscribe to.
     * @param soundNotification     true if the viewer shall notify by sound.
     * @param alwaysOnTop           true if the viewer shall be the top window.
     * @param showAlarmList         true if the alarm list shall be shown
     * @param extendedGrid          true if the extended grid shall be used
     * @param showAcknowledgeOptions true if the acknowledge options shall be shown
     * @param collapseEqualAlarms    true if equal alarms shall be collapsed
     * @param collapseEqualsEvents   true if equal events shall be collapsed
     * @param showAlarmRegions      true if the alarm regions shall be shown
     */
    public AlarmConfiguration(boolean showActiveAlarmsOnly, boolean showHiddenAlarms, String[] selectedAlarmSystems,
                              boolean soundNotification, boolean alwaysOnTop, boolean showAlarmList,
                              boolean extendedGrid, boolean showAcknowledgeOptions, boolean collapseEqualAlarms, boolean collapseEqualsEvents, boolean showAlarmRegions) {
        super();
        this.showActiveAlarmsOnly = showActiveAlarmsOnly;
        this.showHiddenAlarms = showHiddenAlarms;
        // The caller's array is stored itself, not copied, so later changes to its elements show
        // up in this configuration.
        this.selectedAlarmSystems = selectedAlarmSystems;
        this.soundNotification = soundNotification;
        this.alwaysOnTop = alwaysOnTop;
        this.showAlarmList = showAlarmList;
        this.extendedGrid = extendedGrid;
        // The parameter order differs from the field order: showAlarmRegions is the last
        // parameter, after the two collapse flags. With eleven positional booleans a swapped
        // argument still compiles, so callers must follow the parameter list rather than the field
        // list.
        this.showAcknowledgeOptions = showAcknowledgeOptions;
        this.collapseEqualAlarms = collapseEqualAlarms;
        this.collapseEqualsEvents = collapseEqualsEvents;
        this.showAlarmRegions = showAlarmRegions;
    }

    /**
     * @return true if active alarms shall be shown only.
     */
    public boolean isShowActiveAlarmsOnly() {
        return showActiveAlarmsOnly;
    }

    /**
     * Sets whether to show active alarms only or not.
     *
     * @param showActiveAlarmsOnly the showActiveAlarmsOnly to set: true means showing active alarms only
     */
    public void setShowActiveAlarmsOnly(boolean showActiveAlarmsOnly) {
        this.showActiveAlarmsOnly = showActiveAlarmsOnly;
    }

    /**
     * @return true if hidden alarms shall be shown.
     */
    public boolean isShowHiddenAlarms() {
        return showHiddenAlarms;
    }

    /**
     * Sets whether to show hidden alarms or not.
     *
     * @param showHiddenAlarms the showHiddenAlarms to set: true means showing hidden alarms
     */
    public void setShowHiddenAlarms(boolean showHiddenAlarms) {
        this.showHiddenAlarms = showHiddenAlarms;
    }

    /**
     * @return the selected alarm systems to subscribe to.
     */
    public String[] getSelectedAlarmSystems() {
        // Returns the stored array itself, so writing to its elements changes this configuration.
        // May be null.
        return selectedAlarmSystems;
    }

    /**
     * Sets the alarm systems to subscribe to.
     *
     * @param selectedAlarmSystems the selectedAlarmSystems to set
     */
    public void setSelectedAlarmSystems(String[] selectedAlarmSystems) {
        // Stored without a copy. Null is accepted and no element is checked.
        this.selectedAlarmSystems = selectedAlarmSystems;
    }

    /**
     * @return true if sound notification are on.
     */
    public boolean isSoundNotification() {
        return soundNotification;
    }

    /**
     * Sets whether to show notification by sound or not.
     *
     * @param soundNotification the soundNotification to set: true means notification by sound
     */
    public void setSoundNotification(boolean soundNotification) {
        this.soundNotification = soundNotification;
    }

    /**
     * @return true if the alarm viewer shall be the top window.
     */
    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    /**
     * Sets whether the alarm viewer should show always in front of other windows or not.
     *
     * @param alwaysOnTop the alwaysOnTop to set
     */
    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    /**
     * @return true if the alarm list should be shown.
     */
    public boolean isShowAlarmList() {
        return showAlarmList;
    }

    /**
     * Sets weather the alarm list should be shown
     *
     * @param showAlarmList it true the alarm list will be shown.
     */
    public void setShowAlarmList(boolean showAlarmList) {
        this.showAlarmList = showAlarmList;
    }

    /**
     * @return true if the extended grid should be used.
     */
    public boolean isExtendedGrid() {
        return extendedGrid;
    }

    public void setExtendedGrid(boolean extendedGrid) { this.extendedGrid = extendedGrid; }

    public boolean isShowAlarmRegions() {
        return showAlarmRegions;
    }
    public void setShowAlarmRegions(boolean showAlarmRegions) {
        this.showAlarmRegions = showAlarmRegions;
    }

    public boolean isShowAcknowledgeOptions() {
        return showAcknowledgeOptions;
    }

    public void setShowAcknowledgeOptions(boolean showAcknowledgeOptions) {
        this.showAcknowledgeOptions = showAcknowledgeOptions;
    }

    public boolean isCollapseEqualAlarms() {
        return collapseEqualAlarms;
    }

    public void setCollapseEqualAlarms(boolean collapseEqualAlarms) {
        this.collapseEqualAlarms = collapseEqualAlarms;
    }

    public boolean isCollapseEqualsEvents() {
        return collapseEqualsEvents;
    }

    public void setCollapseEqualsEvents(boolean collapseEqualsEvents) {
        this.collapseEqualsEvents = collapseEqualsEvents;
    }
}
