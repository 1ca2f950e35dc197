/*
 * Shows the extra alarm systems of the engine's selected record and lets the user edit them on a
 * private copy. The engine's "alarmSystems" event fills the combo box. The "selectedAlarmRecord"
 * event replaces the copy, and "recordEditMode" turns the controls on only in ADD or EDIT mode.
 * Add and Delete change the copy and then redraw the list from it. The engine's record is never
 * touched here: a caller reads the edited copy back through getCurrentlyDisplayedAlarmRecord.
 */
package de.pellerio.tine.apps.alarmdbm;

import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.alarmdbm.AlarmDatabaseManagerEngine.RecordEditMode;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ExtraSystemsPanel extends JPanel {
    
    private static final long serialVersionUID = 1L;
    
    private static final Dimension BUTTON_PREF_DIM = new Dimension(70,20);
    private static final Dimension COMBO_PREF_DIM = new Dimension(100,20);
    private static final Dimension LIST_PREF_DIM = new Dimension(100,100);

    private AlarmDatabaseManagerEngine engine;
    
    private JComboBox<String> extraAlarmSystemsCombo;
    private JList<String> extraAlarmSystemsList;
    private DefaultListModel<String> extraAlarmSystemsModel;
    private JScrollPane extraAlarmSystemsScroll;
    
    private JButton addButton;
    private JButton deleteButton;

    /**
     * Private working copy that Add and Delete change. It is never null: it is set in initialize,
     * replaced by a clone in panelAlarmRecordUpdate, and reset to a new empty record in
     * clearPanel.
     */
    private AlarmRecord displayedAlarmRecord;


    public ExtraSystemsPanel( AlarmDatabaseManagerEngine engine ) {
        this.engine = engine;
        initialize();
    }


    private void initialize() {
        setLayout( new GridBagLayout() );
        setBorder( BorderFactory.createTitledBorder( "Extra Alarm Systems" ));
        
        add( getExtraAlarmSystemsCombo(), gbc( 0, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 5, 2, 2 ));
        add( getAddButton(),              gbc( 1, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 2, 2, 5 ));
        add( getExtraAlarmSystemsScroll(),gbc( 0, 1, 2, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 5, 2, 5 ));
        add( getDeleteButton(),           gbc( 0, 2, 2, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 5, 2, 5 ));
        
        // Set before the listeners are registered, so the buttons and
        // getCurrentlyDisplayedAlarmRecord have a record even before any selection arrives.
        displayedAlarmRecord = new AlarmRecord();

        initPropertyChangeListener();

        // The panel starts disabled and is only enabled once the engine reports ADD or EDIT mode.
        setEnabled( false );
    }


    private void initPropertyChangeListener() {
        // The cast relies on the AcopComboBoxModel installed in getExtraAlarmSystemsCombo; calling
        // the getter here also creates the combo if it does not exist yet.
        engine.addPropertyChangeListener( "alarmSystems", p( (( AcopComboBoxModel ) getExtraAlarmSystemsCombo().getModel()) ::setElements ));
        engine.addPropertyChangeListener( "selectedAlarmRecord", p( this::panelAlarmRecordUpdate ));
        engine.addPropertyChangeListener( "recordEditMode", p( this::panelRecordEditModeUpdate ));
    }


    private JComboBox<String> getExtraAlarmSystemsCombo() {
        if( extraAlarmSystemsCombo == null ) {
            extraAlarmSystemsCombo = new JComboBox<>();
            Utilities.setFixedSize( extraAlarmSystemsCombo, COMBO_PREF_DIM );
            extraAlarmSystemsCombo.setModel( new AcopComboBoxModel( String.class ));
        }
        return extraAlarmSystemsCombo;
    }

    
    private JList<String> getExtraAlarmSystemsList() {
        if (extraAlarmSystemsList == null){
            extraAlarmSystemsList = new JList<> (getExtraAlarmSystemsModel());
        }
        return extraAlarmSystemsList;
    }


    private DefaultListModel<String> getExtraAlarmSystemsModel() {
        if (extraAlarmSystemsModel == null){
            extraAlarmSystemsModel = new DefaultListModel<>();
        }
        return extraAlarmSystemsModel;
    }


    private JScrollPane getExtraAlarmSystemsScroll() {
        if ( extraAlarmSystemsScroll == null ){
            extraAlarmSystemsScroll = new JScrollPane( getExtraAlarmSystemsList() );
            Utilities.setFixedSize( extraAlarmSystemsScroll, LIST_PREF_DIM );
        }
        return extraAlarmSystemsScroll;
    }


    private JButton getAddButton(){
        if( addButton == null ) {
            addButton = new JButton( "Add" );
            Utilities.setFixedSize( addButton, BUTTON_PREF_DIM );
            addButton.addActionListener( e -> {
                // The combo holds system names, but the record stores codes, so the name is turned
                // into a code through the engine. The item is null when the combo is empty, hence
                // the guard.
                String sys = (String) getExtraAlarmSystemsCombo().getSelectedItem();
                if( sys != null && !sys.isEmpty() ) {
                    // Only the working copy changes. The list is then rebuilt from that copy so
                    // the display always matches what getCurrentlyDisplayedAlarmRecord returns.
                    displayedAlarmRecord.addExtraAlarmSystem( engine.getAlarmSystemCode( sys ));
                    displayExtraAlarmSystems( displayedAlarmRecord );
                }
            });
        }
        return addButton;
    }


    private JButton getDeleteButton(){
        if( deleteButton == null ) {
            deleteButton = new JButton( "Delete" );
            Utilities.setFixedSize( deleteButton, BUTTON_PREF_DIM );
            deleteButton.addActionListener( e -> {
                // The list index matches the position in the record's code array, because
                // displayExtraAlarmSystems adds one name per code in array order.
                displayedAlarmRecord.removeSelectedExtraAlarmSystem( getExtraAlarmSystemsList().getSelectedIndex() );
                displayExtraAlarmSystems( displayedAlarmRecord );
            });
        }
        return deleteButton;
    }


    public void panelAlarmRecordUpdate( AlarmRecord record ) {
        if( record == null ) {
            clearPanel();
            return;
        }
        // Cloning keeps the engine's record unchanged while the user adds or deletes systems; a
        // null record empties the panel instead.
        displayedAlarmRecord = record.clone();
        displayExtraAlarmSystems( displayedAlarmRecord );
    }


    /**
     *  Show the alarm systems selected for the given alarm record
     *  @param record The alarm record for which to show the associated extra alarm systems.
     */
    private void displayExtraAlarmSystems( AlarmRecord record ) {
        // The list is rebuilt from scratch on each call. Each code is mapped to its name, so row i
        // always shows code i of the record.
        getExtraAlarmSystemsModel().clear();
        
        int[] systemCodes = record.getExtraAlarmSystems();
        for( int sc : systemCodes ) {
            getExtraAlarmSystemsModel().addElement( engine.getAlarmSystemName( sc ) );
        }
    }


    private void panelRecordEditModeUpdate( RecordEditMode mode ) {
        // Any other mode, including null, disables the panel.
        setEnabled( mode == RecordEditMode.ADD || mode == RecordEditMode.EDIT );
    }

    
    /**
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled( boolean enabled ) {
        // JPanel's own setEnabled does not reach its children, so each control is switched here as
        // well.
        super.setEnabled( enabled );

        getExtraAlarmSystemsCombo().setEnabled( enabled );
        getExtraAlarmSystemsList().setEnabled( enabled );
        getAddButton().setEnabled( enabled );
        getDeleteButton().setEnabled( enabled );
    }


    public void clearPanel() {
        // A fresh empty record is used rather than null so that the buttons and
        // getCurrentlyDisplayedAlarmRecord keep working after a clear.
        displayedAlarmRecord = new AlarmRecord();
        getExtraAlarmSystemsModel().clear();
    }


    public AlarmRecord getCurrentlyDisplayedAlarmRecord() {
        return displayedAlarmRecord;
    }

}
