/*
 * Singleton rule bound to NAME. Its parse splits a definition entry's name into definition and
 * field parts, reporting to the observer and returning null on failure. Its verify requires both
 * parts for bitfield and template definitions.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

public class DefinitionNameRule implements CDIRule {

	private static CDIRule instance = new DefinitionNameRule();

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
		return LineParameter.NAME;
	}

	@Override
	public Object parse(String param, LineParameter type, CDIEntry entry, VerifyObserver observer) {
		if (param == null) {
			observer.notifyError(type, entry,
					"Can not extract definition and field name, entry name is missing.");
			return null;
		}
		// The trimmed name must split on ':' into exactly two parts, so 'MOTOR:SPEED' gives
		// {'MOTOR','SPEED'} while 'A:B:C' gives three parts and is rejected. String.split drops
		// trailing empty strings, so 'A:B:' passes as two parts.
		String[] fields = param.trim().split(":");
		if (fields == null || fields.length != 2) {
			observer.notifyError(type, entry,
					"Can not extract definition and field name, entry name can not be split by ':'.");
			return null;
		}
		return fields;
	}

	@Override
	public boolean isParser() {
		return true;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry e, VerifyObserver observer) {
		// verify reads the names already stored on the entry instead of calling parse. Entries of
		// any other kind always pass.
		if ((e.isBitfieldDefinition() || e.isTemplateDefinition())
				&& (e.getDefinitionName() == null || e.getFieldName() == null)) {
			observer.notifyError(type, e,
					"No definition name for definition of " + e.getBus() + ".");
			return false;
		}
		return true;
	}

}
