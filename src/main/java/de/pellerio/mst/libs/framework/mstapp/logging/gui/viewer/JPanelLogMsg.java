/*
 * Shows one log message as a two-row table of its metadata, above two text fields: one for the
 * message text and one for the formatted throwable. setMsg is the single entry point: it hands the
 * message to the table model, which refreshes the table, and then writes both text fields. Both
 * constructors call setMsg before initialize, so the table model already exists when the table is
 * built from the tableModel field.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.gui.viewer;

import de.pellerio.mst.libs.framework.mstapp.logging.EinfacherLogFormatter;
import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.util.IFormatAsString;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class JPanelLogMsg extends JPanel
{
	private static final long serialVersionUID = ( 1L );
	
	public JPanelLogMsg()
	{
		super();
		
		// With no argument, the panel starts from a generated debug message, so the table and both
		// fields are filled from the start.
		setMsg( new LogMsg( LogLvl.debug, Logger.SWFW, "For Debugging only" ) );
		
		initialize();
	}
	
	public JPanelLogMsg( final LogMsg msg )
	{
		super();
		
		// Must come before initialize: getJTableLogMsg reads the tableModel field directly, and
		// only getTableModel, reached from here, creates it.
		setMsg( msg );
		
		initialize();
	}
	
	/**
	 * A null throwable gives an empty string, so the throwable field is cleared instead of
	 * formatted.
	 */
	private IFormatAsString< Throwable > throwableFormatter = new IFormatAsString< Throwable >()
	{
		final EinfacherLogFormatter einfacherLogFormatter = new EinfacherLogFormatter();
		
		public String format( final Throwable t )
		{
			final String string = ( t == null ) ? "" : einfacherLogFormatter.throwableFormat( t );
			
			return string;
		}
		
	};
	
	/**
	 * Set by autoColumnWidthOnRealData; setMsg checks it so that it makes that call for only the
	 * first non-null message.
	 */
	private boolean didAutoColumnWidthOnRealData = false;
	
	private LogMsgTableModel tableModel = null;
	private JTable jTableLogMsg = null;
	
	private JTextField jTextFieldMessage = null;
	private JTextField jTextFieldThrowable = null;
	
	public final LogMsg getMsg()
	{
		return getTableModel().getMsg();
	}
	
	public final void setMsg( final LogMsg msg )
	{
		getTableModel().setMsg( msg );
		
		if ( msg != null )
		{
			// Only the first non-null message leads to this call; later messages and null messages
			// skip it.
			if ( !didAutoColumnWidthOnRealData )
			{
				autoColumnWidthOnRealData( msg );
			}
		}
		
		if ( msg == null )
		{
			// A null message empties both text fields, while the table model shows empty strings
			// in its value row.
			setTexte( "", "" );
		}
		else
		{
			// Concatenating with an empty string turns a null message text into the word null
			// instead of failing.
			setTexte( "" + msg.getMessage(), throwableFormatter.format( msg.getThrowable() ) );
		}
	}
	
	public void autoColumnWidthOnRealData( final LogMsg msg )
	{
		/**
		 * Wird sofort erledigt
		 */
		didAutoColumnWidthOnRealData = true;
	}
	
	private void setTexte( final String sMessage, final String sThrowable )
	{
		getJTextFieldMessage().setText( "" + sMessage );
		getJTextFieldThrowable().setText( "" + sThrowable );
	}
	
	private final void initialize()
	{
		this.setSize( 300, 200 );
		
		this.setLayout( new BorderLayout() );
		
		this.add( getJTableLogMsg(), BorderLayout.NORTH );
		this.add( getJTextFieldMessage(), BorderLayout.CENTER );
		this.add( getJTextFieldThrowable(), BorderLayout.SOUTH );
	}
	
	private final JTable getJTableLogMsg()
	{
		if ( jTableLogMsg == null )
		{
			jTableLogMsg = new JTable( tableModel );
			
			jTableLogMsg.setAutoCreateColumnsFromModel( true );
		}
		
		return jTableLogMsg;
	}
	
	private LogMsgTableModel getTableModel()
	{
		if ( tableModel == null )
		{
			tableModel = new LogMsgTableModel();
		}
		
		return tableModel;
	}
	
	private JTextField getJTextFieldMessage()
	{
		if ( jTextFieldMessage == null )
		{
			jTextFieldMessage = new JTextField();
		}
		
		return jTextFieldMessage;
	}
	
	private JTextField getJTextFieldThrowable()
	{
		if ( jTextFieldThrowable == null )
		{
			jTextFieldThrowable = new JTextField();
		}
		
		return jTextFieldThrowable;
	}
}
