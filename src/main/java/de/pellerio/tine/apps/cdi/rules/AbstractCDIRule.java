/*
 * Base for entry rules: holds the bus name, bus type and line parameter a rule is bound to and
 * returns them through the CDIRule getters. Its verify reads a String-typed value and passes it to
 * parse, so a subclass that overrides parse also gets verification of String parameters.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public abstract class AbstractCDIRule implements CDIRule {

	protected String busName;
	protected CDIBus.BusType busType;
	protected LineParameter param;

	/*
	 * Subclasses provide a shared instance through a static getInstance method.
	 */
	public AbstractCDIRule() {
	}

	public AbstractCDIRule(String busName, CDIBus.BusType busType, LineParameter param) {
		this.busName = busName;
		this.busType = busType;
		this.param = param;
	}

	@Override
	public String getBusName() {
		return busName;
	}

	@Override
	public CDIBus.BusType getBusType() {
		return busType;
	}

	@Override
	public LineParameter getLineParameter() {
		return param;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		return null;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		// Only String-typed parameters are checked here, and every other data type passes. Unless
		// a subclass overrides parse, the inherited null result makes any String parameter fail.
		if (type.getDataType() == String.class) {
			String value = entry.getValueAsString(type, true);
			return null != parse(value, type, entry, observer);
		}
		/*
		 * @todo more data types
		 */
		return true;
	}
}
