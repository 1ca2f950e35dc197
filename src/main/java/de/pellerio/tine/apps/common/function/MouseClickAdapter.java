package de.pellerio.tine.apps.common.function;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Mouse listener that forwards one kind of mouse event, filtered by a condition, to a lambda.
 */
public class MouseClickAdapter extends MouseAdapter
{
   private final Consumer<MouseEvent> consumer;
   private final Predicate<MouseEvent> condition;
   private final boolean onPress;
   private final boolean onRelease;
   private final boolean onClick;
   
   /**
    * Runs on the popup trigger, which is a press on some platforms and a release on others.
    */
   public static MouseListener popup(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, MouseEvent::isPopupTrigger, true, true, false);
   }
   
   /**
    * Runs on the second click of a double click.
    */
   public static MouseListener doubleClick(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, e -> e.getClickCount() == 2, false, false, true);
   }
   
   public static MouseListener click(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, e -> true, false, false, true);
   }
   
   public static MouseListener press(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, e -> true, true, false, false);
   }
   
   public static MouseListener release(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, e -> true, false, true, false);
   }
   
   /**
    * Runs on a press of the left button.
    */
   public static MouseListener lpress(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, SwingUtilities::isLeftMouseButton, true, false, false);
   }
   
   /**
    * Runs on a press of the right button.
    */
   public static MouseListener rpress(Consumer<MouseEvent> listener)
   {
      return new MouseClickAdapter(listener, SwingUtilities::isRightMouseButton, true, false, false);
   }
   
   private MouseClickAdapter(Consumer<MouseEvent> consumer, Predicate<MouseEvent> condition, boolean onPress, boolean onRelease, boolean onClick)
   {
      this.consumer = consumer;
      this.condition = condition;
      this.onPress = onPress;
      this.onRelease = onRelease;
      this.onClick = onClick;
   }
   
   @Override
   public void mousePressed(MouseEvent e)
   {
      if (onPress && condition.test(e))
         consumer.accept(e);
   }
   
   @Override
   public void mouseReleased(MouseEvent e)
   {
      if (onRelease && condition.test(e))
         consumer.accept(e);
   }
   
   @Override
   public void mouseClicked(MouseEvent e)
   {
      if (onClick && condition.test(e))
         consumer.accept(e);
   }
}
