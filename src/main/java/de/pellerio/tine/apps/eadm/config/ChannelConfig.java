/*
 * Holds the context, server, device and property that address one archived channel, and converts
 * them to and from a TrgChn. Every setter marks the object changed. toSource hands back the loaded
 * TrgChn only while nothing was edited, and otherwise builds a new one from the current fields.
 */
package de.pellerio.tine.apps.eadm.config;

import de.pellerio.tine.eventArchive.TrgChn;

public class ChannelConfig implements Changeable
{
  private String context = "";
  private String server = "";
  private String property = "";
  private String device = "";
  private boolean changed = true;
  private TrgChn source;

  public ChannelConfig()
  {
    changed = true;
  }
  
  /**
   * The setters mark the object changed, so the flag is cleared once they have all run.
   */
  public ChannelConfig(TrgChn source)
  {
    setContext(source.getContext());
    setServer(source.getServer());
    setProperty(source.getProperty());
    setDevice(source.getDevice());
    this.source = source;
    changed = false;
  }
  
  public String getContext()
  {
    return context;
  }

  public void setContext(String context)
  {
    this.context = context;
    changed = true;
  }

  public String getServer()
  {
    return server;
  }

  public void setServer(String server)
  {
    this.server = server;
    changed = true;
  }

  public String getProperty()
  {
    return property;
  }

  public void setProperty(String property)
  {
    this.property = property;
    changed = true;
  }

  public String getDevice()
  {
    return device;
  }

  public void setDevice(String device)
  {
    this.device = device;
    changed = true;
  }

  @Override
  public String toString()
  {
    // For context "A", server "B", device "D" and property "P", this gives "/A/B/D[P]".
    return new StringBuilder(150)
           .append('/').append(context)
           .append('/').append(server).append('/').append(device)
           .append('[').append(property).append(']')
           .toString();
  }
  
  public TrgChn toSource()
  {
    // Nothing here clears changed, so after any edit each call builds and stores a fresh TrgChn.
    if(changed || source == null)
    {
      source = new TrgChn();
      source.setContext(context);
      source.setServer(server);
      source.setProperty(property);
      source.setDevice(device);
    }
    return source;
  }

  @Override
  public boolean isChanged()
  {
    return changed;
  }
}
