/*
 * Adapts the three ChartMouseListener callbacks to optional consumers. Each static factory fills
 * exactly one of click, move or zoom and leaves the other two empty, so the listener reacts to one
 * kind of chart mouse event and ignores the rest. The public no-argument constructor builds a
 * listener that ignores all three.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.ChartMouseListener;

import java.util.Optional;
import java.util.function.Consumer;

public class ChartMouseAdapter implements ChartMouseListener {

    private final Optional<Consumer<ChartMouseEvent>> click;
    private final Optional<Consumer<ChartMouseEvent>> move;
    private final Optional<Consumer<ChartMouseEvent>> zoom;

    public static ChartMouseListener clicked(Consumer<ChartMouseEvent> consumer) {
        return new ChartMouseAdapter(consumer, null, null);
    }

    public static ChartMouseListener moved(Consumer<ChartMouseEvent> consumer) {
        return new ChartMouseAdapter(null, consumer, null);
    }

    public static ChartMouseListener zoomed(Consumer<ChartMouseEvent> consumer) {
        return new ChartMouseAdapter(null, null, consumer);
    }

    public ChartMouseAdapter() {
        this(null, null, null);
    }

    private ChartMouseAdapter(Consumer<ChartMouseEvent> click, Consumer<ChartMouseEvent> move, Consumer<ChartMouseEvent> zoom) {
        // Wrapping nulls in Optional here means the three callback methods need no null check.
        this.click = Optional.ofNullable(click);
        this.move = Optional.ofNullable(move);
        this.zoom = Optional.ofNullable(zoom);
    }

    public void chartMouseClicked(ChartMouseEvent e) {
        this.click.ifPresent(c -> c.accept(e));
    }

    public void chartMouseMoved(ChartMouseEvent e) {
        this.move.ifPresent(c -> c.accept(e));
    }

    public void chartZoomed(ChartMouseEvent e) {
        this.zoom.ifPresent(c -> c.accept(e));
    }
}
