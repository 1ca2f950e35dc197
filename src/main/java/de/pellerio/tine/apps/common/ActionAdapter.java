/*
 * Turns an ActionEvent into a call of a consumer, but only for one action command and, optionally,
 * only while a condition holds. The factories build the listener, and actionPerformed does the
 * filtering each time an event arrives.
 */
package de.pellerio.tine.apps.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ActionAdapter implements ActionListener {

    private final String actionName;
    private final Consumer<ActionEvent> consumer;
    private final Supplier<Boolean> condition;

    public static ActionListener command(String name, Consumer<ActionEvent> consumer) {
        return new ActionAdapter(name, (Supplier<Boolean>)null, consumer);
    }

    public static ActionListener conditionedCommand(String name, Supplier<Boolean> condition, Consumer<ActionEvent> consumer) {
        return new ActionAdapter(name, condition, consumer);
    }

    private ActionAdapter(String name, Supplier<Boolean> condition, Consumer<ActionEvent> consumer) {
        this.actionName = name;
        this.consumer = consumer;
        this.condition = condition;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The command must match exactly, since equals is case-sensitive. The condition is checked
        // only after the command matches, and a null condition means the consumer always runs.
        if (this.actionName.equals(e.getActionCommand()) && (this.condition == null || this.condition.get())) {
            this.consumer.accept(e);
        }
    }
}
