package de.pellerio.tine.apps.common.beans;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The equation editor maps a chart's values through the function in its field; an empty field
 * is the identity.
 */
public class EquationEditorTest {

	@Test
	public void newInputWithEmptyFunctionGivesTheNewValues() {
		EquationEditor editor = new EquationEditor("X Axis", null);
		try {
			assertArrayEquals(new double[] { 1, 2, 3 }, editor.setInputX(new double[] { 1, 2, 3 }), 0);
		} finally {
			editor.dispose();
		}
	}
}
