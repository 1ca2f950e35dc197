/*
 * Editable, auto-completing combo box for picking an access value from Access.TEMPLATES. When the
 * typed text contains '|', the list is rebuilt so that every template is prefixed with the text up
 * to the last '|'. This lets the user append a template to what is already typed. The plain list
 * comes back when the '|' disappears or the popup closes. Action listeners are kept in a private
 * list and are notified at most once per initialize call, on Enter or when the popup closes.
 * getValue runs the selected text through Access.getFormattedValue.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.cdi.Access;
import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.common.DecoratedCombo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class AccessEditor extends JComboBox<String> implements CDIValueEditor {

    private static final long serialVersionUID = 8528978040447568657L;

    /**
     * Listeners registered through addActionListener are kept only here. A copy-on-write list lets
     * a listener add or remove listeners while fireAction is iterating.
     */
    private final List<ActionListener> list = new CopyOnWriteArrayList<>();

    /**
     * True while the model holds prefixed templates. Checking it first means the model is rebuilt
     * only when the '|' state changes, not on every key release.
     */
    private boolean decorationsModelUsed;


    private AcopComboBoxModel<String> model = new AcopComboBoxModel<>(String.class);

    /**
     * Set by initialize and cleared by fireAction, so each editing session produces at most one
     * "select" event, however many Enter presses or popup closes follow.
     */
    private boolean fresh;

    public AccessEditor() {
        model.setElements(Access.TEMPLATES);
        setModel(model);
        setEditable(true);
        AutoCompleteDecorator.decorate(this);
        setLightWeightPopupEnabled(false);
        setMaximumRowCount(8);
        setAutoscrolls(true);

        getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    fireAction();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                String s = ((JTextField) getEditor().getEditorComponent()).getText();
                // The same switch runs in popupMenuWillBecomeVisible, so the list matches the text
                // whether it was typed or the popup was opened directly.
                if (s != null && s.indexOf('|') >= 0) {
                    if (!decorationsModelUsed) {
                        updatePropertyModel(true, s);
                    }
                }
                else {
                    if (decorationsModelUsed) {
                        updatePropertyModel(false, null);
                    }
                }
            }

        });

        addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
                String s = ((JTextField) getEditor().getEditorComponent()).getText();
                if (s != null && s.indexOf('|') >= 0) {
                    if (!decorationsModelUsed) {
                        updatePropertyModel(true, s);
                    }
                } else {
                    if (decorationsModelUsed) {
                        updatePropertyModel(false, null);
                    }
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
                // Listeners are notified first. The plain templates are then restored so the next
                // popup starts from the unprefixed list.
                fireAction();
                if (decorationsModelUsed) {
                    updatePropertyModel(false, null);
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent arg0) {
                // NOP
            }
        });
        DecoratedCombo.removeBackspaceHandler(this);
    }

    private void updatePropertyModel(boolean decorations, String property) {
        if (decorations) {
            decorationsModelUsed = true;
            // Requires property to contain '|', otherwise lastIndexOf gives -1 and substring
            // throws; both callers check indexOf first. For "A|B|C" the prefix is "A|B", and each
            // entry becomes "A|B|" followed by a template.
            String s = property.substring(0, property.lastIndexOf('|'));
            String[] newt = new String[Access.TEMPLATES.length];
            for (int i = 0; i < newt.length; i++) {
                newt[i] = new StringBuilder(100).append(s).append('|').append(Access.TEMPLATES[i]).toString();
            }
            model.setElements(newt);
        }
        else {
            decorationsModelUsed = false;
            model.setElements(Access.TEMPLATES);
        }

    }

    /**
     * Bypasses JComboBox's own listener list, so registered listeners receive only the "select"
     * event built in fireAction.
     */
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
        return "Access";
    }

    @Override
    public Object getValue() {
        // A null selection is returned as null without formatting.
        String s = (String) getSelectedItem();
        if (s != null) {
            return Access.getFormattedValue(s);
        } else {
            return s;
        }
    }

    @Override
    public void initialize(CDIDataModel model, Object value, String... options) {
        fresh = true;
        // String.valueOf turns a null value into the text "null". Any runtime exception from the
        // selection is ignored and leaves the previous item selected.
        try {
            setSelectedItem(String.valueOf(value));
        } catch (RuntimeException e) {
            // NOP
        }
    }

}
