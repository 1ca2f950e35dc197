package de.pellerio.tine.apps.common.function;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventObject;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * Listens to a text field's actions, focus changes and caret moves as one listener, like
 * common.FieldListener, with its work given as a lambda.
 * <p>
 * Made with a consumer, it hands the text of the component that fired (or of the field) to the
 * consumer on every action, focus loss and caret move. Made with a field and a parser, it
 * checks the field on action and on focus loss: text that the parser rejects is replaced by the
 * text the field had when it gained the focus.
 */
public class FieldListener implements ActionListener, FocusListener, CaretListener
{
   protected JTextField textField;
   
   /**
    * The text the field had when it gained the focus.
    */
   protected String initialText;
   
   private final Consumer<String> consumer;
   private final Function<String, ?> parser;
   
   public FieldListener(Consumer<String> consumer)
   {
      this(null, consumer, null);
   }
   
   public FieldListener(JTextField field, Function<String, ?> parser)
   {
      this(field, null, parser);
   }
   
   private FieldListener(JTextField field, Consumer<String> consumer, Function<String, ?> parser)
   {
      this.textField = field;
      this.consumer = consumer;
      this.parser = parser;
   }
   
   @Override
   public void actionPerformed(ActionEvent e)
   {
      action(e);
   }
   
   @Override
   public void focusGained(FocusEvent e)
   {
      if (textField != null)
         initialText = textField.getText();
   }
   
   @Override
   public void focusLost(FocusEvent e)
   {
      action(e);
   }
   
   @Override
   public void caretUpdate(CaretEvent e)
   {
      // A parser checks the text when editing ends, not at each keystroke.
      if (parser == null)
         action(e);
   }
   
   private void action(EventObject e)
   {
      String text = e.getSource() instanceof JTextComponent ? ((JTextComponent) e.getSource()).getText()
            : textField != null ? textField.getText() : null;
      if (consumer != null)
      {
         consumer.accept(text);
         return;
      }
      try
      {
         parser.apply(text);
         initialText = text;
      }
      catch (RuntimeException ex)
      {
         Toolkit.getDefaultToolkit().beep();
         if (textField != null && initialText != null)
            textField.setText(initialText);
      }
   }
}
