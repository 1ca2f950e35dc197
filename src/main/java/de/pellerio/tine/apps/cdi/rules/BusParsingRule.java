/*
 * Singleton rule bound to BUS that turns a bus name into a CDIBus value; its verify accepts every
 * entry.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class BusParsingRule implements CDIRule {

	private static CDIRule instance = new BusParsingRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public CDIBus.BusType getBusType() {
		return null;
	}

	@Override
	public String getBusName() {
		return null;
	}

	@Override
	public LineParameter getLineParameter() {
		return LineParameter.BUS;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		// Parameters other than BUS yield null before any lookup happens. The result of
		// CDIBus.valueOf is returned as is, with no report to the observer.
		if (type != LineParameter.BUS) {
			return null;
		}
		return CDIBus.valueOf(param);
	}

	@Override
	public boolean isParser() {
		return true;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		return true;
	}
}
