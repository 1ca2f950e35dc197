/*
 * Lists the alarm records of the engine and passes the user's choice back to it. The
 * "alarmRecords" event re-sorts the records and refills the list. A selection is passed to the
 * engine with setSelectedAlarmRecord. The "recordEditMode" event locks the list during ADD and
 * EDIT, and in ADD mode it appends and selects a placeholder record. The Reload and Write buttons
 * call the engine only after a yes/no confirmation.
 */
package de.pellerio.tine.apps.alarmdbm;

import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import de.pellerio.tine.apps.alarmdbm.AlarmDatabaseManagerEngine.RecordEditMode;
import de.pellerio.tine.apps.common.ListSelectionAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class RecordBrowsingPanel extends JPanel {
    
    private static final long serialVersionUID = 1L;

    private AlarmDatabaseManagerEngine engine;

    private JButton reloadDbButton;
    private JButton writeDbButton;
    
    private JList<AlarmRecord> alarmRecordsList;
    private DefaultListModel<AlarmRecord> alarmModel;
    private JScrollPane alarmRecordsScrollPane;


    public RecordBrowsingPanel(AlarmDatabaseManagerEngine engine) {
        this.engine = engine;
        initialize();
    }


    private void initialize() {
        // The model is created first so the list built later in getAlarmRecordsList uses this same
        // instance.
        getAlarmModel();
        
        setLayout( new GridBagLayout() );

        // ROW 1: Database reload + write buttons
        add( getReloadDbButton(),         gbc( 0, 1, 1,  1, .5,  0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2 ));
        add( getWriteDbButton(),          gbc( 1, 1, 1,  1, .5,  0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2 ));

        // ROW 0: alarm records list
        add( getAlarmRecordsScrollPane(), gbc( 0, 0, 2,  1, 1., 1., GridBagConstraints.CENTER,  GridBagConstraints.BOTH, 2 ));

        initPropertyChangeListener();
    }

    private void initPropertyChangeListener() {
        engine.addPropertyChangeListener( "alarmRecords",   p( this::updateAlarmRecordsList ));
        engine.addPropertyChangeListener( "recordEditMode", p( this::panelRecordEditModeUpdate ));
    }


    private JButton getReloadDbButton() {
        if( reloadDbButton == null ) {
            reloadDbButton = new JButton ("Reload DB");
            reloadDbButton.addActionListener( e -> {
                // Only an explicit Yes triggers the reload; No or closing the dialog does nothing.
                int n = JOptionPane.showConfirmDialog( engine.getApplication(), "Are you sure you want to reload all alarm records in the selected context?", "Confirmation", JOptionPane.YES_NO_OPTION );
                if( n == JOptionPane.YES_OPTION ) {
                    engine.reselectContext();
                }
            });
        }
        return reloadDbButton;
    }


    private JButton getWriteDbButton() {
        if( writeDbButton == null ) {
            writeDbButton = new JButton ("Write DB");
            writeDbButton.addActionListener( e -> {
                int n = JOptionPane.showConfirmDialog( engine.getApplication(), "Are you sure you want to write alarm records for the selected context to the server?", "Confirmation", JOptionPane.YES_NO_OPTION );
                if( n == JOptionPane.YES_OPTION ) {
                    engine.writeAllToServer();
                }
            });
        }
        return writeDbButton;
    }


    private JList<AlarmRecord> getAlarmRecordsList() {
        if( alarmRecordsList == null ) {
            alarmRecordsList = new JList<>( getAlarmModel() );
            alarmRecordsList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            alarmRecordsList.setLayoutOrientation( JList.VERTICAL );

            alarmRecordsList.setCellRenderer( new DefaultListCellRenderer() {
                private static final long serialVersionUID = 7125293169433510707L;

                @Override
                public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                    AlarmRecord r = ( AlarmRecord ) value;
                    // The context is read on every render, so short names follow the engine's
                    // current context without a refresh.
                    String context = engine.getSelectedNavigationContext();

                    // The base renderer sets the text from the record's toString; it is
                    // overwritten below only for records in the current context.
                    JLabel c = ( JLabel ) super.getListCellRendererComponent( list, r, index, isSelected, cellHasFocus );

                    // DeviceServers belonging to the selected context should be displayed with short names. 
                    // Otherwise, i.e. names are very long - and context is also diplayed - let's display full name (also with context).
                    if( context.equals( r.getContext() )) {
                        c.setText( r.getDeviceServer() );
                    }
                    // Red marks records with changes not yet written, and black is set explicitly
                    // because the renderer component is reused between cells.
                    if( r.isChangedInAnyWay() ) {
                        c.setForeground( Color.RED );
                    } else {
                        c.setForeground( Color.BLACK );
                    }

                    return c;
                }
            });

            alarmRecordsList.addListSelectionListener( ListSelectionAdapter.nonAdjusting( e -> {
                // The selection goes to the engine, which shares it with the detail panels;
                // getSelectedValue returns null when nothing is selected.
                engine.setSelectedAlarmRecord( alarmRecordsList.getSelectedValue() );
            }));
        }
        return alarmRecordsList;
    }


    private DefaultListModel<AlarmRecord> getAlarmModel() {
        if( alarmModel == null ) {
            alarmModel = new DefaultListModel<>();
        }
        return alarmModel;
    }


    private JScrollPane getAlarmRecordsScrollPane() {
        if( alarmRecordsScrollPane == null ) {
            alarmRecordsScrollPane = new JScrollPane( getAlarmRecordsList() );
            alarmRecordsScrollPane.setBorder( BorderFactory.createTitledBorder( "Servers in CAS database for <context>" ) );
        }
        return alarmRecordsScrollPane;
    }


    public void clearAlarmRecords() {
        getAlarmModel().clear();
    }


    private void updateAlarmRecordsList( AlarmRecord[] records ) {
        // The index is saved before the model is cleared and restored afterwards by position, not
        // by record. If the sort order changes, a different record may end up selected; an index
        // past the new size is ignored by JList.
        int index = getAlarmRecordsList().getSelectedIndex();
        String context = engine.getSelectedNavigationContext();

        // Sort alarm records: change order so that all records with the context shown are at the top, sorted by device server name;
        //                     then continue with all other alarm records, sorted by their string representation. 
        Arrays.sort( records, (o1,o2) -> {
            boolean first = context.equals( o1.getContext() );
            boolean second = context.equals( o2.getContext() );
            if( first && second ) return o1.getDeviceServer().compareToIgnoreCase( o2.getDeviceServer() );
            if( first )           return -1;
            if( second )          return  1;
            return o1.toString().compareToIgnoreCase( o2.toString() );
        });

        // Clearing the model drops the current selection; the saved index restores it after
        // refilling.
        getAlarmModel().clear();
        for( var r : records ) {
            getAlarmModel().addElement(r);
        }
        getAlarmRecordsList().setSelectedIndex( index );
        // Replaces the "<context>" placeholder title with the context now selected in the engine.
        getAlarmRecordsScrollPane().setBorder( BorderFactory.createTitledBorder( "Servers in CAS database for " + engine.getSelectedNavigationContext() ) );
    }


    private void panelRecordEditModeUpdate( RecordEditMode mode ) {
        // The new record copies context, subsystem, alarm system, device server and that server's
        // alarm level from the selected record, so it starts as a sibling entry. With nothing
        // selected, only the engine's context is set.
        if( mode == RecordEditMode.ADD ) {
            AlarmRecord current = getAlarmRecordsList().getSelectedValue();
            AlarmRecord r = new AlarmRecord();
            if( current != null ) {
                r.setContext( current.getContext() );
                r.setSubsystem( current.getSubsystem() );
                r.setAlarmSystem( current.getAlarmSystem() );
                r.setDeviceServer( current.getDeviceServer() );
                r.setAlarmLevel( engine.getAlarmLevelForServer( current.getDeviceServer() ).getCode() );
            } else {
                r.setContext( engine.getSelectedNavigationContext() );
            }
            r.setName( "<New Record>" );
            // Cleared so the placeholder is not drawn in red until the user actually changes it.
            r.setNotChanged();
            getAlarmModel().addElement( r );
            // Selecting it fires the selection listener, so the engine and the detail panels
            // switch to the new record.
            getAlarmRecordsList().setSelectedValue( r, true );
        }

        if( mode == RecordEditMode.ADD || mode == RecordEditMode.EDIT) {
            // Locking the list stops the selection, and with it the record being edited, from
            // changing until the mode leaves ADD or EDIT.
            getAlarmRecordsList().setEnabled( false );
        } else {
            getAlarmRecordsList().setEnabled( true );
        }
    }

    
    /**
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled ) {
        // JPanel's own setEnabled does not reach its children, so the buttons and the list are
        // switched explicitly.
        super.setEnabled( enabled );
        
        getReloadDbButton().setEnabled( enabled );
        getWriteDbButton().setEnabled( enabled );
        getAlarmRecordsList().setEnabled( enabled );
    }


    public int getSelectedRecordIndex() {
        return getAlarmRecordsList().getSelectedIndex();
    }


    public void setSelectedRecordIndex( int i ) {
        getAlarmRecordsList().setSelectedIndex( i );
    }


    public void removeRecordName( String name ) {
        int size = getAlarmModel().getSize();
        // Walking backwards keeps the indexes of elements not yet visited valid after a removal;
        // every record with an equal name is removed.
        for( int i = size-1; i >= 0; i-- ) {
            AlarmRecord r = getAlarmModel().getElementAt( i );
            if( r.getName().equals( name ) ) {
                getAlarmModel().removeElementAt( i );
            }
        }
    }

}
