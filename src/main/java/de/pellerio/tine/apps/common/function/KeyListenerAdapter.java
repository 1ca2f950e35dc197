/*
 * Builds KeyListeners from lambdas, with one optional Consumer per key event kind (typed, pressed,
 * released) and an optional key code filter. The static factories choose which consumers are set
 * and whether a filter applies. Each listener method passes its event and the matching consumer
 * through trigger, which applies the filter before calling the consumer.
 */
package de.pellerio.tine.apps.common.function;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Optional;
import java.util.function.Consumer;

public class KeyListenerAdapter extends KeyAdapter
{
   private final Optional<Consumer<KeyEvent>> typed;
   private final Optional<Consumer<KeyEvent>> pressed;
   private final Optional<Consumer<KeyEvent>> released;
   /**
    * Key code to filter on, or -1 for no filter; the filter-free constructor sets -1, and passing
    * -1 to a keyed factory also turns filtering off.
    */
   private final int keyCode;
   
   
   public static KeyListener onTyped(Consumer<KeyEvent> listener)
   {
      return new KeyListenerAdapter(listener, null, null);
   }
   
   /**
    * The keyCode is a KeyEvent virtual key constant such as KeyEvent.VK_ENTER; the consumer runs
    * only for typed events whose character resolves to that code.
    */
   public static KeyListener onTyped(int keyCode, Consumer<KeyEvent> listener)
   {
      return new KeyListenerAdapter(keyCode, listener, null, null);
   }
   
   public static KeyListener onPressed(Consumer<KeyEvent> listener)
   {
      return new KeyListenerAdapter(null, listener, null);
   }
   
   public static KeyListener onPressed(int keyCode, Consumer<KeyEvent> listener)
   {
      return new KeyListenerAdapter(keyCode, null, listener, null);
   }
   
   public static KeyListener onReleased(Consumer<KeyEvent> listener)
   {
      return new KeyListenerAdapter(null, null, listener);
   }
   
   public static KeyListener onReleased(int keyCode, Consumer<KeyEvent> listener)
   {
      return new KeyListenerAdapter(keyCode, null, null, listener);
   }
   
   /**
    * Any of the three consumers may be null, which leaves that event kind unhandled while the
    * others still fire.
    */
   public static KeyListener on(Consumer<KeyEvent> typed, Consumer<KeyEvent> pressed, Consumer<KeyEvent> released)
   {
      return new KeyListenerAdapter(typed, pressed, released);
   }
   
   public static KeyListener on(int keyCode, Consumer<KeyEvent> typed, Consumer<KeyEvent> pressed, Consumer<KeyEvent> released)
   {
      return new KeyListenerAdapter(keyCode, typed, pressed, released);
   }
   
   
   private KeyListenerAdapter(Consumer<KeyEvent> typed, Consumer<KeyEvent> pressed, Consumer<KeyEvent> released)
   {
      this.typed = Optional.ofNullable(typed);
      this.pressed = Optional.ofNullable(pressed);
      this.released = Optional.ofNullable(released);
      this.keyCode = -1;
   }
   
   
   private KeyListenerAdapter(int keyCode, Consumer<KeyEvent> typed, Consumer<KeyEvent> pressed, Consumer<KeyEvent> released)
   {
      this.typed = Optional.ofNullable(typed);
      this.pressed = Optional.ofNullable(pressed);
      this.released = Optional.ofNullable(released);
      this.keyCode = keyCode;
   }
   
   
   /**
    * With a key code set, only events whose getKeyCode() equals it (for key-typed events, the key
    * code of the typed character) are forwarded; others are dropped even when a consumer exists.
    */
   private void trigger(KeyEvent e, Optional<Consumer<KeyEvent>> listener)
   {
      if(keyCode == -1)
      {
         listener.ifPresent(c -> c.accept(e));
      }
      else
      {
         // For KEY_TYPED the code is derived from the character, e.g. typing 'a' yields VK_A (65),
         // so onTyped(KeyEvent.VK_A, ...) fires; pressed and released events use getKeyCode
         // directly.
         int code = e.getID() == KeyEvent.KEY_TYPED ? KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar()) : e.getKeyCode();
         if(code == keyCode)
         {
            listener.ifPresent(c -> c.accept(e));
         }
      }
   }
   

   @Override
   public void keyPressed(KeyEvent e)
   {
      trigger(e, pressed);
   }
   
   
   @Override
   public void keyReleased(KeyEvent e)
   {
      trigger(e, released);
   }
   
   
   @Override
   public void keyTyped(KeyEvent e)
   {
      trigger(e, typed);
   }
}
