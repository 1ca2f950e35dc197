package de.pellerio.tine.apps.common.function;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.function.Consumer;

/**
 * Item listeners built from lambdas, for check boxes, radio buttons, menu items and combo boxes.
 */
public final class ItemListenerAdapter
{
   private ItemListenerAdapter()
   {
   }
   
   /**
    * Passes the event, only when an item becomes selected.
    */
   public static ItemListener selected(Consumer<ItemEvent> consumer)
   {
      return e -> {
         if (e.getStateChange() == ItemEvent.SELECTED)
            consumer.accept(e);
      };
   }
   
   /**
    * Passes the item that becomes selected, cast to the consumer's type; deselection is ignored.
    */
   @SuppressWarnings("unchecked")
   public static <T> ItemListener sel(Consumer<T> consumer)
   {
      return e -> {
         if (e.getStateChange() == ItemEvent.SELECTED)
            consumer.accept((T) e.getItem());
      };
   }
   
   /**
    * Passes true on selection and false on deselection.
    */
   public static ItemListener stateChanged(Consumer<Boolean> consumer)
   {
      return e -> consumer.accept(e.getStateChange() == ItemEvent.SELECTED);
   }
   
   /**
    * Passes false on selection and true on deselection.
    */
   public static ItemListener not(Consumer<Boolean> consumer)
   {
      return e -> consumer.accept(e.getStateChange() != ItemEvent.SELECTED);
   }
}
