/*
 * Gives every AnnotatedChannel annotation and status operation a do-nothing default, so an
 * implementing class overrides only the parts it supports. The mutators do nothing, the lookups
 * and array getters return null, and the offscreen query returns 0.0. Nothing is stored, and no
 * call order is required.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.types.NAME32DBLDBL;

public interface AnnotatedChannelAdapter extends AnnotatedChannel {
    default void setDisplayStartTime(double startEpochSeconds) {
    }

    /**
     * The default never invokes the callback, so a caller that waits for it gets no reply unless
     * the method is overridden.
     */
    default void addAnnotation(String deviceMark, boolean scroll, AnnotationCallback cb) {
    }

    default void addAnnotation(String markerText, double epochSeconds, boolean deviceMark, AnnotationCallback cb) {
    }

    default void addContextAnnotation(String contextName, String contextText, boolean deviceMark, AnnotationCallback cb) {
    }

    default void editAnnotation(double epochSeconds, final String newText, boolean newType, AnnotationCallback cb) {
    }

    default void editContextAnnotation(double epochSeconds, final String newText, boolean newType, AnnotationCallback cb) {
    }

    default void removeAnnotation(double epochSeconds, AnnotationCallback cb) {
    }

    default void removeContextAnnotation(double epochSeconds, AnnotationCallback cb) {
    }

    /**
     * Returns null without touching the callback, so callers must treat null as "no annotation".
     */
    default AnnotationWrapper getAnnotation(double epochSeconds, AnnotationCallback cb) {
        return null;
    }

    default AnnotationWrapper getActiveAnnotationAt(double epochSeconds) {
        return null;
    }

    default AnnotationWrapper getContextAnnotation(double epochSeconds, AnnotationCallback cb) {
        return null;
    }

    /**
     * These timestamp, status and flag getters return null, not empty arrays, so check for null
     * before reading the length.
     */
    default double[] getStatusTimestamps() {
        return null;
    }

    default double[] getStatusSystemStamps() {
        return null;
    }

    default NAME32DBLDBL[] getStatuses() {
        return null;
    }

    default double[] getAnnotationTimestamps() {
        return null;
    }

    default double[] getAnnotationSystemStamps() {
        return null;
    }

    default boolean[] getAnnotationActive() {
        return null;
    }

    default double[] getContextAnnotationTimestamps() {
        return null;
    }

    default double[] getContextAnnotationSystemStamps() {
        return null;
    }

    default boolean[] getContextAnnotationActive() {
        return null;
    }

    /**
     * A channel that does not override this reports 0.0.
     */
    default double getOffscreenActiveAnnotation() {
        return 0.0;
    }
}
