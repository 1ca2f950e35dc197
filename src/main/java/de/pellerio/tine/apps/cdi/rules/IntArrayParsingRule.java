/*
 * Singleton rule that parses int[]-typed parameters written as decimal integers separated by ':'.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class IntArrayParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new IntArrayParsingRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public boolean isParser() {
		return true;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		if (param == null) {
			return null;
		}
		if (type.getDataType() == int[].class) {
			// Each piece is parsed on its own, so '3:7:12' gives {3,7,12}. A piece that fails, as
			// in '3:x', is reported with its index and keeps the default value 0, and the array is
			// still returned. Pieces are not trimmed, so '3: 7' fails at index 1.
			String[] importedStrings = param.split(":");
			if (importedStrings == null) {
				return null;
			}
			int[] array = new int[importedStrings.length];
			for (int j = 0; j < array.length; j++) {
				try {
					array[j] = Integer.parseInt(importedStrings[j]);
				} catch (NumberFormatException nfe) {
					observer.notifyError(type, entry, "Parameter string '"
							+ importedStrings[j] + "' at index " + j + " could not be parsed as integer for "
							+ type + ". ");
				}
			}
			return array;
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " can not parse " + type + ".");
		}
	}

}
