/*
 * Table model that presents one log message as two rows. Row 0 repeats the column names as data,
 * and row 1 holds the message's values column by column. setMsg swaps the message and tells
 * listeners that row 1 changed.
 */
package de.pellerio.mst.libs.framework.mstapp.logging.gui.viewer;

import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.util.MstDateFormat;

import javax.swing.table.AbstractTableModel;

public class LogMsgTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = ( 1L );
	
	/**
	 * Spaltennamen, in Zeile 0 angezeigt
	 */
	private final static String[] columnNames = new String[]
	{ "Nr.",
		"Level",
		"Datum",
		"Applikation",
		"PC-Name",
		"Kategorie",
		"Run Id" };
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return ( columnNames.length );
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		// Fixed at two rows whatever the message, because row 0 holds the headers and row 1 the
		// values.
		return 2;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt( int rowIndex, int columnIndex )
	{
		final LogMsg msg = getMsg();
		
		// Row 0 is answered before the null check, so the headers stay visible when no message is
		// set.
		if ( rowIndex == 0 )
		{
			return columnNames[columnIndex];
		}
		
		if ( msg == null )
		{
			return "";
		}
		
		if ( columnIndex == 0 )
		{
			return msg.getNr();
		}
		else
			if ( columnIndex == 1 )
			{
				return msg.getLevel();
			}
			else
				if ( columnIndex == 2 )
				{
					// The date is the only value converted to text here; the other columns return
					// the message's values as they are.
					return MstDateFormat.ISO.format( msg.getDate() );
				}
				else
					if ( columnIndex == 3 )
					{
						return msg.getApplikation();
					}
					else
						if ( columnIndex == 4 )
						{
							return msg.getPcName();
						}
						else
							if ( columnIndex == 5 )
							{
								return msg.getKategorie();
							}
							else
								if ( columnIndex == 6 )
								{
									return msg.getRunId();
								}
		
		// Reached only for a column index of 7 or more, which getColumnCount never offers.
		return "Huch (" + rowIndex + ", " + columnIndex + ")";
	}
	
	private LogMsg msg = null;
	
	/**
	 * @return the currentMessage
	 */
	public final LogMsg getMsg()
	{
		return msg;
	}
	
	/**
	 * @param msg the currentMessage to set
	 */
	public final void setMsg( LogMsg msg )
	{
		this.msg = msg;
		// Only row 1 depends on the message, so only that row is reported as updated.
		fireTableRowsUpdated( 1, 1 );
	}
}
