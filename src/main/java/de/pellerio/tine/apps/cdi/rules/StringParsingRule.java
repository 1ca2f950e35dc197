/*
 * Singleton rule that returns String-typed parameter text unchanged; NameParsingRule delegates
 * ordinary names to it.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class StringParsingRule extends AbstractCDIRule {

	private static CDIRule instance = new StringParsingRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public boolean isParser() {
		return false;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		// A null value is passed through as well. Any data type other than String throws
		// IllegalArgumentException.
		if (type.getDataType() == String.class) {
			return param;
		} else {
			throw new IllegalArgumentException(
					"Program error: rule " + getClass().getName() + " can not parse " + type + ".");
		}
	}

	/**
	 * This verify accepts every entry and replaces the inherited check, which would call parse.
	 */
	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		return true;
	}
}
