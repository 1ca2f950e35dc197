/*
 * A read-only Swing panel showing one process's watchdog counters and timestamps as six label and
 * text-field pairs. The constructor builds the whole grid once, and update(Process) later rewrites
 * every field's text: "N/A" when no process is given, otherwise counts as plain numbers and times
 * through formatDate. Every field is a TooltipTextField, which copies each new text into its
 * tooltip, so a value cut off by the fixed field width can still be read by hovering. The single
 * SimpleDateFormat is shared by every formatDate call on this panel.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProcessExpertPanel extends JPanel
{
   private static final long serialVersionUID = -3770068342135823077L;
   /**
    * Text field whose tooltip always equals its current text, because setText updates both.
    */
   private static class TooltipTextField extends JTextField
   {
      private static final long serialVersionUID = -3950063669359780299L;

      @Override
      public void setText( String t )
      {
         super.setText( t );
         setToolTipText( t );
      }

   }

   /**
    * Shared formatter for the three time fields; its pattern has the same character layout as the
    * template measured in createGUI, so measured width and real text line up.
    */
   private final SimpleDateFormat dateFormat = new SimpleDateFormat( "HH:mm:ss dd. MMM" );
   /**
    * The six value fields are created once in createGUI and only have their text replaced by
    * update, so the layout is never rebuilt.
    */
   private JTextField cpuViolat;
   private JTextField memoryViolat;
   private JTextField lastStartRetry;
   private JTextField currentRetry;
   private JTextField lastTINEResponse;
   private JTextField lastTINERetry;

   public ProcessExpertPanel()
   {
      super( new GridBagLayout() );
      createGUI();
   }

   private void createGUI()
   {
      // Width is measured from the panel font on a template shaped like the date pattern, using
      // the wide glyph 'M' in every slot, plus 5 pixels of slack; this keeps a formatted time such
      // as "14:05:09 03. Jan" inside the field.
      int width = getFontMetrics( getFont() ).stringWidth( "MM:MM:MM MM. MMM" ) + 5;
      // One Dimension object is shared by all six fields, giving them equal fixed width and
      // height.
      Dimension dim = new Dimension( width, 21 );

      cpuViolat = new TooltipTextField();
      cpuViolat.setEditable( false );
      Utilities.setFixedSize( cpuViolat, dim );

      JLabel cpuLabel = new JLabel( "CPU Violations:" );
      cpuLabel.setToolTipText( "Number of consecutive CPU usage violations" );

      memoryViolat = new TooltipTextField();
      memoryViolat.setEditable( false );
      Utilities.setFixedSize( memoryViolat, dim );
      JLabel memoryLabel = new JLabel( "Memory Violations:" );
      memoryLabel.setToolTipText( "Number of consecutive memory consumption violations" );

      lastStartRetry = new TooltipTextField();
      lastStartRetry.setEditable( false );
      Utilities.setFixedSize( lastStartRetry, dim );
      JLabel startRetryLabel = new JLabel( "Last Start Retry:" );
      startRetryLabel.setToolTipText( "The time of the last process start attempt" );

      currentRetry = new TooltipTextField();
      currentRetry.setEditable( false );
      Utilities.setFixedSize( currentRetry, dim );
      JLabel currentRetryLabel = new JLabel( "Current Retry:" );
      currentRetryLabel.setToolTipText( "The number of failed consecutive attempts to start the process" );

      lastTINEResponse = new TooltipTextField();
      lastTINEResponse.setEditable( false );
      Utilities.setFixedSize( lastTINEResponse, dim );
      JLabel tineResponseLabel = new JLabel( "Last TINE Response:" );
      tineResponseLabel.setToolTipText( "The time of the last response from monitored TINE property" );

      lastTINERetry = new TooltipTextField();
      lastTINERetry.setEditable( false );
      Utilities.setFixedSize( lastTINERetry, dim );
      JLabel tineRetryLabel = new JLabel( "Last TINE Retry:" );
      tineRetryLabel.setToolTipText( "The time of the last attempt to attach to the TINE property link" );

      // Each label is added right before its field with the same gbc argument pattern; labels pass
      // GridBagConstraints.NONE as fill and fields pass VERTICAL, so only the fields stretch.
      add( cpuLabel, Utilities.gbc( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 1, 3 ) );
      add( cpuViolat, Utilities.gbc( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 1, 1, 5 ) );
      add( memoryLabel, Utilities.gbc( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 1, 3 ) );
      add( memoryViolat, Utilities.gbc( 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 1, 1, 5 ) );
      add( startRetryLabel, Utilities.gbc( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 1, 3 ) );
      add( lastStartRetry, Utilities.gbc( 3, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 1, 1, 5 ) );
      add( currentRetryLabel, Utilities.gbc( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 1, 3 ) );
      add( currentRetry, Utilities.gbc( 3, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 1, 1, 5 ) );
      add( tineResponseLabel, Utilities.gbc( 4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 1, 3 ) );
      add( lastTINEResponse,
              Utilities.gbc( 5, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 1, 1, 5 ) );
      add( tineRetryLabel, Utilities.gbc( 4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 1, 1, 3 ) );
      add( lastTINERetry, Utilities.gbc( 5, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 1, 1, 5 ) );
   }

   /**
    * Must be called after the constructor, since it writes into the fields built by createGUI; a
    * null process blanks every field to "N/A" instead of leaving stale values.
    */
   void update( Process process )
   {
      if ( process == null )
      {
         cpuViolat.setText( "N/A" );
         memoryViolat.setText( "N/A" );
         lastStartRetry.setText( "N/A" );
         currentRetry.setText( "N/A" );
         lastTINEResponse.setText( "N/A" );
         lastTINERetry.setText( "N/A" );
      }
      else
      {
         // Counters go through String.valueOf, while the three time fields go through formatDate
         // so a zero time reads "Never".
         cpuViolat.setText( String.valueOf( process.getNCpuViolations() ) );
         memoryViolat.setText( String.valueOf( process.getNMemoryViolations() ) );
         lastStartRetry.setText( formatDate( process.getLastStartRetry() ) );
         currentRetry.setText( String.valueOf( process.getCurrentRetry() ) );
         lastTINEResponse.setText( formatDate( process.getLastTineResponse() ) );
         lastTINERetry.setText( formatDate( process.getLastTineRetry() ) );
      }

   }

   /**
    * Treats val as epoch milliseconds; 0 is the marker for "no event yet" and returns "Never"
    * instead of a 1970 date, any other value is formatted by the shared pattern.
    */
   private String formatDate( long val )
   {
      if ( val == 0 )
      {
         return "Never";
      }

      return dateFormat.format( new Date( val ) );
   }
}
