package de.pellerio.acop.video;

import com.cosylab.gui.util.DisplayerParametersFlavor;

/**
 * The flavor of {@link AcopVideoParameters} in drag and drop.
 */
public class AcopVideoParametersFlavor extends DisplayerParametersFlavor {

	private static final long serialVersionUID = 1L;

	public static final AcopVideoParametersFlavor FLAVOR = new AcopVideoParametersFlavor();

	private AcopVideoParametersFlavor() {
		super(AcopVideoParameters[].class, "Acop Video Parameters");
	}
}
