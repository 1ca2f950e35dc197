/*
 * Keeps a scatter channel's raw (x, y) samples as a two-row array (row 0 x, row 1 y) and derives a
 * display copy from them. setTineData stores the samples under the mutex, and updateVisibleData
 * then rebuilds visibleData on a one-thread executor or on the caller's thread. The rebuild
 * applies the linear or log mapping, optionally rescales to 0..100, and subtracts either a fixed
 * reference value or the reference channel's data interpolated at each x. A touched x position is
 * snapped to the nearest sample to give lastTouchedValue, with the same reference subtracted.
 * Changes are announced as property change events, and the channel listens to its reference
 * channel's "tineData" so it can rebuild.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CommonScatterChannel extends CommonChannel implements ScatterChannel, PropertyChangeListener {

   protected String detailedDescription;

   /**
    * Lock shared by setTineData, setAutoScale, updateTouchedValue and the data transforms; getData
    * holds it while calling the transforms, which take it again, and Java monitors allow that.
    */
   protected Object mutex = new Object();
   /**
    * Volatile so the executor thread reads the latest array; row 0 holds x, row 1 holds y, and it
    * starts with no samples.
    */
   protected volatile double[][] tineData = new double[2][0];
   /**
    * Derived from tineData by updateVisibleData; each rebuild assigns a new array rather than
    * writing into the old one.
    */
   protected double[][] visibleData = new double[2][0];
   protected double lastTouchedValue;
   /**
    * x of the sample the touched position snapped to, while realLastTouchedXValue keeps the x that
    * was asked for; -1 means none yet.
    */
   private double lastTouchedXValue = -1;
   private int lastTouchedXIndex = -1;
   private double realLastTouchedXValue = -1;
   private String xUnits;
   private int selectedIndex = -1;
   private double yMin;
   private double yMax;
   private double std;
   private double mean;
   /**
    * NaN means no fixed reference; setting a fixed value clears referenceChannel and setting a
    * channel resets this to NaN, so at most one is active.
    */
   private double referenceValue = Double.NaN;
   private ScatterChannel referenceChannel;
   private ExecutorService executor;
   /**
    * Set when any sample's y is NaN or infinite; the shown code never sets it back to false.
    */
   private boolean hasUnplottableValues;

   protected CommonScatterChannel() {
      super();
   }

   protected CommonScatterChannel(DefaultApplicationService<?> engine, ConnectionParameters connectionParameters,
         HistoryParameters historyParameters, String units, String xUnits, double max, double min, String description) {
      super(engine, connectionParameters, historyParameters, units, max, min, description);
      this.xUnits = xUnits;
   }

   @Override
   public double[][] getTineData() {
      return tineData;
   }

   /**
    * The x row is shared with orgData, not copied; y values of zero or below give -Infinity or NaN
    * from Math.log10.
    */
   protected double[][] getLogVisibleData(double[][] orgData) {
      double[][] logData;
      synchronized (mutex) {
         logData = new double[2][orgData[0].length];
         logData[0] = orgData[0];
         for (int i = 0; i < logData[0].length; i++) {
            logData[1][i] = Math.log10(orgData[1][i]);
         }
      }
      return logData;
   }

   /**
    * Maps min..max onto 0..100. With min 2 and max 12 the scale is 0.1, so y 7 becomes 50. If max
    * equals min the scale falls back to 1.
    */
   protected double[][] getScaledVisibleData(double[][] orgData) {
      double[][] data;
      synchronized (mutex) {
         data = new double[2][orgData[0].length];
         double min = getMin();
         double scale = (getMax() - min) / 100;
         if (scale == 0) {
            scale = 1;
         }
         data[0] = orgData[0];
         for (int i = 0; i < data[0].length; i++) {
            data[1][i] = (orgData[1][i] - min) / scale;
         }
      }
      return data;
   }

   /**
    * Maps log10(min)..log10(max) onto 0..100: with min 1 and max 100, min becomes 0 and scale
    * 0.02, so y 10 gives log 1 and then 50.
    */
   protected double[][] getScaledLogVisibleData(double[][] orgData) {
      double[][] logData;
      synchronized (mutex) {
         logData = new double[2][orgData[0].length];
         double min = Math.log10(getMin());
         double scale = (Math.log10(getMax()) - min) / 100;
         logData[0] = orgData[0];
         for (int i = 0; i < logData[0].length; i++) {
            logData[1][i] = (Math.log10(orgData[1][i]) - min) / scale;
         }
      }
      return logData;
   }

   @Override
   public double[][] getVisibleData() {
      return visibleData;
   }

   /**
    * LIN, and REAL_LOG while unscaled, take the linear branch; LOG, and REAL_LOG while scaled,
    * take the log branch. So unscaled REAL_LOG yields a plain copy, and any other style yields a
    * 0x0 array.
    */
   protected double[][] getData(double[][] orgData) {
      synchronized (mutex) {
         if (getStyle() == LinLogStyle.LIN ||
               ((getStyle() == LinLogStyle.REAL_LOG) && !isScaledData())) {
            if (isScaledData()) {
               return getScaledVisibleData(orgData);
            }
            else {
               return getRegularData(orgData);
            }
         }
         else if (getStyle() == LinLogStyle.LOG ||
               ((getStyle() == LinLogStyle.REAL_LOG) && isScaledData())) {
            if (isScaledData()) {
               return getScaledLogVisibleData(orgData);
            }
            else {
               return getLogVisibleData(orgData);
            }
         }
         else {
            return new double[0][0];
         }
      }
   }

   /**
    * Copies both rows, so in this path visibleData never shares arrays with tineData; row 1 must
    * be at least as long as row 0.
    */
   protected double[][] getRegularData(double[][] orgData) {
      double[][] data = new double[2][orgData[0].length];
      System.arraycopy(orgData[0], 0, data[0], 0, data[0].length);
      System.arraycopy(orgData[1], 0, data[1], 0, data[0].length);
      return data;
   }

   /**
    * Created lazily with one core thread and a bounded queue of 2; when a task is rejected, the
    * handler runs it on the submitting thread instead.
    */
   protected ExecutorService getExecutor() {
      if (executor == null) {
         executor = new ThreadPoolExecutor(1, 1,
               0L, TimeUnit.NANOSECONDS,
               new DismissableBlockingQueue(2), new TINEThreadFactory("Data Loading", false, true),
               (r, e) -> r.run());
      }
      return executor;
   }

   @Override
   protected void updateVisibleData(boolean onSameThread) {
      if (isDestroyed()) {
         return;
      }
      if (tineData == null || visibleData == null ||
            tineData[0] == null || visibleData[0] == null) {
         return;
      }
      // Skips only when both are empty, so when tineData becomes empty while visibleData still has
      // points, one rebuild still runs to clear the display.
      if (tineData[0].length == 0 && visibleData[0].length == 0) {
         return;
      }
      Runnable r = () -> {
         double[][] oldValue = visibleData;
         visibleData = getData(tineData);
         // The touched value is NaN although an x was requested, as setTineData leaves it after
         // data was cleared; snapping is retried now that samples may exist.
         if (Double.isNaN(lastTouchedValue) && realLastTouchedXValue != -1) {
            updateTouchedValue(realLastTouchedXValue);
         }
         // Keeps visibleData non-null for readers and for the reference step below.
         if (visibleData == null) {
            visibleData = new double[2][0];
         }
         // The reference is subtracted after the lin/log and 0..100 mapping, so in scaled mode it
         // shifts the mapped values: mapped y 50 with reference 2 becomes 48.
         if (!Double.isNaN(referenceValue)) {
            double[][] visible = new double[2][visibleData[1].length];
            for (int i = 0; i < visibleData[1].length; i++) {
               visible[0][i] = visibleData[0][i];
               visible[1][i] = visibleData[1][i] - referenceValue;
            }
            visibleData = visible;
         }
         else if (referenceChannel != null) {
            // Reference y is interpolated at each visible x; a null result, when the reference
            // channel has no data, leaves the values as they are.
            double[] reference = getReferenceOnRaster(visibleData);
            if (reference != null) {
               double[][] visible = new double[2][visibleData[1].length];
               for (int i = 0; i < visibleData[1].length; i++) {
                  visible[0][i] = visibleData[0][i];
                  visible[1][i] = visibleData[1][i] - reference[i];
               }
               visibleData = visible;
            }
         }
         setLogCritical(false);
         firePropertyChange("visibleData", oldValue, visibleData);
      };
      if (onSameThread) {
         r.run();
      }
      else {
         // Runs asynchronously, so callers see visibleData change only after the task runs and its
         // event fires.
         getExecutor().execute(r);
      }
   }

   @Override
   public void destroy() {
      if (executor != null) {
         // shutdownNow interrupts a running rebuild; clearing the field lets getExecutor build a
         // new pool if one is needed again.
         executor.shutdownNow();
         executor = null;
      }
      super.destroy();
   }

   public boolean hasUnplottableValues() {
      return hasUnplottableValues;
   }

   @Override
   public void setTineData(double[][] tineData) {
      if (isDestroyed()) {
         return;
      }
      // The old array is captured before the lock so the event can report it.
      double[][] oldValue = this.tineData;
      synchronized (mutex) {
         this.tineData = tineData;
         if (tineData != null) {
            // The scan stops at the first NaN or infinite y.
            for (int i = 0; i < tineData[0].length; i++) {
               if (!Double.isFinite(tineData[1][i])) {
                  hasUnplottableValues = true;
                  break;
               }
            }
         }
         // With no samples left, the touched value becomes NaN while the requested x is still recorded.
         if (tineData == null || tineData[0].length == 0) {
            updateTouchedValue(realLastTouchedXValue);
         }
      }
      // The "tineData" event below can fire before the asynchronous rebuild has replaced
      // visibleData.
      updateVisibleData(false);
      firePropertyChange("tineData", oldValue, this.tineData);
   }

   @Override
   public void setAutoScale(boolean autoScale) {
      super.setAutoScale(autoScale);
      if (autoScale) {
         synchronized (mutex) {
            if (tineData == null || tineData[0].length == 0) {
               // With no samples the autoscale flag is still set, but the limits are left
               // unchanged.
               return;
            }
            double max, min;
            max = min = tineData[1][0];
            for (int i = 1; i < tineData[0].length; i++) {
               max = Math.max(max, tineData[1][i]);
               min = Math.min(min, tineData[1][i]);
            }
            setMax(max, false);
            setMin(min, false);
            if (isScaledData()) {
               updateVisibleData(false);
            }
            else {
               setScaledData(true);
            }
         }
      }
   }

   @Override
   public void updateTouchedValue(double value) {
      synchronized (mutex) {
         // Recorded before any early return so updateVisibleData can retry snapping once data
         // arrives.
         realLastTouchedXValue = value;
         if (tineData == null || tineData[0] == null || tineData[0].length == 0 ||
               isDestroyed()) {
            setLastTouchedValue(Double.NaN);
            lastTouchedXIndex = -1;
            setLastTouchedXValue(realLastTouchedXValue);
            return;
         }
         // getTouchedValueData returns tineData here; subclasses may supply a different array to
         // snap against.
         double[][] data = getTouchedValueData();
         int n = data[0].length;
         if (n == 0) {
            return;
         }
         if (data[1].length == 0) {
            return;
         }
         if (value <= data[0][0]) {
            setLastTouchedValue(data[1][0], value);
            lastTouchedXIndex = 0;
            setLastTouchedXValue(data[0][0]);
            return;
         }
         if (value >= data[0][n - 1]) {
            // Guards against a y row shorter than the x row; in that case nothing is updated.
            if (data[1].length >= n) {
               setLastTouchedValue(data[1][n - 1], value);
               lastTouchedXIndex = n - 1;
               setLastTouchedXValue(data[0][n - 1]);
            }
            return;
         }
         // Linear scan for the bracketing pair; if none brackets value, for instance when value is
         // NaN or x is unsorted, nothing changes.
         for (int i = 0; i < n - 1; i++) {
            if ((data[0][i] <= value) && (data[0][i + 1] >= value)) {
               if (value <= (data[0][i] + data[0][i + 1]) / 2) {
                  setLastTouchedValue(data[1][i], value);
                  lastTouchedXIndex = i;
                  setLastTouchedXValue(data[0][i]);
               }
               else {
                  setLastTouchedValue(data[1][i + 1], value);
                  lastTouchedXIndex = i + 1;
                  setLastTouchedXValue(data[0][i + 1]);
               }
               return;
            }
         }
      }
   }

   /**
    * Fires only when the x differs; since NaN never equals itself, setting NaN fires every time.
    */
   private void setLastTouchedXValue(double timestamp) {
      if (lastTouchedXValue == timestamp) {
         return;
      }
      double oldValue = lastTouchedXValue;
      lastTouchedXValue = timestamp;
      firePropertyChange("lastTouchedXValue", oldValue, lastTouchedXValue);
   }

   public double getLastTouchedXValue() {
      return lastTouchedXValue;
   }

   protected int getLastTouchedXIndex() {
      return lastTouchedXIndex;
   }

   protected double[][] getTouchedValueData() {
      return getTineData();
   }

   /**
    * timestamp is the touched x; a fixed reference takes precedence over the reference channel's
    * interpolated value.
    */
   protected void setLastTouchedValue(double value, double timestamp) {
      if (!Double.isNaN(referenceValue)) {
         setLastTouchedValue(value - referenceValue);
      }
      else if (referenceChannel != null) {
         setLastTouchedValue(value - getReference(timestamp));
      }
      else {
         setLastTouchedValue(value);
      }
   }

   protected void setLastTouchedValue(double value) {
      if (isDestroyed()) {
         return;
      }
      double oldValue = lastTouchedValue;
      lastTouchedValue = value;
      firePropertyChange("lastTouchedValue", oldValue, value);
   }

   @Override
   public double getLastTouchedValue() {
      return lastTouchedValue;
   }

   /**
    * Applies the same mapping as getData to the single touched value (already reference-adjusted):
    * linear scaled with min 2, max 12 and value 7 gives 50.
    */
   public double getLastTouchedVisibleValue() {
      if ((getStyle() == LinLogStyle.LIN) ||
            ((getStyle() == LinLogStyle.REAL_LOG) && !isScaledData())) {
         if (isScaledData()) {
            double min = getMin();
            double scale = (getMax() - min) / 100;
            return (lastTouchedValue - min) / scale;
         }
         else {
            return lastTouchedValue;
         }
      }
      else if (getStyle() == LinLogStyle.LOG ||
            ((getStyle() == LinLogStyle.REAL_LOG) && isScaledData())) {
         if (isScaledData()) {
            double min = Math.log10(getMin());
            double scale = (Math.log10(getMax()) - min) / 100;
            return (Math.log10(lastTouchedValue) - min) / scale;
         }
         else {
            return Math.log10(lastTouchedValue);
         }
      }
      else {
         return lastTouchedValue;
      }
   }

   public double getRealLastTouchedXValue() {
      return realLastTouchedXValue;
   }

   @Override
   public String getXUnits() {
      return xUnits;
   }

   protected void setXUnits(String xUnits) {
      // A null new unit against a non-null old one fires the event, and so does null replacing
      // null.
      if (this.xUnits != null && this.xUnits.equals(xUnits)) {
         return;
      }
      String oldValue = this.xUnits;
      this.xUnits = xUnits;
      firePropertyChange("xUnits", oldValue, this.xUnits);
   }

   @Override
   public void setSelectedIndex(int index) {
      // Selection is ignored while live or destroyed, and repeating the same index fires nothing.
      if (isDestroyed() || isLive()) {
         return;
      }
      if (selectedIndex == index) {
         return;
      }
      int oldValue = selectedIndex;
      selectedIndex = index;
      firePropertyChange("selectedIndex", Integer.valueOf(oldValue), Integer.valueOf(selectedIndex));
   }

   @Override
   public int getSelectedIndex() {
      return selectedIndex;
   }

   @Override
   public boolean hasData() {
      // Assumes that row 0 is non-null whenever tineData is.
      return tineData != null && tineData[0].length > 0;
   }

   @Override
   public void setStatisticalParameters(double yMin, double yMax, double mean, double std) {
      // The array order is yMin, yMax, mean, std, and each call returns a fresh array, so old and
      // new values in the event are separate snapshots.
      double[] oldValue = getStatisticalParameters();
      this.yMin = yMin;
      this.yMax = yMax;
      this.std = std;
      this.mean = mean;
      firePropertyChange("statisticalParameters", oldValue, getStatisticalParameters());
   }

   @Override
   public double[] getStatisticalParameters() {
      return new double[] { yMin, yMax, mean, std };
   }

   @Override
   public double[] getUpperTolerance() {
      return null;
   }

   @Override
   public double[] getLowerTolerance() {
      return null;
   }

   @Override
   protected void clearData() {
      // Goes through setTineData so the touched value, the view and the events all follow the
      // emptied data.
      setTineData(new double[2][0]);
   }

   @Override
   public void setReferenceValue(double reference) {
      setReferenceValue(reference, true);
   }

   /**
    * setChannel false is passed down from setReferenceChannel so the two setters do not call each
    * other again. Limits move with the reference: defaults 0..10 with reference 3 become -3..7,
    * and NaN restores the defaults.
    */
   private void setReferenceValue(double reference, boolean setChannel) {
      if (setChannel) {
         setReferenceChannel(null, false);
      }
      if (referenceValue == reference ||
            (Double.isNaN(referenceValue) && Double.isNaN(reference))) {
         return;
      }
      double oldValue = referenceValue;
      referenceValue = reference;
      firePropertyChange("referenceValue", oldValue, referenceValue);
      updateVisibleData(false);
      if (Double.isNaN(reference)) {
         setMin(getDefaultMin());
         setMax(getDefaultMax());
      }
      else {
         setMin(getDefaultMin() - reference);
         setMax(getDefaultMax() - reference);
      }
   }

   @Override
   public double getReferenceValue() {
      return referenceValue;
   }

   @Override
   public String getDetailedDescription() {
      return detailedDescription;
   }

   @Override
   public void setReferenceChannel(ScatterChannel channel) {
      setReferenceChannel(channel, true);
   }

   /**
    * The old reference channel is unhooked and made visible again, and the new one is hidden and
    * watched for "tineData" so this view tracks it.
    */
   private void setReferenceChannel(ScatterChannel channel, boolean setReferenceValue) {
      ScatterChannel oldValue = referenceChannel;
      if (referenceChannel != null) {
         referenceChannel.removePropertyChangeListener("tineData", this);
         referenceChannel.setVisible(true);
      }
      referenceChannel = channel;
      if (setReferenceValue) {
         setReferenceValue(Double.NaN, false);
      }
      if (referenceChannel != null) {
         referenceChannel.addPropertyChangeListener("tineData", this);
         referenceChannel.setVisible(false);
      }
      updateVisibleData(false);
      firePropertyChange("referenceChannel", oldValue, referenceChannel);
   }

   @Override
   public ScatterChannel getReferenceChannel() {
      return referenceChannel;
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if ("tineData".equals(evt.getPropertyName())) {
         updateVisibleData(false);
      }
   }

   /**
    * Linear interpolation clamped to the end samples: reference x {0, 10} and y {2, 6} at 5 give
    * scale 0.4, and 0.4*5+2 = 4. No data, or no bracketing pair, gives 0.
    */
   protected double getReference(double timestamp) {
      double[][] reference = referenceChannel.getTineData();
      if (reference == null || reference[0].length == 0) {
         return 0;
      }
      int l = reference[0].length - 1;
      if (timestamp <= reference[0][0]) {
         return reference[1][0];
      }
      if (timestamp >= reference[0][l]) {
         return reference[1][l];
      }
      for (int i = 0; i < l; i++) {
         if (timestamp > reference[0][i] && timestamp <= reference[0][i + 1]) {
            double scale = (reference[1][i + 1] - reference[1][i]) / (reference[0][i + 1] - reference[0][i]);
            return scale * (timestamp - reference[0][i]) + reference[1][i];
         }
      }
      return 0;
   }

   /**
    * Interpolates the reference at every visible x in one pass. j resumes from the last matched
    * segment, so ascending visible x walks the reference x once; requires ascending reference x.
    */
   protected double[] getReferenceOnRaster(double[][] visibleData) {
      if (referenceChannel == null) {
         return null;
      }
      double[][] reference = referenceChannel.getTineData();
      if (reference == null || reference[0].length == 0) {
         return null;
      }
      double[] ret = new double[visibleData[0].length];
      int j = 0;
      int l = reference[0].length;
      for (int i = 0; i < ret.length; i++) {
         if (visibleData[0][i] <= reference[0][0]) {
            ret[i] = reference[1][0];
         }
         else if (visibleData[0][i] >= reference[0][l - 1]) {
            ret[i] = reference[1][l - 1];
         }
         else {
            // If no segment from j onward brackets the x, ret[i] stays 0.
            for (int k = j; k < l - 1; k++) {
               if (visibleData[0][i] > reference[0][k] && visibleData[0][i] <= reference[0][k + 1]) {
                  double scale = (reference[1][k + 1] - reference[1][k]) / (reference[0][k + 1] - reference[0][k]);
                  ret[i] = scale * (visibleData[0][i] - reference[0][k]) + reference[1][k];
                  j = k;
                  break;
               }
            }
         }
      }
      return ret;
   }
}
