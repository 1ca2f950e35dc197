/*
 * Opens a print dialog showing the given component and, when a machine is given, presets that
 * machine's logbook name before showing it.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;

import java.awt.Component;

/**
 * Diese Klasse dient der Speicherung von Hilfsfunktionen
 *
 */
public class Utilities {

    public static void printFromActionPerformed(Component myComponent, Maschine myMaschine) {
        PrintDialogForm myPrinter = new PrintDialogForm();
        myPrinter.setPicture(myComponent);
        // A null machine is allowed; the dialog then keeps its own default logbook.
        if (myMaschine != null) {
            myPrinter.setDefaultLogbook(myMaschine.getLogBuchName());
        }
        myPrinter.showdialog();
    }
}
