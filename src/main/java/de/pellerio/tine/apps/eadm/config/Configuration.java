/*
 * Describes one configuration: a name, context and trigger plus a list of Components. It is loaded
 * from a TrgView, or created empty as a new configuration. isChanged is true when its own flag or
 * any component's flag is set. toSource rebuilds a TrgView when needed, and setComponents and
 * resetChanged mark the current state as saved.
 */
package de.pellerio.tine.apps.eadm.config;

import de.pellerio.tine.eventArchive.TrgView;

import java.util.ArrayList;
import java.util.List;

public class Configuration implements Changeable
{
  private String name = "";
  private String context = "";
  private String trigger = "";
  /**
   * Captured once at load time, so they keep the loaded values after edits; they stay null for a
   * new configuration.
   */
  private String originalName = null;
  private String originalTrigger = null;
  private List<Component> components = new ArrayList<Component>();
  private TrgView source;
  private boolean changed = false;
  private final boolean newConfig;
  
  public Configuration()
  {
    changed = true;
    newConfig = true;
  }
  
  public Configuration(TrgView source)
  {
    // The setters mark the configuration changed, hence the flag is cleared after loading.
    setName(source.getDescription());
    setContext(source.getContext());
    setTrigger(source.getTrigger());
    originalName = name;
    originalTrigger = trigger;
    this.source = source;
    changed = false; // Settings only, no components so far...
    newConfig = false;
  }

  public String getOriginalName()
  {
    return originalName;
  }

  public String getOriginalTrigger()
  {
    return originalTrigger;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
    changed = true;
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

  public String getTrigger()
  {
    return trigger;
  }

  public void setTrigger(String trigger)
  {
    this.trigger = trigger;
    // Pushes the trigger down to every current component, which also marks each of them changed.
    for(Component c : components)
    {
      c.setTrigger(trigger);
    }
    changed = true;
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public boolean isChanged()
  {
    for(Component c : components)
    {
      if(c.isChanged())
      {
        return true;
      }
    }
    return changed;
  }

  public void addComponent(Component component)
  {
    components.add(component);
    changed = true;
  }
  
  public void removeComponent(Component component)
  {
    if(components.remove(component))
    {
      changed = true;
    }
  }

  /**
   * Counts the given components as the saved state, but each component keeps its own changed flag.
   */
  void setComponents(Component[] originals)
  {
    components.clear();
    for(Component c : originals)
    {
      components.add(c);
    }
    changed = false;
  }
 
  public boolean isNewConfig()
  {
    return newConfig;
  }

  public Component[] getComponents()
  {
    return components.toArray(new Component[components.size()]);
  }
  
  public TrgView toSource()
  {
    if(changed || source == null)
    {
      TrgView org = source;
      source = new TrgView();
      source.setContext(context);
      source.setTrigger(trigger);
      source.setDescription(name);
      // For a new configuration named "Beam loss #2" with trigger "T1", the file becomes
      // "T1Beamloss2".
      String s = name.replaceAll("[^A-Za-z0-9]", "");
      // An existing configuration keeps its file name
      source.setFile(org == null ? trigger + s : org.getFile());
      // The count comes from the time of rebuilding. Adding or removing a component sets changed,
      // so the next call counts again.
      source.setNumComponents(components.size());
    }
    return source;
  }
  
  /**
   * Clears only this object's flag, so isChanged can still report edited components.
   */
  void resetChanged()
  {
    changed = false;
  }
}
