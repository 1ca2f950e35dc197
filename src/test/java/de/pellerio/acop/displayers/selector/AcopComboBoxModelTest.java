/*
 * Checks the typed model that is shared here by a JComboBox and a JList. Setting new elements
 * keeps a selection that equals one of them and clears it otherwise, and a null array empties the
 * model. Arrays go into and come out of the model as copies, so changing either one leaves the
 * model unchanged.
 */
package de.pellerio.acop.displayers.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.Test;

/**
 * The model of the applications' combo boxes and lists.
 */
public class AcopComboBoxModelTest {

    @Test
    public void newElementsKeepAnEqualSelectionAndDropAMissingOne() {
        // The element class given here matches the type of the arrays that getElements returns.
        AcopComboBoxModel<String> model = new AcopComboBoxModel<String>(String.class);
        JComboBox<String> combo = new JComboBox<String>(model);
        JList<String> list = new JList<String>(model);
        model.setElements(new String[] { "TEST", "PETRA", "SITE" });
        model.setSelectedItem("PETRA");
        assertEquals("PETRA", combo.getSelectedItem());
        assertEquals(3, list.getModel().getSize());

        // new String gives an instance that equals "PETRA" but is not the same object, so the
        // assertSame below shows that the selection is taken from the new array.
        String petra = new String("PETRA");
        model.setElements(new String[] { "LINAC2", petra });
        assertSame("the selection is the new array's element", petra, model.getSelectedItem());
        assertEquals("LINAC2", list.getModel().getElementAt(0));

        // The selection is missing from the new elements, so it becomes null.
        model.setElements(new String[] { "LINAC2" });
        assertNull(model.getSelectedItem());
        // A null array leaves size 0, and getElements then returns null rather than an empty
        // array.
        model.setElements(null);
        assertEquals(0, model.getSize());
        assertNull(model.getElements());
    }

    @Test
    public void elementsAreACopyOfTheElementType() {
        AcopComboBoxModel<Integer> model = new AcopComboBoxModel<Integer>(Integer.class);
        Integer[] in = { 1, 2 };
        model.setElements(in);
        // Changing the caller's array after setElements leaves the model's first element at 1.
        in[0] = 9;
        Integer[] out = model.getElements();
        assertEquals(Integer.valueOf(1), out[0]);
        assertTrue(model.contains(2));
        // Writing into the returned array does not reach the model either.
        out[1] = 7;
        assertEquals(Integer.valueOf(2), model.getElementAt(1));
    }
}
