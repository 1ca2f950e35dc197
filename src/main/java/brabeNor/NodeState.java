/*
 * Wraps an int node state whose low bits name the state and whose TIMEOUT bit flags a timeout;
 * toString names both.
 */
package brabeNor;

public class NodeState {
  private int state;
  public final static int BOOT_UP=0,PREOPERATIONAL=0x7f,OPERATIONAL=5,STOPPED=4,TIMEOUT=0x8000;

  public void set(int state){
    this.state=state;
  }
  public int get(){
    return state;
  }

  public NodeState() {
    set(0);
  }
  public NodeState(int state) {
    set(state);
  }
  public String toString() {
    String s=new String();
    // For example, 0x8005 masks to 5 and prints "operational, timeout", while values that match no
    // case give an empty name.
    switch (state&~TIMEOUT){
    case BOOT_UP:s+="boot-up";break;
    case OPERATIONAL:s+="operational";break;
    case STOPPED:s+="stopped";break;
    case PREOPERATIONAL:s+="preoperational";break;
    }
    if((state&TIMEOUT)!=0) s+=", timeout";
    return s;
  }
}
