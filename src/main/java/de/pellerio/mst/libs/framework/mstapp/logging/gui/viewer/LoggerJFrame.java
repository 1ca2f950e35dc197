/*
 * Frame that lists log messages and shows the selected one in two detail panels: a table panel
 * above the list and a labelled grid panel below it. The list is filled through a
 * SwingLoggerManager, which is created lazily from the main frame's application. The list is
 * registered with that manager when it is built and deregistered in dispose. Selecting an entry
 * asks the manager for the selected message and passes it to both panels. Closing the window, or
 * application exit through a registered hook, disposes the frame.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.gui.viewer;

import de.pellerio.mst.libs.framework.mstapp.IOnExit;
import de.pellerio.mst.libs.framework.mstapp.Main;
import de.pellerio.mst.libs.framework.mstapp.MstApp;
import de.pellerio.mst.libs.framework.mstapp.MstFrameMain;
import de.pellerio.mst.libs.framework.mstapp.Screen;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.gui.SwingLoggerManager;

import java.awt.BorderLayout;
import java.lang.ref.WeakReference;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LoggerJFrame extends JFrame
{
	/**
	 * This is the default constructor
	 */
	public LoggerJFrame()
	{
		super();
		
		// The field must be set before initialize, because building the list creates the
		// SwingLoggerManager, which needs the application from this main frame.
		mstFrameMain = new MstFrameMain();
		initialize();
	}
	
	/**
	 * Constructor with the given main frame
	 */
	public LoggerJFrame( final MstFrameMain mstFrameMain )
	{
		super();
		
		// Same ordering rule as in the default constructor: the main frame must be stored before
		// initialize builds the list.
		this.mstFrameMain = mstFrameMain;
		initialize();
	}
	
	private static final long serialVersionUID = ( 1L );
	
	private final MstFrameMain mstFrameMain;
	private JPanel jContentPane = null;
	private JPanel jPanelLoggingEntries = null;
	private JPanel jPanelLoggingMessage = null;
	private JScrollPane jScrollPaneEntries = null;
	private JList jListLoggingEntries = null;
	
	private SwingLoggerManager swingLoggerManager = null;
	
	private JPanelLogMsg_ jPanelLogMsg = null;
	private JPanelLogMsg jPanelLogMsgMitTable = null;
	
	/**
	 * @see java.awt.Window#dispose()
	 */
	@Override
	public void dispose()
	{
		// Uses the field and not the getter, so disposing never builds a list. The constructors
		// always build the list through initialize, so the field is set by the time this runs.
		getSwingLoggerManager().deregister( jListLoggingEntries );
		
		super.dispose();
	}
	
	/**
	 * This method initializes this
	 */
	private final void initialize()
	{
		this.setSize( 714, 313 );
		Screen.HALF.LOWER.setBoundsOnComponent( this );
		this.setContentPane( getJContentPane() );
		this.setTitle( "Anzeige der Logging Eintr\u00e4ge" );
		
		// By default a JFrame only hides itself on close. Disposing here makes closing the window
		// run the deregistration in dispose.
		this.addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				LoggerJFrame.this.dispose();
			}
		} );
	}
	
	/**
	 * This method initializes jContentPane
	 * @return javax.swing.JPanel
	 */
	private final JPanel getJContentPane()
	{
		if ( jContentPane == null )
		{
			jContentPane = new JPanel();
			jContentPane.setLayout( new BorderLayout() );
			// The list in the centre takes the spare space, with the grid panel below it and the
			// table panel above it.
			jContentPane.add( getJPanelLoggingEntries(), BorderLayout.CENTER );
			jContentPane.add( getJPanelLoggingMessage(), BorderLayout.SOUTH );
			jContentPane.add( getJPanelLogMsgMitTable(), BorderLayout.NORTH );
		}
		
		return jContentPane;
	}
	
	/**
	 * This method initializes jPanelLoggingEntries
	 * @return javax.swing.JPanel
	 */
	private final JPanel getJPanelLoggingEntries()
	{
		if ( jPanelLoggingEntries == null )
		{
			jPanelLoggingEntries = new JPanel();
			jPanelLoggingEntries.setLayout( new BorderLayout() );
			jPanelLoggingEntries.add( getJScrollPaneEntries(), BorderLayout.CENTER );
		}
		
		return jPanelLoggingEntries;
	}
	
	/**
	 * This method initializes jPanelLoggingMessage
	 * @return javax.swing.JPanel
	 */
	private final JPanel getJPanelLoggingMessage()
	{
		if ( jPanelLoggingMessage == null )
		{
			jPanelLoggingMessage = new JPanel();
			jPanelLoggingMessage.setLayout( new BorderLayout() );
			
			jPanelLoggingMessage.add( getJPanelLogMsg(), BorderLayout.NORTH );
		}
		
		return jPanelLoggingMessage;
	}
	
	/**
	 * This method initializes jScrollPaneEntries
	 * @return javax.swing.JScrollPane
	 */
	private final JScrollPane getJScrollPaneEntries()
	{
		if ( jScrollPaneEntries == null )
		{
			jScrollPaneEntries = new JScrollPane();
			jScrollPaneEntries.setViewportView( getJListLoggingEntries() );
		}
		
		return jScrollPaneEntries;
	}
	
	/**
	 * This method initializes jListLoggingEntries
	 * @return javax.swing.JList
	 */
	private final JList getJListLoggingEntries()
	{
		if ( jListLoggingEntries == null )
		{
			jListLoggingEntries = new JList();
			// Single selection matches the listener, which shows exactly one message.
			jListLoggingEntries.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			jListLoggingEntries.setName( "Liste der Logging Messages" );
			jListLoggingEntries.addListSelectionListener( new ListSelectionListener()
			{
				public void valueChanged( final ListSelectionEvent e )
				{
					// The message is taken from the manager and not from the event's indices.
					final LogMsg msg = getSwingLoggerManager().getSelectedMessage();
					
					onMessageSelected( msg );
				}
			} );
			
			// Registration happens once, when the list is first created; dispose undoes it.
			getSwingLoggerManager().register( jListLoggingEntries );
			
			// The exit hook holds this frame only through a weak reference, so the registration
			// alone does not keep a discarded frame reachable.
			Main.registerForOnExit( createOnExit( this ) );
		}
		
		return jListLoggingEntries;
	}
	
	private static IOnExit createOnExit( final LoggerJFrame frame )
	{
		final WeakReference<LoggerJFrame> frameRef = new WeakReference<LoggerJFrame>( frame );
		return new IOnExit()
		{
			public void onExit()
			{
				final LoggerJFrame f = frameRef.get();
				// If the frame has already been garbage-collected, the hook does nothing.
				if ( f != null )
				{
					f.dispose();
				}
			}
		};
	}
	
	private final SwingLoggerManager getSwingLoggerManager()
	{
		if ( swingLoggerManager == null )
		{
			// Passed to the manager as its capacity; the manager is built only once per frame.
			final int capacity = 500;
			swingLoggerManager = new SwingLoggerManager( getMstApp(), capacity );
			swingLoggerManager.setEnsureLastElementIsVisible( true );
		}
		
		return swingLoggerManager;
	}
	
	private final MstApp getMstApp()
	{
		// Depends on mstFrameMain having been set in the constructor before any call reaches here.
		return getMstFrameMain().getMstApp();
	}
	
	private final MstFrameMain getMstFrameMain()
	{
		return mstFrameMain;
	}
	
	/**
	 * @param msg
	 */
	private final void onMessageSelected( LogMsg msg )
	{
		// Both panels get the same message. For a null message, the grid panel shows its generated
		// substitute, while the table panel empties its value row and both text fields.
		getJPanelLogMsg().setMsg( msg );
		getJPanelLogMsgMitTable().setMsg( msg );
	}
	
	private JPanelLogMsg_ getJPanelLogMsg()
	{
		if ( jPanelLogMsg == null )
		{
			jPanelLogMsg = new JPanelLogMsg_();
		}
		
		return jPanelLogMsg;
	}
	
	private JPanelLogMsg getJPanelLogMsgMitTable()
	{
		if ( jPanelLogMsgMitTable == null )
		{
			jPanelLogMsgMitTable = new JPanelLogMsg();
		}
		
		return jPanelLogMsgMitTable;
	}
	
}
