/*
 * Launches a console application when its node in a repository JTree is double-clicked. Single
 * clicks only print a log line, and clicks outside any row, double clicks on folder nodes and
 * higher click counts launch nothing.
 */
package de.pellerio.mst.common.util.applicationRepository;

import de.pellerio.mst.common.util.cam.AppLauncher;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * RepositoryTreeMouseListener contains the MouseListener for the application repository JTree
 */
public class RepositoryTreeMouseListener extends MouseAdapter
{
   @Override
   public void mouseClicked(MouseEvent e)
   {
      if (e.getComponent() instanceof JTree)
      {
         JTree tree = (JTree)e.getComponent();
         int selRow = tree.getRowForLocation(e.getX(), e.getY());
         TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());

         // -1 means the click hit no row; the path is looked up at the same point, so it is only
         // used once a row was found.
         if (selRow != -1)
         {
            if (e.getClickCount() == 1)
            {
               System.out.println("single click on row : " + selRow + ", selection path: " + selPath);
            }
            else
               if (e.getClickCount() == 2)
               {
                  System.out.println("double click on row : " + selRow + ", selection path: " + selPath);
                  Object c = selPath.getLastPathComponent();

                  if (c instanceof ConsoleApplicationInfo)
                  {
                     ConsoleApplicationInfo cai = (ConsoleApplicationInfo)c;
                     // A new AppLauncher is created for each double-click on an application node.
                     AppLauncher al = new AppLauncher(cai);
                     al.launch();
                  }
               }
         }
      }
   }
}
