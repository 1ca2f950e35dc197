package de.pellerio.tine.apps.adm;

/**
 * The tooltip combo renderer of the common package, under the name the database manager's panels
 * use.
 */
public class TooltipComboBoxRenderer extends de.pellerio.tine.apps.common.TooltipComboBoxRenderer {

	private static final long serialVersionUID = 1L;
}
