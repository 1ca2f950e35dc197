/*
 * Turns a consumer into a KeyListener for key presses only; typed and released events fall through
 * to the empty methods of KeyAdapter.
 */
package de.pellerio.tine.apps.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.Consumer;

public class KeyPressAdapter extends KeyAdapter {

    private final Consumer<KeyEvent> consumer;
    private final boolean isOnEnter;

    public static KeyListener press(Consumer<KeyEvent> consumer) {
        return new KeyPressAdapter(consumer, false);
    }

    public static KeyListener pressEnter(Consumer<KeyEvent> consumer) {
        return new KeyPressAdapter(consumer, true);
    }

    private KeyPressAdapter(Consumer<KeyEvent> consumer, boolean onEnter) {
        this.consumer = consumer;
        this.isOnEnter = onEnter;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Listeners built with pressEnter forward only Enter presses. Listeners built with press
        // forward every key press, including modifier keys such as Shift.
        if (this.isOnEnter) {
            if (KeyEvent.VK_ENTER == e.getKeyCode()) {
                this.consumer.accept(e);
            }
        } else {
            this.consumer.accept(e);
        }
    }

}
