/*
 * A popup menu that is emptied and rebuilt from its registrations each time showMenu runs.
 * Registered items are never put into the popup themselves. Instead, addBeforePopup creates a
 * fresh instance of each item's class by reflection and copies its text, look, enabled state,
 * first action listener and icon. It does this first for the shared menuList and then, after a
 * separator, for the list registered for the invoking component. Radio and check box copies are
 * tied to their originals through a GuiSetSelectedManager, and removeBeforePopup undoes those ties
 * and clears the popup before each rebuild.
 */
package de.pellerio.mst.libs.framework.mstapp.menu;

import de.pellerio.mst.libs.framework.mstapp.io.MstPrintText;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.mode.MaschineMgr;
import de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue.GuiSetSelectedManager;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

public class PopUpMenuMgr extends JPopupMenu implements IPopupMenuMgr
{
	
	/**
	 * Shared entries in display order: registered menu items, which may be JMenus, and the
	 * JSeparator markers added by addSeparator.
	 */
	private List< JComponent > menuList = new LinkedList< JComponent >( );	
	private ArrayList< GuiSetSelectedManager > selMgrList = new ArrayList< GuiSetSelectedManager >( );
	/**
	 * Original items that were given a new manager as item listener during this build; that
	 * listener is removed again before the next build.
	 */
	private ArrayList< JMenuItem > oldMenuCleanup = new ArrayList< JMenuItem >( );
	/**
	 * For each invoking component, the entries appended after the shared ones when the popup opens
	 * over it. The invoker is matched to a key by HashMap lookup.
	 */
	private final Map< JComponent , List< JComponent > > componentsWithAdditionalPopup = new HashMap< JComponent , List< JComponent > >( );

	
	private static final long serialVersionUID = 1L;
	
	
	private void addBeforePopup( final Component invoker )
	{
		
		for ( final JComponent item : this.menuList )
		{
			
			if ( item instanceof JSeparator )
			{
				// A new separator is created each time, because a Swing component can belong to
				// only one container at once.
				this.add( new JSeparator() );
			}
			else if ( item instanceof JMenu )
			{
				addMenu( (JMenu)item , this );
			}
			else
			{
				addMenuItem( (JMenuItem)item );
			}
			
		}
		
		if ( this.componentsWithAdditionalPopup.containsKey( invoker ) )
		{

			// The extra section is always set off by a separator, even when the shared list is
			// empty.
			this.add( new JSeparator() );
			
			for ( final JComponent item : this.componentsWithAdditionalPopup.get( invoker ) )
			{
				
				if ( item instanceof JSeparator )
				{
					this.add( new JSeparator() );
				}
				else if ( item instanceof JMenu )
				{
					addMenu( (JMenu)item , this );
				}
				else
				{
					addMenuItem( (JMenuItem)item );
				}
				
			}
		}
		
	}
	
	
	@SuppressWarnings ( "deprecation" )
	private void addMenu( final JMenu menu , final JComponent cmp )
	{
		
		if ( menu == null )
		{
			return;
		}
		
		JMenu newMenu = new JMenu( menu.getText() );

		Logger.SWFW.info( "Anzahl der Untermenus " + String.valueOf( menu.getItemCount() ) );

		for ( int i = 0 ; i < menu.getItemCount() ; i++ )
		{
			
			JMenuItem newSubMenu = null;
			
			// JMenu.getItem returns null for entries that are not menu items, such as separators,
			// and those become separators in the copy below.
			if ( menu.getItem( i ) instanceof JMenuItem )
			{
				
				try
				{
					// This needs a public no-argument constructor on the item's class. If it
					// fails, the method returns before cmp.add, so the whole copied menu is
					// dropped.
					newSubMenu = ( JMenuItem ) menu.getItem( i ).getClass().newInstance();
				}
				catch ( InstantiationException e )
				{
					Logger.SWFW.warn( e );
					return;
				}
				catch ( IllegalAccessException e )
				{
					Logger.SWFW.warn( e );
					return;
				}				
				
			}
			
			if ( newSubMenu != null )
			{

				if ( newSubMenu instanceof JRadioButtonMenuItem || newSubMenu instanceof JCheckBoxMenuItem )
				{
					addSelectionMgmt( menu.getItem( i ) , newSubMenu );
				}
				
				// For a submenu the reflective instance is not used; the original submenu is
				// copied recursively into newMenu instead.
				if ( newSubMenu instanceof JMenu )
				{
					final JMenu myMenu = (JMenu)(menu.getItem( i ));
					addMenu( myMenu , newMenu );
				}
				else
				{
					newSubMenu.setText( menu.getItem( i ).getText() );
					setMenuItemProperties( menu.getItem( i ) , newSubMenu );
					newMenu.add( newSubMenu );
				}
				
			}
			else
			{
				newMenu.addSeparator();
			}
			
		}
		
		cmp.add( newMenu );
		
	}
	
	
	@SuppressWarnings ( "deprecation" )
	private void addMenuItem( final JMenuItem menu )
	{
		
		if ( menu == null )
		{
			return;
		}
		
		JMenuItem newMenu;
		
		try
		{
			// Same reflective copy as in addMenu. An item whose class can't be instantiated is
			// left out, and only a warning is logged.
			newMenu = (JMenuItem) menu.getClass( ).newInstance( );
		}
		catch ( InstantiationException e )
		{
			Logger.SWFW.warn( e );
			return;
		}
		catch ( IllegalAccessException e )
		{
			Logger.SWFW.warn( e );
			return;
		}

		newMenu.setText( menu.getText() );
		
		if ( newMenu instanceof JRadioButtonMenuItem || newMenu instanceof JCheckBoxMenuItem )
		{
			addSelectionMgmt( menu , newMenu );
		}
		
		setMenuItemProperties( menu , newMenu );
		
		this.add( newMenu );
		
	}

	
	/**
	 * An existing GuiSetSelectedManager in the original's first listener slot is shared with the
	 * copy. With no listener at all, reading index 0 throws, and the catch installs a new manager
	 * on the original and records it for cleanup. Any other first listener leaves the copy
	 * unsynchronized.
	 */
	private void addSelectionMgmt( final JMenuItem oldMenu , final JMenuItem newMenu )
	{
		
		GuiSetSelectedManager guiSelMgr = null;
		
		try
		{
			
			ItemListener itemListener = oldMenu.getItemListeners( )[0];
			
			if ( itemListener instanceof GuiSetSelectedManager )
			{
				guiSelMgr = ( GuiSetSelectedManager ) itemListener;
			}
			else
			{
				Logger.SWFW.warn( "Das Menue '" + oldMenu.getText() + "' hat einen itemListener der keine Instance von '" + GuiSetSelectedManager.class.getName() + "' ist." );
				return;
			}
			
		}
		catch ( Exception e )
		{

			guiSelMgr = new GuiSetSelectedManager( oldMenu.isSelected() );
			oldMenu.addItemListener( guiSelMgr );
			oldMenuCleanup.add( oldMenu );
			
			guiSelMgr.add( oldMenu );
			this.selMgrList.add( guiSelMgr );
			
		}
		
		newMenu.addItemListener( guiSelMgr );
		guiSelMgr.add( newMenu );
		
	}

	
	private void cleanupSeparators( )
	{
		
		// Removing index i and stepping i back keeps the scan on the following element, so a run
		// of three separators shrinks to one. Example: [S, A, S, S, B, S] becomes [S, A, S, B, S]
		// in the loop and [A, S, B] after the two end checks.
		for ( int i  = 0; i < this.menuList.size() ; i++ )
		{
			if ( this.menuList.get( i ) instanceof JSeparator )
			{
				
				if (  i < this.menuList.size() - 1 )
				{
					if ( this.menuList.get( i+1 ) instanceof JSeparator )
					{
						this.menuList.remove( i );
						i--;
					}
				}
				
			}
		}
		
		if ( !this.menuList.isEmpty() && this.menuList.get( 0 ) instanceof JSeparator )
		{
			this.menuList.remove( 0 );
		}
		
		if ( !this.menuList.isEmpty() && this.menuList.get( this.menuList.size() - 1 ) instanceof JSeparator )
		{
			this.menuList.remove( this.menuList.size() - 1 );
		}
		
	}
	
	
	private void removeBeforePopup( )
	{
		
		for (final GuiSetSelectedManager selMgr : this.selMgrList)
		{
			selMgr.removeAll( );
		}
		
		this.selMgrList.clear( );
		
		for (final JMenuItem oldMenuItem : this.oldMenuCleanup)
		{
			final ItemListener[] itemListeners = oldMenuItem.getItemListeners( );
			// Removes the last listener, on the assumption that it is the manager added by
			// addSelectionMgmt. A listener added to the original after that manager would be
			// removed instead.
			oldMenuItem.removeItemListener( itemListeners[itemListeners.length - 1] );
		}
		
		this.oldMenuCleanup.clear( );
		
		this.removeAll( );
		
	}

	
	private void setMenuItemProperties( final JMenuItem menu , final JMenuItem newMenu )
	{
		
		newMenu.setVisible( menu.isVisible( ) );
		newMenu.setEnabled( menu.isEnabled( ) );
		newMenu.setBackground( menu.getBackground( ) );
		newMenu.setForeground( menu.getForeground( ) );
		newMenu.setBorder( menu.getBorder( ) );
		newMenu.setFont( menu.getFont( ) );
		newMenu.setOpaque( menu.isOpaque( ) );

		try
		{
			// Only the first action listener is shared with the copy. An item without one throws
			// here, and the copy is left with no action.
			newMenu.addActionListener( menu.getActionListeners( )[0] );
		}
		catch ( Exception e )
		{
			// Ignore: Kein ActionListener vorhanden.
		}

		try
		{
			newMenu.setIcon( menu.getIcon( ) );
		}
		catch ( Exception e )
		{
			// Ignore: Kein Icon vorhanden.
		}
		
	}
	
	
	@Override
	public void addSeparator( )
	{
		// No cleanup runs here, so a trailing separator stays until the next register or
		// deRegister. For example, addSeparator on an empty list followed by register(A) leaves
		// just [A].
		this.menuList.add( new JSeparator( ) );
	}
	
	
	public void deRegister( final JMenuItem item )
	{
		
		for ( int i  = 0; i < this.menuList.size() ; i++ )
		{
			// Compares with equals and removes every occurrence. The cleanup afterwards merges
			// separators that may now be next to each other.
			if ( item.equals( this.menuList.get( i ) ) )
			{
				this.menuList.remove( i );
				i--;
			}
		}

		cleanupSeparators( );		
		
	}
	
	
	public void deRegister( final List< JMenuItem > items )
	{
		
		for ( final JMenuItem item : items )
		{
			deRegister( item );
		}
		
	}
	
	
	public void deRegisterCopmponentForAdditionalPopup( final JComponent component )
	{
		
		this.componentsWithAdditionalPopup.remove( component );
		cleanupSeparators( );
		
	}
	
	
	public void register( final JMenuItem item )
	{
		
		this.menuList.add( item );
		cleanupSeparators( );
		
	}
	
	
	public void register( final List< JMenuItem > items )
	{
		
		for ( final JMenuItem item : items )
		{
			register( item );
		}
		
	}
	
	
	/**
	 * Registriert die Menueitem, welches zusaetzlich zum PopupMenue, wenn ueber der Component gepopupt wird, angezeigt werden soll.
	 * 
	 * @param component
	 * @param item
	 */
	public void registerCopmponentForAdditionalPopup( final JComponent component, final JMenuItem item )
	{
		
		final List< JComponent > popup;
		
		if ( ! this.componentsWithAdditionalPopup.containsKey( component ) )
		{
			popup = new LinkedList< JComponent >( );
		}
		else
		{
			popup = this.componentsWithAdditionalPopup.get( component );
		}
		
		popup.add( item );
		
		this.componentsWithAdditionalPopup.put( component , popup );
		
	}
	
	
	/**
	 * Registriert die Menueitem, welches zusaetzlich zum PopupMenue, wenn ueber der Component gepopupt wird, angezeigt werden soll.
	 * 
	 * @param component
	 * @param items
	 */
	public void registerCopmponentForAdditionalPopup( final JComponent component, final List< JMenuItem > items )
	{
		
		final List< JComponent > popup = new LinkedList< JComponent >( );
		
		for ( final JMenuItem item : items )
		{
			popup.add( item );
		}
		
		this.componentsWithAdditionalPopup.put( component , popup );
		
	}
	
	
	public void showMenu( final Component invoker, final int x, final int y )
	{

		removeBeforePopup( );
		addBeforePopup( invoker );
		
		this.show( invoker, x, y );
		
	}
	
	
	public MouseListener getStandardPopUpMouseListener( )
	{
		
		final MouseListener  mouseListener = new MouseAdapter( )
		{
			
			@Override
	        public void mousePressed( final MouseEvent e )
			{
				
				// Both pressed and released are checked because, depending on the platform, the
				// popup trigger arrives on a different one of these events.
				if ( e.isPopupTrigger( ) ) 
				{
					showMenu( e.getComponent( ) , e.getX( ) , e.getY( ) );
				}
				
			}

			@Override
	        public void mouseReleased( final MouseEvent e )
			{
				
				if ( e.isPopupTrigger( ) ) 
				{
					showMenu( e.getComponent( ) , e.getX( ) , e.getY( ) );
				}
				
			}
			
		};
		
		return mouseListener;
		
	}    
    
	
	@Override
	public void registerListForPrintContent( final JList jList, final MaschineMgr mgr, final String title )
	{
		registerCopmponentForAdditionalPopup( jList, MstPrintText.getJMenuItemListeDrucken( jList, mgr, title) );
	}

	
	@Override
	public void deRegisterListForPrintContent( final JList jList )
	{
		deRegisterCopmponentForAdditionalPopup( jList );
	}
}
