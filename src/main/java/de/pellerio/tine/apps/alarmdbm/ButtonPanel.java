/*
 * Switches between two button groups according to the engine's record edit mode. New, Edit and
 * Delete are shown outside ADD and EDIT mode, and OK and Cancel are shown inside them. New and
 * Edit only set the engine's mode, and Delete removes the engine's selected record. OK and Cancel
 * are not handled here; they are forwarded to listeners added with addActionListener, which tell
 * them apart by the action commands "ok" and "cancel".
 */
package de.pellerio.tine.apps.alarmdbm;

import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {
    
    private static final long serialVersionUID = 1L;
    public static final String OK_ACTION = "ok";
    public static final String CANCEL_ACTION = "cancel";
    
    /**
     * A copy-on-write list lets a listener add further listeners while fireActionEvent iterates,
     * since iteration runs over a snapshot.
     */
    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();
    private JButton newButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton okButton;
    private JButton cancelButton;
    private JPanel aedPanel;
    private JPanel ocPanel;
    
    private final AlarmDatabaseManagerEngine engine;


    public ButtonPanel(AlarmDatabaseManagerEngine engine) {
        this.engine = engine;
        initialize();
    }


    private void initialize() {
        add( getAddEditDeletePanel(), gbc( 0, 1, 3,  1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL ));
        add( getOkCancelPanel(),      gbc( 1, 1, 2,  1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL ));

        initPropertyChangeListener();
    }

    private void initPropertyChangeListener() {
        // The event's value is ignored; the handler reads the mode from the engine itself.
        engine.addPropertyChangeListener( "recordEditMode", e -> panelRecordEditModeUpdate() );
        
        // Called once at construction so the right group is visible before the first mode event
        // arrives.
        panelRecordEditModeUpdate();
    }

    private void panelRecordEditModeUpdate() {
        AlarmDatabaseManagerEngine.RecordEditMode mode = engine.getRecordEditMode();
        // Any other mode, including null, shows the New/Edit/Delete group.
        if( mode == AlarmDatabaseManagerEngine.RecordEditMode.ADD ||
            mode == AlarmDatabaseManagerEngine.RecordEditMode.EDIT ) {
            getAddEditDeletePanel().setVisible( false );
            getOkCancelPanel().setVisible( true );
        } else {
            getAddEditDeletePanel().setVisible( true );
            getOkCancelPanel().setVisible( false );
        }
    }


    private JPanel getAddEditDeletePanel() {
        if( aedPanel == null ) {
            aedPanel = new JPanel( new GridBagLayout() );
            aedPanel.add( getAddButton(),    gbc( 0, 0, 1,  1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 0, 4 ));
            aedPanel.add( getEditButton(),   gbc( 1, 0, 1,  1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 0, 4 ));
            aedPanel.add( getDeleteButton(), gbc( 2, 0, 1,  1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE ));
        }
        return aedPanel;
    }


    private JPanel getOkCancelPanel() {
        if( ocPanel == null ) {
            ocPanel = new JPanel( new GridBagLayout() );
            ocPanel.add( getOkButton(),     gbc( 0, 0, 1,  1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 0, 4 ));
            ocPanel.add( getCancelButton(), gbc( 1, 0, 1,  1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE ));
        }
        return ocPanel;
    }


    private JButton getAddButton() {
        if( newButton == null ) {
            newButton = new JButton ("New");
            newButton.addActionListener( e -> engine.setRecordEditMode( AlarmDatabaseManagerEngine.RecordEditMode.ADD ));
        }
        return newButton;
    }


    private JButton getEditButton() {
        if( editButton == null ) {
            editButton = new JButton ("Edit");
            editButton.addActionListener( e -> engine.setRecordEditMode( AlarmDatabaseManagerEngine.RecordEditMode.EDIT ));
        }
        return editButton;
    }


    private JButton getDeleteButton() {
        if( deleteButton == null ) {
            deleteButton = new JButton ("Delete");
            // Deletes whatever the engine reports as selected, with no confirmation at this point.
            deleteButton.addActionListener( e -> engine.removeAlarmRecord( engine.getSelectedAlarmRecord() ));
        }
        return deleteButton;
    }


    private JButton getOkButton() {
        if( okButton == null ) {
            okButton = new JButton ("OK");
            // Both OK and Cancel reach listeners through fireActionEvent, so the action command is
            // the only way to tell which one was pressed.
            okButton.setActionCommand( OK_ACTION );
            okButton.addActionListener( this::fireActionEvent );
        }
        return okButton;
    }


    private JButton getCancelButton() {
        if( cancelButton == null ) {
            cancelButton = new JButton ("Cancel");
            cancelButton.setActionCommand( CANCEL_ACTION );
            cancelButton.addActionListener( this::fireActionEvent );
        }
        return cancelButton;
    }


    @Override
    public void setEnabled( boolean enabled ) {
        // Only New, Edit and Delete follow the enabled state; OK and Cancel are left as they are.
        super.setEnabled( enabled );

        getAddButton().setEnabled( enabled );
        getEditButton().setEnabled( enabled );
        getDeleteButton().setEnabled( enabled );
    }


    public void addActionListener( ActionListener listener ) {
        listeners.add( listener );
    }


    public void fireActionEvent( ActionEvent e ) {
        // Listeners run in registration order on the calling thread, which is the event dispatch
        // thread for button clicks.
        for( var l : listeners ) {
            l.actionPerformed( e );
        }
    }

}
