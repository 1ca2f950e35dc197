/*
 * Swing button that also carries an integer index and an arbitrary object, read back through
 * getIndex and getObject. The caption-and-object constructor sets the index to 0, and the
 * caption-and-index constructor leaves the object null.
 */
package brabeNor;

import javax.swing.JButton;

public class Mbutton extends JButton {
  int index;
  Object obj;
  Mbutton(String caption,int index){
    super(caption);
    this.index=index;
    obj=null;
  }
  Mbutton(String caption,int index,Object obj){
      super(caption);
      this.index=index;
      this.obj=obj;
    }
  Mbutton(String caption,Object obj){
        super(caption);
        index=0;
        this.obj=obj;
      }

  int getIndex(){
    return index;
  }
  Object getObject(){
      return obj;
    }
  void setIndex(int index){
    this.index=index;
  }
}
