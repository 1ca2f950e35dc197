/*
 * Shows one log message as labelled fields on a grid. Number, level and date sit in row 1;
 * application, PC name, category and run id sit in row 2; scrollable text areas for the message
 * text and the error fill rows 3 and 4. setMsg stores the message and redraws every label and text
 * area from it through displayMsg. A null message is never shown as such: getMsg substitutes a
 * generated info message, so displayMsg always has fields to read.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.gui.viewer;

import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JPanelLogMsg_ extends JPanel
{
	private static final long serialVersionUID = ( 1L );
	
	public JPanelLogMsg_()
	{
		super();
		
		initialize();
		// initialize must run first, because displayMsg writes to labels and text areas that only
		// initialize creates; in the other order it would throw a NullPointerException.
		setMsg( createEmptyMessage() );
	}
	
	/**
	 * May be null; every reader goes through getMsg, which replaces null with a generated message.
	 */
	private LogMsg msg;
	
	private JLabel jLabelNr = null;
	private JLabel jLabelLogLvl = null;
	private JLabel jLabelDate = null;
	private JLabel jLabelApplication = null;
	private JLabel jLabelPCName = null;
	private JLabel jLabelKategorie = null;
	private JLabel jLabelUUId = null;
	
	private JScrollPane jScrollPaneMessage = null;
	private JScrollPane jScrollPaneFehler = null;
	
	private JTextArea jTextAreaMessage = null;
	private JTextArea jTextAreaFehler = null;
	
	public final LogMsg getMsg()
	{
		// While msg is null, each call builds a new substitute, so two calls return different
		// objects.
		return msg == null ? createEmptyMessage() : msg;
	}
	
	public final void setMsg( LogMsg msg )
	{
		this.msg = msg;
		displayMsg();
	}
	
	private void initialize()
	{
		// Rows 3 and 4 each span the four columns used by the label rows. weighty 1.0 gives them
		// the spare vertical space, while fill NONE keeps each scroll pane at its preferred size
		// inside its cell.
		GridBagConstraints constraintsFehler = new GridBagConstraints();
		{
			constraintsFehler.fill = GridBagConstraints.NONE;
			constraintsFehler.gridy = 4;
			constraintsFehler.weighty = 1.0;
			constraintsFehler.gridx = 0;
			constraintsFehler.gridwidth = 4;
		}
		
		GridBagConstraints constraintsMessage = new GridBagConstraints();
		{
			constraintsMessage.fill = GridBagConstraints.NONE;
			constraintsMessage.gridy = 3;
			constraintsMessage.weighty = 1.0;
			constraintsMessage.gridx = 0;
			constraintsMessage.gridwidth = 4;
		}
		
		GridBagConstraints constraintsUUId = new GridBagConstraints();
		{
			constraintsUUId.gridx = 3;
			constraintsUUId.gridy = 2;
			// Each label is created here with placeholder text that displayMsg later overwrites;
			// displayMsg depends on these fields having been set.
			jLabelUUId = new JLabel();
			jLabelUUId.setText( "UUId" );
		}
		
		GridBagConstraints constraintsKategorie = new GridBagConstraints();
		{
			constraintsKategorie.gridx = 2;
			constraintsKategorie.gridy = 2;
			jLabelKategorie = new JLabel();
			jLabelKategorie.setText( "Kategorie" );
		}
		
		GridBagConstraints constraintsPCName = new GridBagConstraints();
		{
			constraintsPCName.gridx = 1;
			constraintsPCName.gridy = 2;
			jLabelPCName = new JLabel();
			jLabelPCName.setText( "PCName" );
		}
		
		GridBagConstraints constraintsApplication = new GridBagConstraints();
		{
			constraintsApplication.gridx = 0;
			constraintsApplication.gridy = 2;
			jLabelApplication = new JLabel();
			jLabelApplication.setText( "Application" );
		}
		
		GridBagConstraints constraintsDate = new GridBagConstraints();
		{
			constraintsDate.gridx = 2;
			constraintsDate.gridy = 1;
			jLabelDate = new JLabel();
			jLabelDate.setText( "Date" );
		}
		
		GridBagConstraints constraintsLogLvl = new GridBagConstraints();
		{
			constraintsLogLvl.gridx = 1;
			constraintsLogLvl.gridy = 1;
			jLabelLogLvl = new JLabel();
			jLabelLogLvl.setText( "LogLvl" );
		}
		
		GridBagConstraints constraintsNr = new GridBagConstraints();
		{
			constraintsNr.gridx = 0;
			constraintsNr.gridy = 1;
			jLabelNr = new JLabel();
			jLabelNr.setText( "Nummer" );
		}
		
		setSize( 300, 200 );
		
		setLayout( new GridBagLayout() );
		
		add( jLabelNr, constraintsNr );
		add( jLabelLogLvl, constraintsLogLvl );
		add( jLabelDate, constraintsDate );
		add( jLabelApplication, constraintsApplication );
		add( jLabelPCName, constraintsPCName );
		add( jLabelKategorie, constraintsKategorie );
		add( jLabelUUId, constraintsUUId );
		
		// These calls also create the two text areas, which displayMsg reads through the fields
		// and not the getters.
		add( getJScrollPaneMessage(), constraintsMessage );
		add( getJScrollPaneFehler(), constraintsFehler );
	}
	
	private LogMsg createEmptyMessage()
	{
		return new LogMsg( LogLvl.info, Logger.SWFW, "Generierte Message, da keine gesetzt wurde." );
	}
	
	private JScrollPane getJScrollPaneMessage()
	{
		if ( jScrollPaneMessage == null )
		{
			jScrollPaneMessage = new JScrollPane();
			jScrollPaneMessage.setViewportView( getJTextAreaMessage() );
		}
		
		return jScrollPaneMessage;
	}
	
	private JScrollPane getJScrollPaneFehler()
	{
		if ( jScrollPaneFehler == null )
		{
			jScrollPaneFehler = new JScrollPane();
			jScrollPaneFehler.setViewportView( getJTextAreaFehler() );
		}
		
		return jScrollPaneFehler;
	}
	
	private JTextArea getJTextAreaMessage()
	{
		if ( jTextAreaMessage == null )
		{
			jTextAreaMessage = new JTextArea();
		}
		
		return jTextAreaMessage;
	}
	
	private JTextArea getJTextAreaFehler()
	{
		if ( jTextAreaFehler == null )
		{
			jTextAreaFehler = new JTextArea();
		}
		
		return jTextAreaFehler;
	}
	
	private void displayMsg()
	{
		// Reads through getMsg and not the field, so a null message shows the generated
		// substitute.
		LogMsg msg = getMsg();
		
		// Fields are read directly and joined to their captions by string concatenation, so a null
		// field shows as the word null, for example "Kategorie null".
		jLabelNr.setText( "Nr. " + msg.nr );
		jLabelLogLvl.setText( "LogLevel " + msg.level );
		
		jLabelDate.setText( "von " + msg.date );
		jLabelApplication.setText( "Anwendung " + msg.applikation );
		jLabelPCName.setText( "PC Name " + msg.pcName );
		jLabelKategorie.setText( "Kategorie " + msg.kategorie );
		
		jLabelUUId.setText( "Run Id " + msg.runId );
		
		jTextAreaMessage.setText( "Eintrag\n " + msg.message );
		// The throwable is shown through its toString; a null throwable gives "Fehler\n null".
		jTextAreaFehler.setText( "Fehler\n " + msg.throwable );
	}
	
}
