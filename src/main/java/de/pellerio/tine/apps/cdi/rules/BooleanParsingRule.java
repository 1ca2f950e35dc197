/*
 * Singleton rule that parses Boolean-typed parameters from text and reports malformed values to
 * the observer.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class BooleanParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new BooleanParsingRule();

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
		if (type.getDataType() == Boolean.class) {
			param = param.trim();
			// After trimming, only blank text or 'true' or 'false' in any case is accepted. Blank
			// text parses to false, because Boolean.parseBoolean treats anything but 'true' as
			// false. For example, ' TRUE ' gives true, while 'yes' is reported and yields null.
			boolean allFine = param.isEmpty() || param.equalsIgnoreCase("true") || param.equalsIgnoreCase("false");
			if (allFine) {
				return Boolean.parseBoolean(param);
			} else {
				observer.notifyError(type, entry,
						"Parameter string '" + param + "' could not be parsed as a boolean.");
				return null;
			}
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " can not parse " + type + ".");
		}
	}
}
