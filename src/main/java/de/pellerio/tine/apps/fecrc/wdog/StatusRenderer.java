package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.gui.components.ledder.CustomLedIcon;

import de.pellerio.tine.bitfieldUtils.TBitfield;
import de.pellerio.tine.bitfieldUtils.TField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the status column of the process table. The WDStsBits value of a process is drawn
 * as 8 LEDs, one for each of its first 8 fields (green when the field is set, gray when not). The
 * tooltip names the field under the mouse pointer (ProcessTableModel's current status bit index)
 * with its value, or all fields when no index is set.
 */
public class StatusRenderer extends DefaultTableCellRenderer
{
   private static final long serialVersionUID = 1L;
   private static final int BITS = 8;
   private static final CustomLedIcon ON = new CustomLedIcon(Color.GREEN, 11);
   private static final CustomLedIcon OFF = new CustomLedIcon(Color.GRAY, 11);

   private boolean[] bits = new boolean[BITS];

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
           int row, int column)
   {
      JLabel c = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
      bits = new boolean[BITS];
      String tip = null;
      if (value instanceof TBitfield)
      {
         TBitfield status = (TBitfield) value;
         TField[] fields = status.getFields();
         int index = table.getModel() instanceof ProcessTableModel
                 ? ((ProcessTableModel) table.getModel()).getCurrentStatusBitIndex() : -1;
         for (int i = 0; i < BITS; i++)
         {
            bits[i] = fields.length > 0 ? i < fields.length && status.getField(fields[i].getName()) != 0
                    : (status.getValue() & (1L << i)) != 0;
         }
         if (index >= 0 && index < fields.length)
            tip = fields[index].getName() + " = " + status.getField(fields[index].getName());
         else
            tip = status.toString();
      }
      c.setToolTipText(tip);
      return c;
   }

   @Override
   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      int w = Math.max(1, getWidth() / BITS);
      for (int i = 0; i < BITS; i++)
      {
         CustomLedIcon icon = bits[i] ? ON : OFF;
         icon.paintIcon(this, g, i * w + (w - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
      }
   }
}
