/*
 * Swing table model with one read-only row per Process, holding its own copy of the array passed
 * to setProcesses. Column 0 is the process name and columns 1 to 6 follow COLUMNS, so every column
 * index above 0 is shifted by one into that array. Values are built per cell from the Process
 * getters, adding unit suffixes or, for the last column, monitoring status text.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.definitions.TErrorList;

import javax.swing.table.AbstractTableModel;

public class ProcessTableModel extends AbstractTableModel
{
   private static final long serialVersionUID = 1615866904623331525L;

   public static final String PERCENTAGE = " %";
   public static final String MEGABYTE = " MB";
   public static final String SECOND = " s";
   public static final String MILLISECOND = " ms";
   public static final String NO_MONITOR = "(no monitoring link configured)";
   public static final String[] COLUMNS =
   { "CPU", "Memory", "Starts", "Stops", "Status", "Tine Status" };

   /**
    * Stored and returned as given; -1 is the value before any call to setCurrentStatusBitIndex.
    */
   private int currentStatusBitIndex = -1;
   private Process[] processes;

   public ProcessTableModel()
   {
      super();
      processes = new Process[0];
   }

   /**
    * Copies the element references into a new array, so later changes to the caller's array do not
    * change the rows; null gives an empty table. fireTableDataChanged tells every listener to
    * re-read all rows.
    */
   public void setProcesses( Process[] processes )
   {
      if ( processes == null )
      {
         this.processes = new Process[0];
      }
      else
      {
         this.processes = new Process[processes.length];
         for ( int i = 0; i < processes.length; i++ )
         {
            this.processes[i] = processes[i];
         }
      }
      fireTableDataChanged();
   }

   @Override
   public String getColumnName( int column )
   {
      if ( column == 0 )
      {
         return "Process";
      }
      // Column 5 maps to COLUMNS[4], "Status"; getColumnCount adds the extra name column, giving
      // 7.
      return COLUMNS[column - 1];
   }

   @Override
   public Class<?> getColumnClass( int columnIndex )
   {
      return Object.class;
   }

   @Override
   public boolean isCellEditable( int rowIndex, int columnIndex )
   {
      return false;
   }

   @Override
   public int getRowCount()
   {
      return processes.length;
   }

   @Override
   public int getColumnCount()
   {
      return COLUMNS.length + 1;
   }

   @Override
   public Object getValueAt( int rowIndex, int columnIndex )
   {
      Process process = processes[rowIndex];
      switch ( columnIndex )
      {
         case 0 :
            return process.getName();
         case 1 :
            // A CPU value of 12 is shown as "12 %".
            return process.getCpu() + PERCENTAGE;
         case 2 :
            return AcopUtilities.formatValue( process.getMemory(), false ) + MEGABYTE;
         case 3 :
            return process.getNumberOfStartsByWD();
         case 4 :
            return process.getNumberOfStops();
         case 5 :
            return process.getStatus();
         // A ProcessInfo with a null or empty TINE property reports NO_MONITOR before the status
         // is read; otherwise a status of -2 also shows NO_MONITOR and any other code is turned
         // into text by TErrorList.
         case 6 :
         {
            ProcessInfo pi = process.getProcessInfo();
            if ( pi != null )
            {
               String prop = ( String ) pi.getValueOf( ProcessInfo.TINE_PROPERTY );
               if ( prop == null || prop.isEmpty() )
               {
                  return NO_MONITOR;
               }
            }

            return process.getTineStatus() == -2 ? NO_MONITOR : TErrorList.toString( process.getTineStatus() );
         }
      }

      return null;
   }

   public void setCurrentStatusBitIndex( int index )
   {
      currentStatusBitIndex = index;
   }

   public int getCurrentStatusBitIndex()
   {
      return currentStatusBitIndex;
   }

}
