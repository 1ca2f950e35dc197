/*
 * Singleton rule that checks Format-typed parameter text with Format.isValid and returns the text
 * unchanged when it is valid.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.Format;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class FormatParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new FormatParsingRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public boolean isParser() {
		return false;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		// Invalid text, or a parameter of another data type, throws IllegalArgumentException;
		// nothing is reported to the observer.
		if (type.getDataType() == Format.class) {
			if (!Format.isValid(param)) {
				throw new IllegalArgumentException("Program error: format: " + param + " is not valid.");
			}
			/*
			 * @todo create an internal data type
			 */
			return param;
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " can not parse " + type + ".");
		}
	}

}
