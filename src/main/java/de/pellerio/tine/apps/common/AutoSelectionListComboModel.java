/*
 * Combo box model that mirrors its selected item into an optional ListSelectionModel, so a list
 * and a combo over the same elements stay in step. setSelected finds an equal element and hands
 * that exact instance to setSelectedItem. setSelectedItem looks up its index by identity and then
 * selects or clears that row. setElements replaces the contents, then picks the requested value or
 * falls back to the first element.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.ListSelectionModel;

public class AutoSelectionListComboModel<T> extends AcopComboBoxModel<T> {
    private static final long serialVersionUID = 1L;
    
    private Optional<ListSelectionModel> selectionModel;
    
    public AutoSelectionListComboModel(Class<T> clazz, Optional<ListSelectionModel> model) {
        super(clazz);
        selectionModel = model;
    }
    
    /**
     * Select an item in the list, based on equals criteria
     * 
     * @param anObject The object to select, if <code>null</code> clear selection
     * @return if a matching element was found and selected
     */
    public boolean setSelected(T anObject) {
        T[] s = (T[]) getElements();
        if (s == null || anObject == null) {
            setSelectedItem(null);
            return false;
        }
        // Passing the array's own element rather than the argument lets the identity match in
        // setSelectedItem succeed; with duplicates, any equal element may be chosen.
        return Arrays.stream(s).filter(anObject::equals).findAny().map(v -> {
            setSelectedItem(v);
            return true;
        }).isPresent();
    }
    
    @Override
    public void setSelectedItem(Object anObject) {
        super.setSelectedItem(anObject);
        T[] elements = (T[]) getElements();
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                // Identity, not equals: an equal but distinct object stays the combo's selected
                // item while the list selection is cleared.
                if (elements[i] == anObject) {
                    int index = i;
                    selectionModel.ifPresent(m -> m.setSelectionInterval(index, index));
                    return;
                }
            }
            selectionModel.ifPresent(m -> m.clearSelection());
        }
    }
    
    public void setSelectElements(T[] elements) {
        setElements(elements, null);
    }
    
    public void setElements(T[] elements, T selectionValue) {
        super.setElements(elements);
        if (selectionValue == null) {
            if (elements != null && elements.length > 0) {
                setSelected(elements[0]);
            }
        } else {
            // Example: with elements [a, b, c] and a value x not among them, a is selected.
            if (!setSelected(selectionValue) && elements != null && elements.length > 0) {
                setSelected(elements[0]);
            }
        }
    }
}
