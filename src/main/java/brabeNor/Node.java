/*
 * Named tree node holding ordered children, with listener registration for node-change events and
 * a recursive dump that prints the subtree indented by depth. The indentation comes from a static
 * counter shared by all nodes, raised by three before the children are visited and lowered
 * afterwards.
 */
package brabeNor;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;

import java.util.EventListener;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class Node implements TLinkCallback{
    /**
     * Shared by every Node; once dump has printed a subtree, this counter is back at its starting
     * value.
     */
    static int indent=0;
  private String name;
  private Vector children;

  Node(){
    children =new Vector ();
    name=new String("noname");
  }
  Node(String name){
      children =new Vector ();
this.name=new String(name);
    }

  public void setName(String name) {
    this.name = name;
  }
  public String getName() {
    return name;
  }

  public String toString(){
    return name;
  }

  public void add(Node n){
    children.add(n);
  }

  /**
   * A null argument is ignored, and removing a node that is not a child changes nothing.
   */
  public void remove(Node n){
    if (n!=null) children.remove(n);
  }

  /**
   * Throws on an index outside 0 to getChildCount()-1, as Vector.get does.
   */
  public Node getChild(int index){
    return (Node)children.get(index);
  }
  public boolean isLeaf(){
    return(children.size()==0);
  }
 public int getChildCount(){
   return (children.size());
 }

  public void addNodeChangedListener(NodeChangedListener l) {
    listenerList.add(NodeChangedListener.class, l);
  }


  public void removeNodeChangedListener(NodeChangedListener l) {
  listenerList.remove(NodeChangedListener.class, l);
  }


  /**
   * Calls each registered NodeChangedListener in the order the listener list returns them.
   */
  protected void fireNodeChanged(NodeChangedEvent e) {
    EventListener[] listeners = listenerList.getListeners(
      NodeChangedListener.class);
    for (int i = 0; i < listeners.length; i++) {
      ((NodeChangedListener)listeners[i]).nodeChanged(e);
    }
  }
    private void fireNodesChanged(NodeChangedEvent e) {
      EventListener[] listeners = listenerList.getListeners(
        NodeChangedListener.class);
      for (int i = 0; i < listeners.length; i++) {
        ((NodeChangedListener)listeners[i]).nodeChanged(e);
      }
    }


  private EventListenerList listenerList = new EventListenerList();

  /**
   * For example, a root with one child and one grandchild prints them with 0, 3 and 6 leading
   * spaces.
   */
  public void dump(){
    String s=new String();
    for(int i=0;i<indent;i++)
      s+=" ";
    System.out.println(s+"Node = "+name);
    indent+=3;
    int n=getChildCount();
    for(int i=0;i<n;i++)
      getChild(i).dump();
    indent-=3;
  }

  public void showControlPanel(){
    System.out.println("class Node, showing control panel");
  }

  @Override
public void callback(TLink link){
    System.out.println("Node: "+name+" link = "+link.getFullDeviceName()+" activated, status ="+link.getLinkStatus());
  }
}
