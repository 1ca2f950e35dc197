/*
 * No-op implementations of every PingListener callback, so subclasses such as PingAll and the
 * panel's listener override only the events they need.
 */
package de.pellerio.tine.apps.fecrc;

public class PingAdapter implements PingListener {
    @Override
    public void pingCompleted(PingEvent e) {
    }

    @Override
    public void pingStarted(PingEvent e) {
    }

    @Override
    public void pingAborted(PingEvent e) {
    }

    @Override
    public void icmpCompleted(PingEvent e) {
    }

    @Override
    public void daemonCompleted(PingEvent e) {
    }

    @Override
    public void serverCompleted(PingEvent e) {
    }
}
