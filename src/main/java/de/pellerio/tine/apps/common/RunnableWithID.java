package de.pellerio.tine.apps.common;

/**
 * A task with an ID. A queue that knows the ID keeps only the latest of the waiting tasks with the
 * same ID (see DismissableIDBlockingQueue).
 */
public interface RunnableWithID extends Runnable {

    int getID();
}
