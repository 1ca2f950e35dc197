/*
 * Singleton rule that checks the text of Access-typed parameters with Access.getFormattedValue and
 * hands back the raw string.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.Access;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class AccessParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new AccessParsingRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public boolean isParser() {
		return false;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		// Invalid access text, or a parameter of another data type, throws
		// IllegalArgumentException instead of being reported to the observer. A valid value is
		// returned as given, not in its formatted form.
		if (type.getDataType() == Access.class) {
			String formattedValue = Access.getFormattedValue(param);
			if (formattedValue == null) {
				throw new IllegalArgumentException("Program error: access " + param + " is not valid.");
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
