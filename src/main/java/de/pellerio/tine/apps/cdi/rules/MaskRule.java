/*
 * Singleton rule bound to MASK on the BITFIELD bus type. Its verify demands a MASK value on
 * bitfield definitions, and its parse delegates to IntegerParsingRule.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class MaskRule implements CDIRule {

	private static CDIRule instance = new MaskRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public String getBusName() {
		// The bus name is the string form of the fixed BITFIELD bus type.
		return getBusType().toString();
	}

	@Override
	public CDIBus.BusType getBusType() {
		return CDIBus.BusType.BITFIELD;
	}

	@Override
	public LineParameter getLineParameter() {
		return LineParameter.MASK;
	}

	@Override
	public boolean isParser() {
		return true;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		if (entry.isBitfieldDefinition()) {
			if (entry.getValue(LineParameter.MASK) == null) {
				observer.notifyError(type, entry, "MASK is missing for BITFIELD definition entry.");
				return false;
			}
		}
		return true;
	}

	/**
	 * IntegerParsingRule throws IllegalArgumentException unless the parameter's data type is
	 * Integer, so only Integer-typed masks can be parsed. Hex masks such as '0xFF' are accepted.
	 */
	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		/*
		 * A mask is an integer.
		 */
		return IntegerParsingRule.getInstance().parse(param, type, entry, observer);
	}

}
