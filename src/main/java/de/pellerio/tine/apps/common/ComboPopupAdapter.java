/*
 * Reports a combo box's selected item to a consumer each time its popup is about to hide; the
 * visible and canceled callbacks do nothing.
 */
package de.pellerio.tine.apps.common;

import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ComboPopupAdapter<T> implements PopupMenuListener {

    private final JComboBox<T> combo;
    private final Consumer<T> onInvisible;

    public static <T> PopupMenuListener invisible(JComboBox<T> combo, Consumer<T> onInvisible) {
        return new ComboPopupAdapter<T>(combo, onInvisible);
    }

    private ComboPopupAdapter(JComboBox<T> combo, Consumer<T> onInvisible) {
        this.combo = combo;
        this.onInvisible = onInvisible;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // The item is read from the combo at hiding time and cast unchecked to T; it may be null
        // when nothing is selected.
        this.onInvisible.accept((T) this.combo.getSelectedItem());
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {}

}
