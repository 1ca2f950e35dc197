package de.pellerio.tine.apps.common.function;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

/**
 * Property change listeners built from lambdas. Each factory unwraps the new value of the event,
 * casts it to the type the consumer takes and hands it on, so a listener reads
 * <code>b(enabled -> button.setEnabled(enabled))</code> instead of an anonymous class.
 */
public final class PropertyChangeListenerAdapter
{
   /**
    * Receives the property name, the old and the new value of an event.
    */
   @FunctionalInterface
   public interface TriConsumer
   {
      void accept(String propertyName, Object oldValue, Object newValue);
   }
   
   private PropertyChangeListenerAdapter()
   {
   }
   
   /**
    * Passes the new value, cast to the consumer's type.
    */
   @SuppressWarnings("unchecked")
   public static <T> PropertyChangeListener p(Consumer<T> consumer)
   {
      return evt -> consumer.accept((T) evt.getNewValue());
   }
   
   /**
    * Passes the new value only when it is not null.
    */
   @SuppressWarnings("unchecked")
   public static <T> PropertyChangeListener pNotNull(Consumer<T> consumer)
   {
      return evt -> {
         Object value = evt.getNewValue();
         if (value != null)
            consumer.accept((T) value);
      };
   }
   
   /**
    * Passes name, old value and new value of the event.
    */
   public static PropertyChangeListener pt(TriConsumer consumer)
   {
      return evt -> consumer.accept(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
   }
   
   public static PropertyChangeListener b(Consumer<Boolean> consumer)
   {
      return evt -> consumer.accept((Boolean) evt.getNewValue());
   }
   
   /**
    * Passes the negated boolean new value.
    */
   public static PropertyChangeListener notb(Consumer<Boolean> consumer)
   {
      return evt -> consumer.accept(!((Boolean) evt.getNewValue()).booleanValue());
   }
   
   @SuppressWarnings("unchecked")
   public static <T extends String> PropertyChangeListener s(Consumer<T> consumer)
   {
      return evt -> consumer.accept((T) evt.getNewValue());
   }
   
   public static PropertyChangeListener d(Consumer<Double> consumer)
   {
      return evt -> consumer.accept(((Number) evt.getNewValue()).doubleValue());
   }
   
   public static PropertyChangeListener i(Consumer<Integer> consumer)
   {
      return evt -> consumer.accept(((Number) evt.getNewValue()).intValue());
   }
}
