/*
 * Shows a compact Swing window for picking an application group and running start, stop, apply,
 * save and stop-all actions on it, with a button that switches to the full main form.
 * loadGroupCombo must run before any button is used, because it sets the manager and configurator
 * that every handler uses. The disableComboEvents flag mutes the combo's action listener while
 * items are removed and added, since those model changes can fire selection events that would
 * overwrite the manager's stored selected index.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.FlowLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Minimal presentation of the Console application manager tool
 *
 */
public class CAMMiniForm extends JFrame {

	private static final long serialVersionUID = 2732995416413072222L;
	private Configurator configurator;
	private AppGroupManager agm;
	private boolean disableComboEvents;
	
	private JComboBox<AppGroup> appGroupsCombo;

	/**
	 * Creates new form CAMMiniForm
	 */
	public CAMMiniForm() {
		initComponents();
		this.setIconImage( new ImageIcon( this.getClass().getResource( "/resources/controlMan.JPG" ) ).getImage() );
		// Events stay muted until loadGroupCombo has filled the combo, so groupSelected ignores
		// anything fired during construction.
		disableComboEvents = true;
	}
	
	void loadGroupCombo(Configurator configurator, AppGroupManager agm) {
		this.configurator = configurator;
		this.agm = agm;
		disableComboEvents = true;
		
		appGroupsCombo.removeAllItems();
		
		// With no groups the method returns with events still muted, so groupSelected ignores the
		// combo until a later load that has groups.
		if( agm.size() < 1 ) return;
		
		for (int i = 0; i < agm.size(); i++) {
			appGroupsCombo.addItem( agm.getGroup( i ) );
		}
		
		// Events are turned back on before the selection is set, so setSelectedIndex fires
		// groupSelected, which writes the same index back to the manager. The index must lie
		// between -1 and size-1, or JComboBox throws IllegalArgumentException.
		disableComboEvents = false;
		appGroupsCombo.setSelectedIndex( agm.getSelectedGroupIndex() );
	}

    // private starts here
    
    
    private void initComponents() {
        // Closing does not dispose this frame. windowClosing hands off to the main form's
        // requestExit instead.
        setDefaultCloseOperation( javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE );
        setTitle( "Console Application Manager" );
        setResizable( false );
        addWindowListener( new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing( java.awt.event.WindowEvent evt ) {
                formWindowClosing();
            }
        } );

        addComponentListener( new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown( java.awt.event.ComponentEvent evt ) {
                formComponentShown();
            }
        } );

        getContentPane().setLayout( new FlowLayout( FlowLayout.LEFT ));
        
        getContentPane().add( new JLabel( "Group:" ) );
        
        appGroupsCombo = new JComboBox<>();
        appGroupsCombo.setModel(new DefaultComboBoxModel<>());
        appGroupsCombo.addActionListener( e -> groupSelected() );
        getContentPane().add( appGroupsCombo );
        
        JButton startAllButton = new JButton( "Start group" );
        startAllButton.setIcon( new ImageIcon( this.getClass().getResource( "/resources/Play16.gif" ) ) );
        startAllButton.addActionListener( e -> startAll());
        getContentPane().add( startAllButton );

        JButton stopAllButton = new JButton( "Stop group" );
        stopAllButton.setIcon( new ImageIcon( this.getClass().getResource( "/resources/Stop16.gif" ) ) );
        stopAllButton.addActionListener( e -> stopAll() );
        getContentPane().add( stopAllButton );
        
        JButton applySettingsButton = new JButton("Apply settings");
        applySettingsButton.setIcon( new ImageIcon( this.getClass().getResource( "/resources/Multi.gif" ) ) );
        applySettingsButton.addActionListener( e -> applySettings());
        getContentPane().add( applySettingsButton );

        JButton cleanupButton = new JButton( "Stop all" );
        cleanupButton.setIcon( new ImageIcon( this.getClass().getResource( "/resources/StopAll.gif" ) ) );
        cleanupButton.addActionListener( e -> cleanup() );
        getContentPane().add( cleanupButton );

        JButton saveConfigButton = new JButton( "Save" );
        saveConfigButton.setIcon( new ImageIcon( this.getClass().getResource( "/resources/Save.gif" ) ) );
        saveConfigButton.addActionListener( e -> saveConfig() );
        getContentPane().add( saveConfigButton );
        
        JButton showMainFormButton = new JButton( "More..." );
        showMainFormButton.setIcon( new ImageIcon( this.getClass().getResource( "/resources/WindowMaximize16.gif" ) ) );
        showMainFormButton.addActionListener( e -> showMainForm());
        getContentPane().add( showMainFormButton );
        
        // Sizes the frame to its single left-aligned row of controls. The frame is not resizable,
        // so this size holds unless formComponentShown recomputes it.
        pack();
    }

    private void showMainForm() {
        // Hides this frame and shows the shared main form at the same screen position, after first
        // refreshing its tab setting.
        this.setVisible( false );
        CAMMainForm.mainForm.updateTabSetting();
        CAMMainForm.mainForm.setLocation( this.getLocation() );
        CAMMainForm.mainForm.setVisible( true );
    }

    private void startAll() {
        // Acts only on the manager's selected group and does nothing when none is selected. The
        // same pattern holds in stopAll and applySettings.
        AppGroup ag = agm.getSelectedGroup();
        if( ag != null ) {
            ag.startAll();
        }
    }

    private void stopAll() {
        AppGroup ag = agm.getSelectedGroup();
        if( ag != null ) {
            // Passes false here, while cleanup passes true for every group.
            ag.stopAll( false );
        }
    }

    private void applySettings() {
        AppGroup ag = agm.getSelectedGroup();
        if( ag != null ) {
            ag.applyDefaultSettings();
        }
    }

    private void groupSelected() {
        if ( disableComboEvents ) return;
        // An index of -1, meaning no selection, leaves the manager's selection unchanged.
        int idx = appGroupsCombo.getSelectedIndex();
        if ( idx > -1 ) {
            agm.setSelectedGroupIndex( idx );
        }
    }

    private void saveConfig() {
      // Returns false when no file name has been set yet. That result is ignored here.
      configurator.save();
    }

    private void formWindowClosing() {
        CAMMainForm.mainForm.requestExit();
    }

    private void formComponentShown() {
        // Resets the size to the layout's preferred size each time the frame is shown.
        setSize( getLayout().preferredLayoutSize( this ) );
    }
    
    private void cleanup() {
    	AppGroup ag = agm.getSelectedGroup();
    	// With no selected group, "Stop all" does nothing.
    	if( ag == null ) return;
    	// stop every group of the owning manager, not only the selected one
    	AppGroupManager agmloc = ag.getOwner();
    	for (AppGroup group : agmloc.getGroups()) {
    		group.stopAll( true );
    	}
    	
    }

}
