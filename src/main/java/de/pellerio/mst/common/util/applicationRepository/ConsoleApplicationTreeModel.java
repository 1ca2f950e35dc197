/*
 * Adapts the repository to Swing's TreeModel: the repository is the root, its root directories are
 * its children, and each ConsoleSubDirectory lists its subdirectories first and then its
 * applications. getChild and getIndexOfChild use this same order, and applications have no
 * children, so they are the leaves. setRoot must be called before a JTree uses the model; until
 * then getRoot returns null.
 */
package de.pellerio.mst.common.util.applicationRepository;

import java.util.LinkedList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ConsoleApplicationTreeModel implements TreeModel
{
   private ConsoleApplicationRepository root;
    /**
     * @see javax.swing.tree.TreeModel#getRoot()
     */
    @Override
    public Object getRoot()
    {
        return root;
    }
    /**
     * Listeners are only added to and removed from this list by the methods of this class.
     */
    private final LinkedList<TreeModelListener> treeModelListener = new LinkedList<>();





     /**
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
    @Override
    public Object getChild(Object parent, int index)
    {
        if (parent instanceof ConsoleApplicationRepository )
        {
           ConsoleApplicationRepository car = (ConsoleApplicationRepository )parent;
           return car.getRoot(index);
        }

        // Any parent other than the repository is taken to be a ConsoleSubDirectory. Example: with
        // 2 subdirectories and 3 applications, index 1 returns the second subdirectory and index 3
        // returns application 1 (3 - 2).
        ConsoleSubDirectory sd = (ConsoleSubDirectory) parent;
        int subDirSize  = sd.getSubdirCount();
        
        if (index < subDirSize)
           return sd.getSubdir(index);
        
        return sd.getApplication(index-subDirSize);                
    }




    /**
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    @Override
    public int getChildCount(Object parent)
    {
       // Applications have no children; any object other than the repository is cast to
       // ConsoleSubDirectory and counts its subdirectories plus applications.
       if (parent instanceof ConsoleApplicationInfo)
          return 0;

       if (parent instanceof ConsoleApplicationRepository)
        {
           ConsoleApplicationRepository car = (ConsoleApplicationRepository )parent;
           return car.getSize();
        }

       ConsoleSubDirectory sd = (ConsoleSubDirectory) parent;
       return sd.getSize();
    }




    /**
     * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
     */
    @Override
    public boolean isLeaf(Object node)
    {
       // Leaf status comes from the child count, so an empty subdirectory is shown as a leaf too.
       if (getChildCount(node) == 0)
          return true;

        return false;
    }


    /**
     * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        System.out.println("-WARNING: valueForPathChanged() not supported yet");
    }

    /**
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
     */
    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent instanceof ConsoleApplicationRepository)
        {
           ConsoleApplicationRepository car = (ConsoleApplicationRepository )parent;
           // Root directories are compared by identity; -1 means the child is not a root of this
           // repository.
           for (int i = 0; i < car.getSize(); i++)
              if (car.getRoot(i) == child)
                 return i;
           return -1;
        }

        // Otherwise parent must be a ConsoleSubDirectory. The index uses the same
        // subdirectories-then-applications order as getChild.
        ConsoleSubDirectory sd = (ConsoleSubDirectory) parent;

       return sd.getIndex(child);
    }

    /**
     * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
     */
    @Override
    public void addTreeModelListener(TreeModelListener l)
    {
       treeModelListener.add(l);
    }

    /**
     * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
     */
    @Override
    public void removeTreeModelListener(TreeModelListener l)
    {
       treeModelListener.remove(l);
    }

    public void setRoot(ConsoleApplicationRepository car)
    {
       this.root = car;
    }


}
