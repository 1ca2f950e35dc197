/*
 * Concrete listener whose nodeChanged does nothing until a subclass overrides it.
 */
package brabeNor;

import java.util.EventListener;

class NodeChangedListener implements EventListener{

  void nodeChanged(NodeChangedEvent e) {

  }
}
