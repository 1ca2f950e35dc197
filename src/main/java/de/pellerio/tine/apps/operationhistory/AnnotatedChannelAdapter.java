/*
 * Implements AnnotatedChannel so that a class can override only what it uses. Every default here
 * either does nothing or returns null or 0, so callers get null arrays and null annotations rather
 * than empty ones. The callbacks passed in are never invoked.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.types.NAME32DBLDBL;

/**
 * This interface defines empty implementation of {@link AnnotatedChannel}.
 */
public interface AnnotatedChannelAdapter extends AnnotatedChannel {

	/**
	 * Both add variants drop the text and never call back, so a caller waiting on the callback
	 * gets no answer.
	 */
	default void addAnnotation(String text, boolean active, AnnotationCallback callback) {
		// nothing
	}

	default void addAnnotation(String text, double systemTimestamp, boolean active, AnnotationCallback callback) {
		// nothing
	}

	default void addContextAnnotation(String text, String context, boolean active, AnnotationCallback callback) {
		// nothing
	}

	default void editAnnotation(double timestamp, String text, boolean active, AnnotationCallback callback) {
		// nothing
	}

	default void editContextAnnotation(double timestamp, String text, boolean active, AnnotationCallback callback) {
		// nothing
	}

	/**
	 * Null stands for "no active annotation at this time".
	 */
	default AnnotationWrapper getActiveAnnotationAt(double time) {
		return null;
	}

	@Override
	default AnnotationWrapper getAnnotation(double timestamp, AnnotationCallback callback) {
		return null;
	}

	/**
	 * The annotation, context and status getters return null rather than empty arrays, so callers
	 * must check for null before reading a length.
	 */
	default boolean[] getAnnotationActive() {
		return null;
	}

	default double[] getAnnotationSystemStamps() {
		return null;
	}

	default double[] getAnnotationTimestamps() {
		return null;
	}

	default AnnotationWrapper getContextAnnotation(double systemTimestamp, AnnotationCallback callback) {
		return null;
	}

	default boolean[] getContextAnnotationActive() {
		return null;
	}

	default double[] getContextAnnotationSystemStamps() {
		return null;
	}

	default double[] getContextAnnotationTimestamps() {
		return null;
	}

	@Override
	default double getOffscreenActiveAnnotation() {
		// Reports 0 as the off-screen active annotation value.
		return 0;
	}

	default double[] getStatusSystemStamps() {
		return null;
	}

	default double[] getStatusTimestamps() {
		return null;
	}

	default NAME32DBLDBL[] getStatuses() {
		return null;
	}

	/**
	 * The remove variants ignore the timestamp and never invoke the callback.
	 */
	default void removeAnnotation(double timestamp, AnnotationCallback callback) {
		// nothing
	}

	default void removeContextAnnotation(double timestamp, AnnotationCallback callback) {
		// nothing
	}

	/**
	 * The display start time is ignored, so the other defaults here do not depend on it.
	 */
	default void setDisplayStartTime(double sysTime) {
		// nothing
	}

}
