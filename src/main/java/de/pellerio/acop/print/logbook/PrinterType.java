package de.pellerio.acop.print.logbook;

/**
 * Where a printout goes: to the logbook printer of the machine, to a printer the user chooses, or
 * to the default printer.
 */
public enum PrinterType {
    LOGBOOK, CHOOSABLE, DEFAULT
}
