/*
 * Empty event passed to nodeChanged; it carries no data.
 */
package brabeNor;

class NodeChangedEvent {
  public NodeChangedEvent() {

  }
}
