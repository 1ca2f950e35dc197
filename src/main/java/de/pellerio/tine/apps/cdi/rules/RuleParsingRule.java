/*
 * Singleton rule that checks Rule-typed parameter text with Rule.isValid and returns the text
 * unchanged when it is valid.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.Rule;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class RuleParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new RuleParsingRule();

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
		if (type.getDataType() == Rule.class) {
			if (!Rule.isValid(param)) {
				throw new IllegalArgumentException("Program error: rule: " + param + " is not valid.");
			}
			/*
			 * @todo create an internal data type for Rule
			 */
			return param;
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " can not parse " + type + ".");
		}
	}

}
