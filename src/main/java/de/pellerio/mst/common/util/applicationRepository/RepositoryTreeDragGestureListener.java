/*
 * When a drag gesture starts on a JTree whose selected node is a ConsoleApplicationInfo, hands
 * that node to the drag in a Transferable that offers only APPLICATION_FLAVOR. Drop targets such
 * as AppGroupDisplayer ask for that flavor and get the same node object back. The local-object
 * MIME type limits the transfer to this JVM.
 */
package de.pellerio.mst.common.util.applicationRepository;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Starts dragging the application selected in the repository tree, so it can be dropped into a
 * group.
 */
public class RepositoryTreeDragGestureListener implements DragGestureListener
{
   /** The flavor of a dragged ConsoleApplicationInfo (within this JVM). */
   public static final DataFlavor APPLICATION_FLAVOR = new DataFlavor(
         DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ConsoleApplicationInfo.class.getName(), "Application");

   @Override
   public void dragGestureRecognized(DragGestureEvent dge)
   {
      // Gestures from components other than a tree start no drag.
      if (!(dge.getComponent() instanceof JTree))
         return;
      TreePath path = ((JTree)dge.getComponent()).getSelectionPath();
      // No drag starts when nothing is selected, or when the selected node is not an application,
      // for example a folder.
      if (path == null || !(path.getLastPathComponent() instanceof ConsoleApplicationInfo))
         return;
      final ConsoleApplicationInfo cai = (ConsoleApplicationInfo)path.getLastPathComponent();
      // DefaultCopyDrop shows the copy cursor during the drag.
      dge.startDrag(DragSource.DefaultCopyDrop, new Transferable()
      {
         @Override
         public DataFlavor[] getTransferDataFlavors()
         {
            return new DataFlavor[] { APPLICATION_FLAVOR };
         }

         @Override
         public boolean isDataFlavorSupported(DataFlavor flavor)
         {
            return APPLICATION_FLAVOR.equals(flavor);
         }

         @Override
         public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
         {
            // Any other flavor is refused, as the Transferable contract requires.
            if (!isDataFlavorSupported(flavor))
               throw new UnsupportedFlavorException(flavor);
            return cai;
         }
      });
   }
}
