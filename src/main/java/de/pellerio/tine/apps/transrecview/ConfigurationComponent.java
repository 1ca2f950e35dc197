/*
 * Represents one recorder component: its name, context, server, trigger and description, plus its
 * channel configurations, which load lazily. Equality and hash cover name, context, server and
 * trigger only.
 */
package de.pellerio.tine.apps.transrecview;

import java.util.Objects;

public class ConfigurationComponent {

  private TRVEngine engine;

  private Configuration[] configurations;

  private String name;

  private String context;

  private String server;

  private String trigger;

  private String description;

  /**
   * The component loader passes the archive description as both name and description.
   */
  ConfigurationComponent(TRVEngine engine, String name, String context, String server, String trigger,
      String description) {
    this.engine = engine;
    this.name = name;
    this.context = context;
    this.server = server;
    this.trigger = trigger;
    this.description = description;
  }

  public String getContext() {
    return context;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getServer() {
    return server;
  }

  public String getTrigger() {
    return trigger;
  }

  @Override
  public int hashCode() {
    return Objects.hash(context, name, server, trigger);
  }

  /**
   * Description, engine and configurations are left out, so components that differ only in those
   * are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj != null && obj instanceof ConfigurationComponent) {

      ConfigurationComponent cf = (ConfigurationComponent) obj;

      return name.equals(cf.name) && server.equals(cf.server) && trigger.equals(cf.trigger)
          && context.equals(cf.context);
    }

    return false;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * When no configurations are held, they are loaded synchronously through ConfigSelector with
   * clean-up. A failed load leaves null, so this returns null and the next call tries again; an
   * empty archive result gives an empty array.
   */
  public Configuration[] getConfigurations() {
    if (configurations == null) {
      engine.getConfigSelector().loadConfigurations(this, true);
    }
    return configurations;
  }

  void setConfigurations(Configuration[] configs) {
    this.configurations = configs;
  }
}
