/*
 * Singleton rule that parses Integer-typed parameters from trimmed decimal text or hexadecimal
 * text with a '0x' prefix. Failures are reported to the observer and yield null.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class IntegerParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new IntegerParsingRule();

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
		if (type.getDataType() == Integer.class) {
			Integer i = null;
			param = param.trim();
			if (param.toLowerCase().startsWith("0x")) {
				try {
					// Hex text is read as a long and then narrowed to int, so values above the int
					// range wrap: '0xFFFFFFFF' is 4294967295 as a long and becomes -1. The prefix
					// check ignores case, so '0X1A' gives 26.
					i = (int) Long.parseLong(param.substring(2), 16);
				} catch (NumberFormatException nfe) {
					observer.notifyError(type, entry, "Parameter string '" + param
							+ "' could not be parsed as hex.");
				}
			} else {
				try {
					// Decimal text goes through Integer.parseInt, so '-5' is accepted but an
					// out-of-range value such as '3000000000' is reported.
					i = Integer.parseInt(param);
				} catch (NumberFormatException nfe) {
					observer.notifyError(type, entry, "Parameter string '" + param
							+ "' could not be parsed as integer.");
				}
			}
			return i;
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " can not parse " + type + ".");
		}
	}

}
