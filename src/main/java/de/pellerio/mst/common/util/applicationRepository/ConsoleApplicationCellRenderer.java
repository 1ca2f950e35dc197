/*
 * Draws application nodes of the repository tree as a bold 10-point Arial title, with the
 * description as tooltip and a small icon, and leaves other nodes as the default renderer draws
 * them. The icon is loaded on first paint and stored back into the info, so later repaints reuse
 * it.
 */
package de.pellerio.mst.common.util.applicationRepository;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ConsoleApplicationCellRenderer extends DefaultTreeCellRenderer
{
   private static final long serialVersionUID = 6384779466971245175L;

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                              boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

      if (value instanceof ConsoleApplicationInfo )
      {
         ConsoleApplicationInfo cai = (ConsoleApplicationInfo)value;

         label.setText(cai.getTitle());

         // Only the focused row gets a light gray background; the selected flag does not change
         // these colours.
         if (hasFocus)
         {
            label.setForeground(Color.BLACK);
            label.setBackground(Color.LIGHT_GRAY);
         }
         else
         {
            label.setForeground(Color.BLACK);
            label.setBackground(Color.WHITE);
         }
         label.setToolTipText(cai.getDescription());
         label.setFont(new Font("Arial",  Font.BOLD, 10 ));

         // Once setIcon has been called, the stored value is reused even when it is null, so an
         // empty icon path is not retried on every repaint.
         Icon icon = null;
         if (cai.isIconSet())
            icon = cai.getIcon();
         else
            icon = getImageIcon(cai.getIconPath());

         cai.setIcon(icon);
         label.setIcon(icon);
      }

      return label;
   }

   /**
    * Returns null for an empty path; otherwise the string is tried as a URL first and, if it is
    * not a valid URL, loaded as a local file name.
    */
   private ImageIcon getImageIcon(String iconFile)
   {
      if (iconFile.isEmpty())
         return null;

      ImageIcon icon;

      try
      {
         URL url = new URL(iconFile);
         icon = new ImageIcon(url); // in case of the icon comes from a url
      }
      catch (MalformedURLException mue)
      {
         icon = new ImageIcon(iconFile);  // in case of the icon comes from a local file
      }

      Image image = icon.getImage();
      // A negative height makes getScaledInstance keep the aspect ratio, so a 64x32 image becomes
      // 18x9.
      return new ImageIcon(image.getScaledInstance(18, -18, Image.SCALE_SMOOTH));
   }
}
