/*
 * Singleton rule bound to ADDRESS that extracts a template name written in angle brackets from
 * ADDRESS or ADDRESS_PARAMETERS values. Its verify accepts every entry.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class TemplateReferenceRule implements CDIRule {

	private static CDIRule instance = new TemplateReferenceRule();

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
		return LineParameter.ADDRESS;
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
		if (type != LineParameter.ADDRESS && type != LineParameter.ADDRESS_PARAMETERS) {
			return null;
		}
		// The name is the text between the first '<' and the last '>', so 'BASE<PUMP>' gives
		// 'PUMP'. Text with no bracket, or with only one, yields null without any report. Only a
		// last '>' that comes before the first '<' is reported to the observer.
		int begin = param.indexOf('<');
		int end = param.lastIndexOf('>');

		if (begin > -1 && end > -1) {
			if (begin > end) {
				observer.notifyError(type, entry,
						type + " '" + param + "' is not properly formated for TEMPLATE reference.");
				return null;
			}
			return param.substring(begin + 1, end);
		}
		return null;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		return true;
	}
}
