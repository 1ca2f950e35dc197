package de.pellerio.mst.libs.framework.mstapp.menu;

import de.pellerio.mst.libs.framework.mstapp.mode.MaschineMgr;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;

/**
 * One popup menu built from globally registered items, plus extra items registered per component
 * that appear only when the popup opens over that component.
 */
public interface IPopupMenuMgr
{

	public void register( JMenuItem menue );

	public void register( List< JMenuItem > menueList );

	/**
	 * Registriert d. Menueitem, welches zusaetzlich zum PopupMenue, wenn ueber der Component gepopupt wird, angezeigt werden soll.
	 * 
	 * @param component
	 * @param menue
	 */
	public void registerCopmponentForAdditionalPopup( final JComponent component, final JMenuItem menue );

	/**
	 * Registriert die Menueitem, welches zusaetzlich zum PopupMenue, wenn ueber der Component gepopupt wird, angezeigt werden soll.
	 * 
	 * @param component
	 * @param menueList
	 */
	public void registerCopmponentForAdditionalPopup( final JComponent component, final List< JMenuItem > menueList );
	
	/**
	 * Puts a print entry for the list among the list's additional popup items.
	 */
	public void registerListForPrintContent( final JList jList, final MaschineMgr mgr, final String title );
	
	public void addSeparator( );

	public void deRegister( final JMenuItem menue );

	public void deRegister( final List< JMenuItem > menueList );

	public void deRegisterCopmponentForAdditionalPopup( final JComponent component );

	public void deRegisterListForPrintContent( final JList jList );
	
	/**
	 * Rebuilds the popup content for the given invoker, then shows it at x, y relative to the
	 * invoker.
	 */
	public void showMenu( final Component invoker, final int x, final int y );
	
	public MouseListener getStandardPopUpMouseListener( );

	

}
