/*
 * Picks, for every Maschine, the print service whose name fits that machine's logbook printer, and
 * caches the result in a concurrent map. The static initializer fills the map once when the class
 * loads, and sInitialize can rebuild it later. getLogbook reads from the cache. When no printer
 * matches, the cached finder holds a null service and reports itself as not enabled.
 */
package de.pellerio.acop.print.logbook;

import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;
import java.awt.print.PrinterJob;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.print.PrintService;

class LogbookFinder {

    /**
     * Keyed by Maschine; after sInitialize it holds one finder for each value of
     * Maschine.values().
     */
    private static final Map<Maschine, LogbookFinder> map = new ConcurrentHashMap<>();

    private final Maschine maschine;
    private final PrintService service;

    static {
        sInitialize();
    }

    static LogbookFinder findLogbook(final Maschine maschine, final PrintService[] services) {

        final String expectedLogbookName = maschine.getLogBuchName().toLowerCase() + "log";
        // The regex matches names like \\adprint3\xylog or \\adprint\xylog, with any number of
        // ".print.example" suffixes, for the logbook name "XY" after lowercasing.
        final Pattern expectedPrinter = Pattern.compile("\\\\\\\\adprint\\d*(\\.print\\.example)*\\\\" + expectedLogbookName);

        for (PrintService service : services) {
            final String name = service.getName().toLowerCase();

            /*
             * Drucker auf dem Server adprint10 muessen exakt dem erwarteten Namen entsprechen.
             */

            if (name.contains("adprint10")) {
                // A name containing adprint10 is never tried against the regex, so it must match
                // one of these two exact forms.
                if (name.endsWith("log")
                        && (name.equals("\\\\adprint10\\" + maschine.getLogBuchName().toLowerCase() + "log")
                        || name.equals("\\\\adprint10.print.example\\" + maschine.getLogBuchName().toLowerCase() + "log"))) {
                    return new LogbookFinder(maschine, service);
                }
            } else {

                if (expectedPrinter.matcher(name).matches()) {
                    return new LogbookFinder(maschine, service);
                }

                /*
                 * Wenn noch Geräte nicht mit entsprechend erwarteter Namenskonvention installiert
                 * sind, hier prüfen!
                 */
                if (name.endsWith("log") && name.equals(maschine.getLogBuchName().toLowerCase() + "log")) {
                    return new LogbookFinder(maschine, service);
                }
            }
        }

        // This fallback is a finder with a null service, so getLogbook still returns an entry and
        // isEnabled returns false.
        return new LogbookFinder(maschine, (PrintService) null);
    }

    public static void sInitialize() {
        // Between this clear and the puts below, a concurrent getLogbook call can return null.
        map.clear();
        PrintService[] services = tryToGetprinterList();
        // An empty list still fills the map, with a null-service finder for every Maschine.
        if (services.length == 0) {
            System.out.println(" Druckerliste konnte nicht geladen werden!! ");
        }
        for (Maschine maschine : Maschine.values()) {
            map.put(maschine, findLogbook(maschine, services));
        }
    }

    private static PrintService[] tryToGetprinterList() {

        int no_of_retries = 2;
        int retryCounter = 0;
        // With two retries, the loop makes at most three lookups, and the return below makes a
        // fourth.
        do {
            PrintService[] services = PrinterJob.lookupPrintServices();
            if (services.length != 0) {
                return services;
            }
        } while (++retryCounter <= no_of_retries);

        // last attempt, whatever the lookup returns
        return PrinterJob.lookupPrintServices();

    }

    public static LogbookFinder getLogbook(Maschine maschine) {
        return map.get(maschine);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String... args) {

        for (Maschine maschine : map.keySet()) {
            System.out.println(maschine.toString() + "\t" + map.get(maschine).getService());
        }
    }

    public LogbookFinder(Maschine maschine, PrintService service) {
        this.maschine = maschine;
        this.service = service;
    }

    public final Maschine getMaschine() {
        return maschine;
    }

    public final PrintService getService() {
        return service;
    }

    public final boolean isEnabled() {
        // Enabled only when a service was found and its name is not empty.
        return service != null && !service.getName().isEmpty();
    }
}
