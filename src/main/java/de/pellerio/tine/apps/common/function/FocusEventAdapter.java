/*
 * Wraps a single Consumer as an AWT FocusListener that reacts to only one focus direction: each
 * factory fills one slot and leaves the other empty, so the opposite focus event is silently
 * ignored.
 */
package de.pellerio.tine.apps.common.function;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Optional;
import java.util.function.Consumer;

public class FocusEventAdapter implements FocusListener
{
   private final Optional<Consumer<FocusEvent>> gained;
   private final Optional<Consumer<FocusEvent>> lost;

   public static FocusListener gained(Consumer<FocusEvent> listener)
   {
      return new FocusEventAdapter(listener, null);
   }
   
   public static FocusListener lost(Consumer<FocusEvent> listener)
   {
      return new FocusEventAdapter(null, listener);
   }
   
   /**
    * Null arguments become empty Optionals, which turns the matching focus method into a no-op.
    */
   private FocusEventAdapter(Consumer<FocusEvent> gained, Consumer<FocusEvent> lost)
   {
      this.gained = Optional.ofNullable(gained);
      this.lost = Optional.ofNullable(lost);
   }

   @Override
   public void focusGained(FocusEvent e)
   {
      gained.ifPresent(c -> c.accept(e));
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      lost.ifPresent(c -> c.accept(e));
   }
}
