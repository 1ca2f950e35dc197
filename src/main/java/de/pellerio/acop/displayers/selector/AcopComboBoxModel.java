package de.pellerio.acop.displayers.selector;

import java.lang.reflect.Array;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A list and combo box model over an array of elements of one type. The elements are replaced as a
 * whole with {@link #setElements(Object[])}; the selected item may be any object.
 * 
 * @param <T> the type of the elements
 */
public class AcopComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {

    private static final long serialVersionUID = 1L;

    private final Class<T> type;
    private T[] elements;
    private Object selectedItem;

    /**
     * @param type the type of the elements; {@link #getElements()} returns an array of it
     */
    public AcopComboBoxModel(Class<T> type) {
        this.type = type;
    }

    /**
     * Replaces the elements. The selection stays on an element equal to it, else it is cleared.
     * 
     * @param elements the new elements, of the model's element type, or null for none
     * @throws ArrayStoreException when an element is not of the element type
     */
    @SuppressWarnings("unchecked")
    public void setElements(Object[] elements) {
        int oldSize = getSize();
        if (elements == null) {
            this.elements = null;
        } else {
            this.elements = (T[]) Array.newInstance(type, elements.length);
            System.arraycopy(elements, 0, this.elements, 0, elements.length);
        }
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (getSize() > 0) {
            fireIntervalAdded(this, 0, getSize() - 1);
        }
        Object selection = null;
        if (selectedItem != null && this.elements != null) {
            for (T e : this.elements) {
                if (Objects.equals(e, selectedItem)) {
                    selection = e;
                    break;
                }
            }
        }
        // the selection event (a combo box fires its action on it) only when the selection changed
        boolean changed = !Objects.equals(selectedItem, selection);
        selectedItem = selection;
        if (changed) {
            fireContentsChanged(this, -1, -1);
        }
    }

    /**
     * @return a copy of the elements, or null when none were set
     */
    public T[] getElements() {
        return elements == null ? null : elements.clone();
    }

    /**
     * @return true if an element equals the object
     */
    public boolean contains(Object o) {
        if (elements != null) {
            for (T e : elements) {
                if (Objects.equals(e, o)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getSize() {
        return elements == null ? 0 : elements.length;
    }

    @Override
    public T getElementAt(int index) {
        return elements == null || index < 0 || index >= elements.length ? null : elements[index];
    }

    @Override
    public void setSelectedItem(Object anItem) {
        if (selectedItem == anItem) {
            return;
        }
        selectedItem = anItem;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }
}
