/*
 * Wraps a single consumer as a FocusListener that reacts to either focus gain or focus loss,
 * depending on the factory used. The other event is ignored because its Optional stays empty.
 */
package de.pellerio.tine.apps.common;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Optional;
import java.util.function.Consumer;

public class FocusEventAdapter implements FocusListener {

    private final Optional<Consumer<FocusEvent>> gained;
    private final Optional<Consumer<FocusEvent>> lost;

    public static FocusListener gained(Consumer<FocusEvent> listener) {
        return new FocusEventAdapter(listener, null);
    }

    public static FocusListener lost(Consumer<FocusEvent> listener) {
        return new FocusEventAdapter(null, listener);
    }

    private FocusEventAdapter(Consumer<FocusEvent> gained, Consumer<FocusEvent> lost) {
        // Optional.ofNullable lets a factory leave one side null without any check in the
        // callbacks.
        this.gained = Optional.ofNullable(gained);
        this.lost = Optional.ofNullable(lost);
    }

    @Override
    public void focusGained(FocusEvent e) {
        this.gained.ifPresent(c -> c.accept(e));
    }

    @Override
    public void focusLost(FocusEvent e) {
        this.lost.ifPresent(c -> c.accept(e));
    }

}
