/*
 * Groups the server list, extra systems and action items panels, each of which holds its own
 * working copy of the selected record. getDisplayedAlarmRecord merges the three copies into one
 * record. reloadDisplayedAlarmRecord hands the engine's current selection to all three panels,
 * which replaces any unsaved edits. clearAlarmRecords empties all three.
 */
package de.pellerio.tine.apps.alarmdbm;

import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ServersAndCriteriaPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private ServerListPanel serverListPanel;
    private ExtraSystemsPanel extraSystemsPanel;
    private ActionItemsPanel actionItemsPanel;

    private AlarmDatabaseManagerEngine engine;

    public ServersAndCriteriaPanel( AlarmDatabaseManagerEngine engine  ) {
        this.engine = engine;

        initialize();
    }

    private void initialize() {
        setBorder( BorderFactory.createTitledBorder( "Server and Alarm Configuration" ));

        setLayout( new GridBagLayout() );

        // Widths split 65/35 between the server list and the extra systems panel, while the action
        // items row, spanning both columns, takes all extra height.
        add( getServerListPanel(),   gbc( 0, 0, 1, 1, 0.65, 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2 ));
        add( getExtraSystemsPanel(), gbc( 1, 0, 1, 1, 0.35, 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2 ));
        add( getActionItemsPanel(),  gbc( 0, 1, 2, 1, 1.,   1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2 ));
    }

    private ServerListPanel getServerListPanel() {
        if ( serverListPanel == null ){
            serverListPanel = new ServerListPanel( engine );
        }
        return serverListPanel;
    }

    private ExtraSystemsPanel getExtraSystemsPanel() {
        if ( extraSystemsPanel == null ){
            extraSystemsPanel = new ExtraSystemsPanel( engine );
        }
        return extraSystemsPanel;
    }

    private ActionItemsPanel getActionItemsPanel(){
        if ( actionItemsPanel == null ){
            actionItemsPanel = new ActionItemsPanel( engine );
        }
        return actionItemsPanel;
    }

    /**
     * Replaces each sub-panel's working copy with the engine's selected record, so edits made
     * since the last selection are dropped.
     */
    public void reloadDisplayedAlarmRecord() {
        AlarmRecord record = engine.getSelectedAlarmRecord();
        getServerListPanel().panelAlarmRecordUpdate(record);
        getExtraSystemsPanel().panelAlarmRecordUpdate(record);
        getActionItemsPanel().panelAlarmRecordUpdate(record);
    }
    

    /**
     * Get an alarm record with all values of the panel
     * @return alarm record containing all values
     */
    public AlarmRecord getDisplayedAlarmRecord() {
        // Each copy supplies only the fields its own panel edits; any values the other copies hold
        // for those fields are ignored.
        AlarmRecord serverListPart    = getServerListPanel().getCurrentlyDisplayedRecord();
        AlarmRecord extraSystemsPart  = getExtraSystemsPanel().getCurrentlyDisplayedAlarmRecord();
        AlarmRecord actionItemsPart   = getActionItemsPanel().getCurrentlyDisplayedAlarmRecord();

        AlarmRecord combined = new AlarmRecord();
        combined.setContext( serverListPart.getContext() );
        combined.setDeviceServer( serverListPart.getDeviceServer() );
        combined.setAlarmSystem( serverListPart.getAlarmSystem() );
        combined.setSubsystem( serverListPart.getSubsystem() );
        combined.setExtension( serverListPart.getExtension() );
        combined.setRetention( serverListPart.getRetention() );
        combined.setAlarmLevel( serverListPart.getAlarmLevel() );
        combined.setArchiveLevel( serverListPart.getArchiveLevel() );
        combined.setSeverityLevel( serverListPart.getSeverityLevel() );
        combined.setOffline( serverListPart.getOffline() );
        combined.setRunning( serverListPart.getRunning() );
        combined.setExtraAlarmSystems( extraSystemsPart.getExtraAlarmSystems() );
        combined.setActionItems( actionItemsPart.getActionItems() );
        // The merged record is marked unchanged only if none of the three copies changed. For
        // example, if only an action item was added, the merged record keeps whatever changed
        // state its setters left.
        if( ! serverListPart.isChangedInAnyWay() && ! extraSystemsPart.isChangedInAnyWay() && ! actionItemsPart.isChangedInAnyWay() ) {
            combined.setNotChanged();
        }

        return combined;
    }

    /**
     * Clear all sub-panels
     */
    public void clearAlarmRecords() {
        // Each sub-panel resets its own working copy.
        getServerListPanel().clearPanel();
        getActionItemsPanel().clearPanel();
        getExtraSystemsPanel().clearPanel();
    }

}
