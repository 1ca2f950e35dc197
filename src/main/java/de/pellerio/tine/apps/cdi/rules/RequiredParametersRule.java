/*
 * Singleton rule whose verify builds the set of line parameters an entry must define and then
 * checks the entry's header for each one. The set starts from the default list and is adjusted by
 * entry kind. The adjustments run in a fixed order, so later steps override earlier ones. For
 * example, a TWINCAT bus re-adds ADDRESS_MAP after a template reference has removed it. Manifest,
 * schedule and server definitions end with no required parameter at all.
 */
package de.pellerio.tine.apps.cdi.rules;

import de.pellerio.tine.apps.cdi.CDIBus;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIRule;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RequiredParametersRule extends AbstractCDIRule {

	private static CDIRule instance = new RequiredParametersRule();

	public static CDIRule getInstance() {
		return instance;
	}

	@Override
	public boolean isParser() {
		return false;
	}

	@Override
	public boolean verify(LineParameter type, CDIEntry entry, VerifyObserver observer) {
		boolean allFine = true;

		LineParameter[] params = LineParameter.getDefaultRequiredParameters();
		Set<LineParameter> requiredParameters = new HashSet<>(params.length + 8);
		Collections.addAll(requiredParameters, params);

		// An ADDRESS column in the header replaces ADDRESS_BASE and ADDRESS_PARAMETERS as the
		// required address form.
		if (entry.getHeader().contains(LineParameter.ADDRESS)) {
			requiredParameters.add(LineParameter.ADDRESS);
			requiredParameters.remove(LineParameter.ADDRESS_BASE);
			requiredParameters.remove(LineParameter.ADDRESS_PARAMETERS);
		}

		// Bitfield definitions need no address in any form, even when the header has an ADDRESS
		// column.
		if (entry.isBitfieldDefinition()) {
			requiredParameters.remove(LineParameter.ADDRESS);
			requiredParameters.remove(LineParameter.ADDRESS_BASE);
			requiredParameters.remove(LineParameter.ADDRESS_PARAMETERS);
		}
		if (entry.isTemplateDefinition()) {
			requiredParameters.remove(LineParameter.BUS);
			requiredParameters.remove(LineParameter.LINE);
			requiredParameters.remove(LineParameter.NUMBER);
		}
		if (entry.getTemplateReference() != null) {
			requiredParameters.remove(LineParameter.FORMAT);
			requiredParameters.remove(LineParameter.LIMIT);
			requiredParameters.remove(LineParameter.ADDRESS_MAP);
		}

		if (entry.getBus() != null && entry.getBus().getOfficialType() == CDIBus.BusType.TWINCAT) {
			requiredParameters.remove(LineParameter.ADDRESS);
			requiredParameters.remove(LineParameter.ADDRESS_BASE);
			requiredParameters.remove(LineParameter.ADDRESS_PARAMETERS);
			requiredParameters.add(LineParameter.ADDRESS_MAP);
		}

		if (entry.isManifestDefinition() || entry.isScheduleDefinition() || entry.isServerDefinition()) {
			requiredParameters.clear(); // no required parameter for manifest, schedule and server definitions
		}

		// A parameter missing from the header is always an error. A column that is present but
		// holds a null value is an error only for template definitions, so other entries may leave
		// required columns empty. Every failing parameter is reported before the method returns,
		// not just the first.
		for (LineParameter requiredParameter : requiredParameters) {
			int index = entry.getHeader().getIndex(requiredParameter);
			if (index < 0) {
				observer.notifyError(type, entry,
						"Required parameter " + requiredParameter + " is not defined. ");
				allFine = false;
			} else {
				Object o = entry.getValue(index);
				if (o == null) {
					if (entry.isTemplateDefinition()) {
						observer.notifyError(type, entry, "Required parameter " + requiredParameter
								+ " has no value. ");
						allFine = false;
					}
				}
			}
		}
		return allFine;
	}

}
