/*
 * Describes one trigger component: its context, server, trigger, description and its list of
 * channel settings, with change tracking that takes in its channels. A loaded component gets its
 * settings from a TrgCmp in the constructor, and setChannels fills its channels later. Any setter,
 * addChannel or a removal that succeeds marks it changed. toViewSource derives a TrgView, with a
 * file name, from the description.
 */
package de.pellerio.tine.apps.eadm.config;

import de.pellerio.tine.eventArchive.TrgCmp;
import de.pellerio.tine.eventArchive.TrgView;

import java.util.ArrayList;
import java.util.List;

public class Component implements Changeable
{
  private String context = "";
  private String server = "EVENTS";
  private String trigger = "";
  private String description = "";
  private List<ChannelConfig> channels = new ArrayList<ChannelConfig>(15);
  private boolean changed = true;
  /**
   * Fixed at construction: true only for the no-argument constructor, false for one built from a
   * TrgCmp.
   */
  private final boolean newComponent;
  
  public Component()
  {
    changed = true;
    newComponent = true;
  }
  
  public Component(TrgCmp source)
  {
    setContext(source.getContext());
    setDescription(source.getDescription());
    setServer(source.getServer());
    setTrigger(source.getTrigger());
    changed = false; // Settings only, no channels so far...
    newComponent = false;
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

  public String getTrigger()
  {
    return trigger;
  }

  public void setTrigger(String trigger)
  {
    this.trigger = trigger;
    changed = true;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
    changed = true;
  }
  
  public TrgView toViewSource()
  {
    TrgView source = new TrgView();
    source.setDescription(description);
    // Drops every character that is not an ASCII letter or digit, so the description "Beam loss
    // #2" gives the file "ChnLstBeamloss2".
    String s = description.replaceAll("[^A-Za-z0-9]", "");
    source.setFile("ChnLst" + s);
    return source;
  }

  @Override
  public String toString()
  {
    // A null or empty description falls back to "[context/server|trigger]".
    if(description != null && !description.isEmpty())
    {      
      return description;
    }
      
    return new StringBuilder(100)
           .append('[').append(context)
           .append('/').append(server).append('|').append(trigger)
           .append(']')
           .toString();
  }  

  public void addChannel(ChannelConfig config)
  {
    channels.add(config);
    changed = true;
  }
  
  public void removeChannel(ChannelConfig config)
  {
    // Only a channel that was actually in the list marks the component changed.
    if(channels.remove(config))
    {
      changed = true;
    }
  }

  /**
   * Replaces the list with the given channels and counts them as saved, but each channel keeps its
   * own changed flag.
   */
  void setChannels(ChannelConfig[] originals)
  {
    channels.clear();
    for(ChannelConfig c : originals)
    {
      channels.add(c);
    }
    changed = false;
  }
  
  public ChannelConfig[] getChannels()
  {
    return channels.toArray(new ChannelConfig[channels.size()]);
  }

  @Override
  public boolean isChanged()
  {
    // Any channel with unsaved edits makes the component changed, even when its own flag is clear.
    for(ChannelConfig c : channels)
    {
      if(c.isChanged())
      {
        return true;
      }
    }
    return changed;
  }

  public boolean isNewComponent()
  {
    return newComponent;
  }
}
