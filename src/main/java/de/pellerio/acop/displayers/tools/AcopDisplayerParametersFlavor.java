package de.pellerio.acop.displayers.tools;

import java.awt.datatransfer.DataFlavor;

/**
 * The drag and drop flavor of {@link AcopDisplayerParameters} (transferred as an array).
 */
public class AcopDisplayerParametersFlavor extends DataFlavor {

    public static final AcopDisplayerParametersFlavor FLAVOR = new AcopDisplayerParametersFlavor();

    private AcopDisplayerParametersFlavor() {
        super(AcopDisplayerParameters[].class, "Acop Displayer Parameters");
    }
}
