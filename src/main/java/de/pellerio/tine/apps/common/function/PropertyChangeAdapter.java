/*
 * Decorates another PropertyChangeListener: an event reaches the delegate only when a predicate
 * accepts it, with optional actions run just before and just after the delegate call. Each factory
 * sets up one feature, either the pre and post actions with an always-true condition, or a
 * condition with no actions.
 */
package de.pellerio.tine.apps.common.function;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class PropertyChangeAdapter implements PropertyChangeListener
{
   private final PropertyChangeListener delegate;
   private final Predicate<PropertyChangeEvent> condition;
   private final Optional<Consumer<PropertyChangeEvent>> preAction;
   private final Optional<Consumer<PropertyChangeEvent>> postAction;
   
   public static PropertyChangeListener prePost(Consumer<PropertyChangeEvent> preAction, Consumer<PropertyChangeEvent> postAction, PropertyChangeListener delegate)
   {
      return new PropertyChangeAdapter(Optional.ofNullable(preAction), Optional.ofNullable(postAction), Optional.empty(), delegate);
   }
   
   public static PropertyChangeListener condition(Predicate<PropertyChangeEvent> condition, PropertyChangeListener delegate)
   {
      return new PropertyChangeAdapter(Optional.empty(), Optional.empty(), Optional.of(condition), delegate);
   }
   
   
   private PropertyChangeAdapter(Optional<Consumer<PropertyChangeEvent>> preAction, Optional<Consumer<PropertyChangeEvent>> postAction, Optional<Predicate<PropertyChangeEvent>> condition, PropertyChangeListener delegate)
   {
      this.delegate = delegate;
      this.preAction = preAction;
      this.postAction = postAction;
      // An absent condition defaults to accepting every event, so prePost wrappers always forward.
      this.condition = condition.orElse(e -> true);
   }
   
   
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      // A rejected event skips the pre action, the delegate and the post action alike; an
      // exception from the pre action or the delegate stops the later steps.
      if(condition.test(evt))
      {
         preAction.ifPresent(c -> c.accept(evt));
         delegate.propertyChange(evt);
         postAction.ifPresent(c -> c.accept(evt));
      }
   }
}
