/*
 * Singleton rule bound to FORMAT that extracts the name referenced by a BITFIELD format. Its
 * verify reads the entry's FORMAT value and passes only when parse yields a name.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class BitfieldReferenceRule implements CDIRule {

	private static CDIRule instance = new BitfieldReferenceRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public String getBusName() {
		return null;
	}

	@Override
	public CDIBus.BusType getBusType() {
		return null;
	}

	@Override
	public LineParameter getLineParameter() {
		return LineParameter.FORMAT;
	}

	@Override
	public boolean isParser() {
		return true;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		if (type != LineParameter.FORMAT) {
			return null;
		}
		if (param == null) {
			return null;
		}
		// The reference is the text between the first '<' and the last '>', so 'BITFIELD<STATUS>'
		// gives 'STATUS'. A missing bracket, or a '>' before the '<', is reported to the observer.
		if (param.startsWith("BITFIELD")) {
			int begin = param.indexOf('<');
			int end = param.lastIndexOf('>');
			if (begin < 0 || end < 0 || begin > end) {
				observer.notifyError(type, entry,
						"FORMAT '" + param + "' is not properly formated for BITFIELD reference.");
				return null;
			}
			return param.substring(begin + 1, end);
		}
		// A format that does not start with BITFIELD yields null without any report, so verify
		// returns false for it.
		return null;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		if (type != LineParameter.FORMAT) {
			return true;
		}
		String param = (String) entry.getValue(type);
		return null != parse(param, type, entry, observer);
	}
}
