/*
 * Declares the annotation side of a trend channel. Plain and context annotations can be looked up,
 * added, edited and removed, and each of these eight operations takes an AnnotationCallback.
 * Getters expose the channel's annotation timestamps, active flags, system stamps and statuses as
 * arrays.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.types.NAME32DBLDBL;

public interface AnnotatedChannel extends TrendChannel{

  /**
   * Pairs an annotation's text with its timestamp, as returned by the lookup methods; both fields
   * are final and set only here, so a wrapper never changes after construction.
   */
  class AnnotationWrapper {
    public final String data;
    public final double timestamp;

    public AnnotationWrapper(final String data, final double timestamp) {
      this.data = data;
      this.timestamp = timestamp;
    }
  }
  
  AnnotationWrapper getAnnotation(double timestamp, AnnotationCallback callback);
  AnnotationWrapper getContextAnnotation(double timestamp, AnnotationCallback callback);
  void addAnnotation(String text, boolean readonly, AnnotationCallback callback);
  /**
   * Unlike the other annotation methods, this one receives its timestamp as a String rather than a
   * double.
   */
  void addContextAnnotation(String timeStamp, String text, boolean readonly, AnnotationCallback callback);
  void editAnnotation(double timestamp, String text, boolean readonly, AnnotationCallback callback);
  void editContextAnnotation(double timestamp, String text, boolean readonly, AnnotationCallback callback);
  void removeAnnotation(double timestamp, AnnotationCallback callback);
  void removeContextAnnotation(double timestamp, AnnotationCallback callback);
  
  double[] getAnnotationTimestamps();
  boolean[] getAnnotationActive();
  double[] getContextAnnotationTimestamps();
  boolean[] getContextAnnotationActive();
  AnnotationWrapper getActiveAnnotationAt(double timestampInMilliseconds);

  double[] getStatusTimestamps();
  
  double[] getAnnotationSystemStamps();
  double[] getContextAnnotationSystemStamps();
  double[] getStatusSystemStamps();
  NAME32DBLDBL[] getStatuses();
  
  void setDisplayStartTime(double displayStartTime);
  
  double getOffscreenActiveAnnotation();
  
}
