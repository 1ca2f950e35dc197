/*
 * Pairs an event number with its text form and the component it belongs to. Ordering, equality and
 * hash depend only on the number, so events sort in ascending order.
 */
package de.pellerio.tine.apps.transrecview;

public class Event implements Comparable<Event> {

  private final int event;

  private final String stringEvent;

  private final ConfigurationComponent configurationComponent;

  public Event(int event, String stringEvent, ConfigurationComponent component) {
    this.event = event;
    this.stringEvent = stringEvent;
    this.configurationComponent = component;
  }

  public ConfigurationComponent getConfigurationComponent() {
    return configurationComponent;
  }

  public int getEvent() {
    return event;
  }

  public String getStringEvent() {
    return stringEvent;
  }

  @Override
  public int compareTo(Event o) {

    // Compares explicitly rather than by subtraction, so large numbers of opposite sign cannot
    // overflow; for example 3 against 7 gives -1.
    if (o.event < this.event) {
      return 1;
    }
    if (o.event > this.event) {
      return -1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof Event) {
      Event event = (Event) obj;

      // The text and the component are ignored, so the same number from two components counts as
      // equal.
      return event.event == this.event;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.event;
  }
}
