package de.pellerio.tine.apps.wdog.wizard;

/**
 * Steps of the wizard work flow.
 */
public enum Step {
    /**
     * StartingConfigPanel registers under StartingFile; ordinals follow declaration order.
     */
    StartingFile, Server, Watchdog, Process, Save;
}
