/*
 * Builds an auto-completing JComboBox whose nested ComboListener reports a chosen value through a
 * consumer. The constructor links the listener to the combo and then registers it three ways. As a
 * key listener on the editor component it reacts to Enter, as a popup listener to popup hiding,
 * and as an action listener to re-picking the current value. An optional step strips the editor's
 * Backspace binding.
 */
package de.pellerio.tine.apps.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ActionMap;
import javax.swing.ComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Combo with autocompletion (of strings, usually). It reports a value on Enter, on popup close, or
 * when the current value is picked again.
 */
public class DecoratedCombo<T> extends JComboBox<T> {
    private static final long serialVersionUID = -3859759229700564803L;

    public static class ComboListener<T> extends KeyAdapter implements PopupMenuListener, ActionListener {

        private final Consumer<T> select;
        private final Supplier<T> currentSelection;
        /**
         * Set by the DecoratedCombo constructor; this must happen before any event reaches
         * select() or actionPerformed, which both read it.
         */
        private JComboBox<T> combo;

        public ComboListener(Consumer<T> select, Supplier<T> currentSelection) {
            this.select = select;
            this.currentSelection = currentSelection;
        }

        private void setCombo(JComboBox<T> combo) {
            this.combo = combo;
        }

        @SuppressWarnings("unchecked")
        protected void select() {
            this.select.accept((T) this.combo.getSelectedItem());
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                this.select();
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a currentSelection supplier, action events are ignored, and only Enter and
            // popup hiding report a value. Otherwise a value is reported when the selected item
            // equals the supplier's value, for example when the already current entry is chosen
            // again.
            if (this.currentSelection != null) {
                Object s = this.combo.getSelectedItem();
                if (s != null && s.equals(this.currentSelection.get())) {
                    this.select();
                }
            }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            this.select();
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {}
    }

    public DecoratedCombo(ComboBoxModel<T> model, ComboListener<T> listener) {
        this(model, false, false, listener);
    }

    public DecoratedCombo(ComboBoxModel<T> model, boolean editable, boolean removeBackspace, ComboListener<T> listener) {
        // The link is made first, so the combo reference exists before the listener is registered
        // below and can receive events.
        listener.setCombo(this);
        this.setModel(model);
        this.setEditable(editable);
        AutoCompleteDecorator.decorate(this);
        // A heavyweight popup is drawn above heavyweight components, where a lightweight one could
        // be hidden.
        this.setLightWeightPopupEnabled(false);
        this.setAutoscrolls(true);
        // Added after decorate, so the listener goes onto the editor component the combo has once
        // decoration is done.
        this.getEditor().getEditorComponent().addKeyListener(listener);
        this.addPopupMenuListener(listener);
        this.addActionListener(listener);
        this.setRenderer(new TooltipComboBoxRenderer());
        if (removeBackspace) {
            removeBackspaceHandler(this);
        }
    }

    public static void removeBackspaceHandler(JComboBox<?> comboBox) {
        ActionMap editorActionMap = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getActionMap();
        InputMap editorInputMap = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getInputMap();
        String strStroke = "nonstrict-backspace";
        // Unbinds plain Backspace (no modifiers) in the editor's input map and drops the named
        // action from its action map. Both casts require the editor component to be a text
        // component.
        editorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
        editorActionMap.remove(strStroke);
    }

}
