/*
 * Editable, auto-completing combo box over Format.FORMATS. Action listeners are kept in a private
 * list and notified at most once per initialize call, on Enter or when the popup closes. getValue
 * returns the selected text only when Format.isValid accepts it, otherwise null, so callers must
 * handle null for typed text that is not valid.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.Format;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.KeyPressAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class FormatEditor extends JComboBox<String> implements CDIValueEditor {

    private static final long serialVersionUID = 8528978040447568657L;

    /**
     * Bypasses JComboBox's own listener list, so listeners receive only the "select" event from
     * fireAction. The copy-on-write list tolerates changes while firing.
     */
    private final List<ActionListener> list = new CopyOnWriteArrayList<>();

    /**
     * Set by initialize and cleared by the first fireAction, which suppresses duplicate events
     * from Enter followed by a popup close.
     */
    private boolean fresh;

    public FormatEditor() {
        super(Format.FORMATS);
        setEditable(true);
        AutoCompleteDecorator.decorate(this);
        setLightWeightPopupEnabled(false);
        setMaximumRowCount(8);
        setAutoscrolls(true);

        // Enter in the text editor commits the same way as closing the popup.
        getEditor().getEditorComponent().addKeyListener(KeyPressAdapter.pressEnter(e -> fireAction()));

        addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
                // NOP
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
                // Cancelling the popup also leads here, because Swing hides the popup after
                // cancelling it.
                fireAction();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent arg0) {
                // NOP
            }
        });
        DecoratedCombo.removeBackspaceHandler(this);
    }

    @Override
    public void addActionListener(ActionListener l) {
        list.add(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        list.remove(l);
    }

    private void fireAction() {
        if (!fresh) {
            return;
        }
        fresh = false;
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select");
        for (ActionListener l : list) {
            l.actionPerformed(e);
        }
    }

    @Override
    public String getShortDescription() {
        return "Format";
    }

    @Override
    public Object getValue() {
        String s = (String) getSelectedItem();
        // Validation is applied only when reading, so invalid text can stay in the editor but is
        // reported as null.
        if (Format.isValid(s)) {
            return s;
        } else {
            return null;
        }
    }

    @Override
    public void initialize(CDIDataModel model, Object value, String... options) {
        fresh = true;
        try {
            // A null value becomes the text "null", which getValue then returns only if
            // Format.isValid accepts it. Exceptions from the selection are ignored.
            setSelectedItem(String.valueOf(value));
        } catch (RuntimeException e) {
            // NOP
        }
    }

}
