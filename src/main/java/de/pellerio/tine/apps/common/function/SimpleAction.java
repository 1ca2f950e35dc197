/*
 * Swing action whose name is handed to AbstractAction and whose work is a consumer, called with
 * each ActionEvent that reaches actionPerformed.
 */
package de.pellerio.tine.apps.common.function;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

/**
 * Named action whose work is a lambda.
 */
public class SimpleAction extends AbstractAction
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Marked transient, so Java serialization of the action skips the consumer.
    */
   private final transient Consumer<ActionEvent> action;
   
   public SimpleAction(String name, Consumer<ActionEvent> action)
   {
      super(name);
      this.action = action;
   }
   
   @Override
   public void actionPerformed(ActionEvent e)
   {
      action.accept(e);
   }
}
