package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

/**
 * Told by an annotated channel how loading, storing or removing an annotation went. The channel
 * calls it from its worker thread.
 */
public interface AnnotationCallback {

    /**
     * An annotation was read for the given time stamp.
     * 
     * @param error null on success, else the reason why no data could be read
     */
    void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String error);

    /**
     * An annotation could not be stored or removed.
     */
    void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage);
}
