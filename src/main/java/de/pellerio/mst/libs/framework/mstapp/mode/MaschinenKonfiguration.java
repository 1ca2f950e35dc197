/*
 * Holds the ordered list of allowed machines, free of null and duplicate entries and never empty
 * once constructed, and notifies IMaschinenKonfigurationObserver listeners of changes. add and
 * remove notify once per actual change. set replaces the whole list unless it already holds the
 * same machines. An internal observer counts notifications so istJungfraeulich can tell whether
 * the list changed after construction. Methods touching the list synchronize on the instance, and
 * the observer list has its own lock.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MaschinenKonfiguration {

    private final List<Maschine> erlaubteMaschinen = new ArrayList<Maschine>();
    private final List<IMaschinenKonfigurationObserver> observers = new ArrayList<IMaschinenKonfigurationObserver>();

    public MaschinenKonfiguration(Maschine maschine) {
        this(createList(maschine));
    }

    public MaschinenKonfiguration(List<Maschine> erlaubteMaschinen) {
        set(erlaubteMaschinen);

        // Registered after set, so the initial filling is not counted; registration itself
        // notifies once, which puts the counter at 1.
        registerIMaschinenKonfigurationObserver(konfigChangeCounterObserver);
    }

    public MaschinenKonfiguration(Maschine[] erlaubteMaschinen) {
        set(erlaubteMaschinen);

        registerIMaschinenKonfigurationObserver(konfigChangeCounterObserver);
    }

    public final synchronized boolean istErlaubt(final Maschine maschine) {
        return erlaubteMaschinen.contains(maschine);
    }

    public synchronized void add(final Maschine maschine) {
        // Null and already allowed machines are ignored; each real addition notifies, so a set
        // with three machines notifies three times.
        if (!istErlaubt(maschine) && (maschine != null)) {
            erlaubteMaschinen.add(maschine);
            fireConfigChange();
        }
    }

    public void add(final List<Maschine> erlaubteMaschinen) {
        for (final Maschine maschine : erlaubteMaschinen) {
            add(maschine);
        }
    }

    public synchronized void remove(final Maschine maschine) {
        if (istErlaubt(maschine)) {
            // Unknown machines are ignored; removing the only allowed machine throws
            // IllegalStateException instead of leaving the list empty.
            if (this.erlaubteMaschinen.size() <= 1) {
                throw new IllegalStateException("Kann die letzte Maschine nicht entfernen.");
            }
            erlaubteMaschinen.remove(maschine);
            fireConfigChange();
        }
    }

    public void set(final Maschine maschine) {
        final List<Maschine> list = createList(maschine);
        set(list);
    }

    public void set(final Maschine[] erlaubteMaschinen) {
        set(Arrays.asList(erlaubteMaschinen));
    }

    public synchronized void set(final List<Maschine> erlaubteMaschinen) {
        if (erlaubteMaschinen == null) {
            throw new NullPointerException("erlaubteMaschinen darf nicht null sein");
        }

        // The same set of machines returns without clearing or notifying.
        if (isSameList(erlaubteMaschinen)) {
            return;
        }

        // Also catches an empty list, where frequency and size are both 0.
        if (Collections.frequency(erlaubteMaschinen, null) == erlaubteMaschinen.size()) {
            throw new IllegalArgumentException("erlaubteMaschinen muss mindestens eine Maschine != null enthalten");
        }
        // Clearing notifies nobody; observers only see the additions that follow.
        this.erlaubteMaschinen.clear();
        add(erlaubteMaschinen);

        if (this.erlaubteMaschinen.size() <= 0) {
            throw new IllegalArgumentException("erlaubteMaschinen muss mindestens eine Maschine != null enthalten");
        }
    }

    public synchronized List<Maschine> getASReadOnlyList() {
        // A read-only view over the live list, so it reflects later changes.
        final List<Maschine> unmodifiableList = Collections.unmodifiableList(this.erlaubteMaschinen);
        return unmodifiableList;
    }

    /**
     * True until the first change after construction: registration leaves the counter at 1, and
     * each later addition or removal raises it.
     */
    public final boolean istJungfraeulich() {
        return konfigChangeCounterObserver.counter <= 1;
    }

    public synchronized void registerIMaschinenKonfigurationObserver(IMaschinenKonfigurationObserver observer) {
        if (observer == null) {
            return;
        }

        synchronized (observers) {

            if (observers.contains(observer)) {
                return;
            }

            // Neuen Observer zuerst mit der aktuellen Konfiguration benachrichtigen.
            observer.onMaschinenKonfigurationChange(this);
            observers.add(observer);
        }
    }

    public void deregisterIMaschineObserver(IMaschinenKonfigurationObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observers.remove(observer);
            }
        }
    }

    @Override
    public synchronized String toString() {
        return super.toString() + " " + erlaubteMaschinen.toString();
    }

    private static List<Maschine> createList(Maschine maschine) {
        if (maschine == null) {
            throw new NullPointerException("Die maschine darf nicht null sein");
        }

        final List<Maschine> list = new ArrayList<Maschine>();
        list.add(maschine);

        return list;
    }

    private synchronized void fireConfigChange() {
        synchronized (observers) {
            for (final IMaschinenKonfigurationObserver observer : observers) {
                observer.onMaschinenKonfigurationChange(this);
            }
        }
    }

    // REFACTORING: Sollte das Set erben ;-)
    private boolean isSameList(List<Maschine> erlaubteMaschinen) {
        // An empty current list never counts as the same, which lets the first set from a
        // constructor proceed.
        if (this.erlaubteMaschinen.size() == 0) {
            return false;
        }
        int countNonNullEntries = 0;

        for (final Maschine maschine : erlaubteMaschinen) {
            if (maschine == null) {
                continue;
            }

            countNonNullEntries++;

            if (!this.erlaubteMaschinen.contains(maschine)) {
                return false;
            }
        }

        // Nulls are skipped and duplicates counted. Example: current [L2, Pe] and given [Pe, null,
        // L2] gives 2 non-null entries, all present, so the lists match; given [L2, L2] also
        // counts 2, but lacks Pe, so containsAll fails.
        return countNonNullEntries >= this.erlaubteMaschinen.size() && erlaubteMaschinen.containsAll(this.erlaubteMaschinen);
    }

    // CHECK: Wird er nicht weggeworfen ???
    private final KonfigChangeCounterObserver konfigChangeCounterObserver = new KonfigChangeCounterObserver();

    private class KonfigChangeCounterObserver implements IMaschinenKonfigurationObserver {

        private int counter = 0;

        public void onMaschinenKonfigurationChange(MaschinenKonfiguration neueMaschinenKonfiguration) {
            counter++;
        }
    }
}
