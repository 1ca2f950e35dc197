/*
 * Tells registered listeners with an ActionEvent when signal() is not called again within a
 * period, 10000 by default. One non-repeating Swing Timer is created, restarted by each signal and
 * stopped by stop(), and every access to it happens in tasks given to
 * ConnectionManager.invokeLater. The timer is never started at construction, so the countdown
 * begins with the first signal.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Timer;

/**
 * Utility to enable a client to recognize absence of a heart beat within a
 * period.
 */
class HeartBeatConsumer {
    /**
     * ActionEvent id. Indicates, that no Heartbeat signal was sent within the
     * last period.
     */
    private static int NO_HEARTBEAT = 1;

    /**
     * Timeout in milliseconds, used as the Swing Timer's delay.
     */
    private final int period;
    private Timer timer;
    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private final LinkedList<ActionListener> listenerList = new LinkedList<ActionListener>();

    public HeartBeatConsumer() {
        this(10000);
    }

    public HeartBeatConsumer(int period) {
        this.period = period;
        construct();
    }

    void stop() {
        ConnectionManager.invokeLater(new Runnable() {
            @Override
            public void run() {
                timer.stop();
            }
        });
    }

    private void construct() {
        ConnectionManager.invokeLater(new Runnable() {
            @Override
            public void run() {
                timer = new Timer(period, new HeartBeatNoSignalListener());
                // Without repeats one missed period gives a single event, and no further event
                // comes until a signal restarts the timer.
                timer.setRepeats(false);
            }
        });
    }

    public void signal() {
        ConnectionManager.invokeLater(new Runnable() {
            @Override
            public void run() {
                // restart drops the pending countdown and begins a new full period.
                timer.restart();
            }
        });
    }

    public void addActionListener(ActionListener al) {
        listenerList.add(al);
    }

    public void removeActionListener(ActionListener al) {
        listenerList.remove(al);
    }

    private void notifyListeners() {
        Iterator<ActionListener> it = listenerList.iterator();
        while (it.hasNext()) {
            // Each listener gets its own new event, all with id NO_HEARTBEAT and this consumer as
            // source.
            ActionEvent e = new ActionEvent(this, NO_HEARTBEAT, "no heartbeat");
            it.next().actionPerformed(e);
        }
    }

    private class HeartBeatNoSignalListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            notifyListeners();
        }
    }
}
