/*
 * Singleton rule that parses String-typed name parameters and applies a stricter shape to the
 * names of template definitions.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class NameParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new NameParsingRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public boolean isParser() {
		return true;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		if (type.getDataType() == String.class) {
			// A null or blank name is returned unchanged, with no report.
			if (param == null || param.trim().isEmpty()) {
				return param;
			} else {
				// A template name must split on ':' into exactly two parts, or
				// IllegalArgumentException is thrown instead of notifying the observer. Other
				// names go through StringParsingRule, which returns them unchanged.
				if (entry.isTemplateDefinition()) {
					String[] fields = param.split(":");
					if (fields.length != 2) {
						throw new IllegalArgumentException(
								"Parameter string '" + param + "' could not be parsed as a template name.");
					}
					return param;
				} else {
					return StringParsingRule.getInstance().parse(param, type, entry, observer);
				}
			}
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " cannot parse " + type + ".");
		}
	}

}
