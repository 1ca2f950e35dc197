/*
 * Holds one recorder channel's context, the owning component's server and trigger, the channel's
 * device server, its property and its device. ConfigSelector's channel loader builds these
 * objects. Equality and hash code cover all six fields, and the string form is the device name.
 */
package de.pellerio.tine.apps.transrecview;

import java.util.Objects;

public class Configuration {

  private String context;

  private String server;

  private String trigger;

  private String deviceServer;

  private String device;

  private String property;

  /**
   * Property comes before device in the parameter order, and the channel loader passes them in
   * that order.
   */
  Configuration(String context, String server, String trigger, String deviceServer, String property, String device) {
    this.context = context;
    this.server = server;
    this.trigger = trigger;
    this.deviceServer = deviceServer;
    this.device = device;
    this.property = property;
  }

  public String getContext() {
    return context;
  }

  public String getDeviceServer() {
    return deviceServer;
  }

  public String getDevice() {
    return device;
  }

  public String getProperty() {
    return property;
  }

  public String getTrigger() {
    return trigger;
  }

  public String getServer() {
    return server;
  }

  @Override
  public String toString() {
    return getDevice();
  }

  @Override
  public int hashCode() {
    return Objects.hash(context, device, deviceServer, property, server, trigger);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj != null && obj instanceof Configuration) {
      Configuration c = (Configuration) obj;

      return context.equals(c.context) && server.equals(c.server) && trigger.equals(c.trigger)
          && deviceServer.equals(c.deviceServer) && device.equals(c.device) && property.equals(c.property);

    }
    return false;
  }

}
