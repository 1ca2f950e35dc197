package de.pellerio.tine.apps.common.function;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.function.Consumer;

/**
 * Window listener that forwards either the closing or the closed event to a lambda.
 */
public class WindowCloseAdapter extends WindowAdapter
{
   private final Consumer<WindowEvent> closing;
   private final Consumer<WindowEvent> closed;
   
   /**
    * Runs when the user asks to close the window, before it is disposed.
    */
   public static WindowListener closing(Consumer<WindowEvent> listener)
   {
      return new WindowCloseAdapter(listener, null);
   }
   
   /**
    * Runs after the window has been disposed.
    */
   public static WindowListener closed(Consumer<WindowEvent> listener)
   {
      return new WindowCloseAdapter(null, listener);
   }
   
   private WindowCloseAdapter(Consumer<WindowEvent> closing, Consumer<WindowEvent> closed)
   {
      this.closing = closing;
      this.closed = closed;
   }
   
   @Override
   public void windowClosing(WindowEvent e)
   {
      if (closing != null)
         closing.accept(e);
   }
   
   @Override
   public void windowClosed(WindowEvent e)
   {
      if (closed != null)
         closed.accept(e);
   }
}
