/*
 * Builds a Swing "Maschine" menu with one radio-button item for each machine value whose
 * istMaschine() is true, and keeps it in step with the app's MaschineMgr. Clicking an item asks
 * the manager to switch machine. When the manager reports a machine change, the matching item is
 * selected and the machine's long name is shown in the menu title. When it reports a configuration
 * change, only the allowed machines stay enabled, and the whole menu is disabled when at most one
 * item stays enabled. Every one of these steps walks the shared mm array.
 */
package de.pellerio.mst.libs.framework.mstapp.menu;

import de.pellerio.mst.libs.framework.mstapp.MstApp;
import de.pellerio.mst.libs.framework.mstapp.mode.IMaschineObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.IMaschinenKonfigurationObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;
import de.pellerio.mst.libs.framework.mstapp.mode.MaschinenKonfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class MenusMaschine implements IMaschineObserver , IMaschinenKonfigurationObserver
{

	
	/**
	 * Pairs one machine with its menu item, so each callback can update that item without a
	 * lookup.
	 */
	private static class MaschineMenu
	{
		
		private final Maschine maschine;
		private final JRadioButtonMenuItem menuItem;
		
		public MaschineMenu( final Maschine maschine , final JRadioButtonMenuItem menuItem )
		{
			this.maschine = maschine;
			this.menuItem = menuItem;
		}
		
		public void onMaschineChange( final Maschine neueMaschine )
		{
			this.menuItem.setSelected( this.maschine.equals( neueMaschine ) );			
		}
		
		public void onMaschinenKonfigurationChange( final MaschinenKonfiguration neueMaschinenKonfiguration )
		{
			this.menuItem.setEnabled( neueMaschinenKonfiguration.istErlaubt( this.maschine ) );
		}
		
	}
		
	
	private final JMenu jMenuMaschine;
	/**
	 * Holds every radio item, so Swing keeps at most one of them selected at a time.
	 */
	private ButtonGroup buttonGroupMaschine = new javax.swing.ButtonGroup( );
	private final MaschineMenu[] mm;
	private final MstApp mstApp;
    
    
	public MenusMaschine( final MstApp mstApp )
	{

		this.mstApp = mstApp;
		// mm must exist before createJMenuMaschine runs, because that method adds mm's items. Both
		// fields must be set before the observers are registered, because the callbacks read them.
		this.mm = createMMArray( );
		this.jMenuMaschine = createJMenuMaschine( );
		this.getMstApp().getMaschineMgr().registerIMaschinenKonfigurationObserver( this ); 
		this.getMstApp().getMaschineMgr().registerIMaschineObserver( this );
		
	}

	
	private MaschineMenu[] createMMArray( )
	{
		
		// The size comes from countValidMaschines, which must apply the same istMaschine filter as
		// this loop. Otherwise index i would run past the end of the array or leave null slots.
		MaschineMenu[] mm = new MaschineMenu[ countValidMaschines() ];
		int i = 0;
		for (final Maschine maschine : Maschine.values() )
		{
	        
			if ( maschine.istMaschine() )
			{
				mm[ i ] = createMM( maschine );
				i++;
			}
			
		}
		
		return mm;
		
	}
	
	
	private MaschineMenu createMM( final Maschine maschine )
	{
		
		final JRadioButtonMenuItem jRadioButtonMenuItem = new JRadioButtonMenuItem( maschine.getLangenNamen( ) );
		final MaschineMenu maschineMenu = new MaschineMenu( maschine , jRadioButtonMenuItem );
		buttonGroupMaschine.add( jRadioButtonMenuItem );
		
		jRadioButtonMenuItem.addActionListener( new ActionListener( )
		{
			@Override
            public void actionPerformed( final ActionEvent e )
			{
				// This only asks the manager to switch. The menu title is not changed here but in
				// onMaschineChange.
				getMstApp().getMaschineMgr().setMaschine( maschine );
			}
		});
			
		return maschineMenu;
		
	}
	
	
	private int countValidMaschines( )
	{
		
		int validMaschines = 0;
        for( final Maschine maschine : Maschine.values( ) )
        {
        	
        	if ( maschine.istMaschine( ) )
        	{
        		validMaschines++;
        	}
        	
        }
        
        return validMaschines;
        
	}
	
	
	public int anzahlEnabledMaschines( )
	{
		
		int anzahl = 0;
		
		for ( MaschineMenu maschineMenu : this.mm )
		{
			if ( maschineMenu.menuItem.isEnabled() )
			{
				anzahl++;
			}
		}
		
		return anzahl;
		
	}
	
	
	public JRadioButtonMenuItem[] getJRadioButtonMenuItemMaschine( )
	{
		
		// Returns a new array on each call, in the same order as mm and the menu.
		final JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[ this.mm.length ];
		for ( int i = 0; i < items.length ; i++ )
		{
			items[ i ] = this.mm[ i ].menuItem;
		}
		
		return items;
		
	}
	

	public ButtonGroup getButtonGroupMaschine()
	{
		return buttonGroupMaschine;
	}
	
	
	private final MstApp getMstApp()
	{
		return this.mstApp;
	}


	@Override
    public void onMaschineChange( final Maschine neueMaschine )
	{
		
		for ( MaschineMenu maschineMenu : this.mm )
		{
			maschineMenu.onMaschineChange( neueMaschine );
		}
		
		this.getJMenuMaschine( ).setText( "Maschine(" + neueMaschine.langerName + ")" );
	
	}

	
	@Override
    public void onMaschinenKonfigurationChange( final MaschinenKonfiguration neueMaschinenKonfiguration )
    {
		
		for ( MaschineMenu maschineMenu : this.mm )
		{
			maschineMenu.onMaschinenKonfigurationChange( neueMaschinenKonfiguration );
		}
		
		// Example: with three machines of which the configuration allows one, the count is 1 and
		// the menu is disabled, since there is nothing to choose.
		this.getJMenuMaschine( ).setEnabled( this.anzahlEnabledMaschines() > 1 );
	    	
	}
	

	public JMenu getJMenuMaschine( )
	{
		return jMenuMaschine;
	}


	public JMenu createJMenuMaschine( )
	{
		
		final JMenu jMenuMaschine = new JMenu( );
		jMenuMaschine.setText( "Maschine" );
		
		for ( MaschineMenu maschineMenu : this.mm )
		{
			jMenuMaschine.add( maschineMenu.menuItem );			
		}
		
		return jMenuMaschine;
		
	}

	
}
