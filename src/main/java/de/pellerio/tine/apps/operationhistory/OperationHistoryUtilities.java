/*
 * Turns second counts into short text for display and maps color names to Color constants. Two
 * shared formats give one or four fraction digits; the full form splits a duration into days,
 * hours, minutes and seconds, while the short forms give one decimal value in the largest unit
 * that fits.
 */
package de.pellerio.tine.apps.operationhistory;

import java.awt.Color;
import java.text.DecimalFormat;

public class OperationHistoryUtilities {

   /**
    * At most one fraction digit, trailing zeros dropped: 90.0 gives 90 and 12.34 gives 12.3.
    */
   private static final DecimalFormat format = new DecimalFormat("##0.#");
   private static final DecimalFormat longFormat = new DecimalFormat("##0.####");

   public static String formatNumber(double number) {
      return format.format(number);
   }

   public static String convertSecondsToString(Number seconds) {
      return convertSecondsToString(seconds, false);
   }

   public static String convertSecondsToFullString(Number seconds) {

      if (seconds == null) {
         return "0 sec";
      }

      double s = seconds.doubleValue();

      // From a minute up only whole units are shown: 90061 gives 1 day 1 hr 1 min 1 sec, 90000
      // gives 1 day 1 hr, and 86460 gives 1 day 0 hr 1 min because zero hours are still shown once
      // minutes follow.
      if (s >= 86400) {
         // show into days
         int days = (int) (s / 86400);
         s = ((long) s % (86400));
         int hours = (int) (s / 3600);
         s = ((long) s % (3600));
         int minutes = (int) (s / 60);
         int sec = ((int) s % 60);
         String d = days > 1 ? days + " days" : days + " day";
         if (sec == 0) {
            if (minutes == 0) {
               if(hours==0) return d;
               return d + " " + hours + " hr";
            } else {
               return d + " " + hours + " hr " + minutes + " min";
            }
         } else {
            return d + " " + hours + " hr " + minutes + " min " + sec + " sec";
         }
      }
      // else, less than a day, then just show hours and minutes and seconds
      if (s >= 3600) {
         // show into hours
         int hours = (int) (s / 3600);
         s = ((long) s % (3600));
         int minutes = (int) (s / 60);
         int sec = ((int) s % 60);
         if (sec == 0) {
            if (minutes == 0) {
               return hours + " hr";
            } else {
               return hours + " hr " + minutes + " min";
            }
         } else {
            return hours + " hr " + minutes + " min " + sec + " sec";
         }
      }
      // less than an hour
      if (s >= 60) {
         // show into minutes
         int minutes = (int) (s / 60);
         int sec = ((int) s % 60);
         if (sec == 0) {
            return minutes + " min";
         } else {
            return minutes + " min " + sec + " sec";
         }
      }
      // Under a minute the value keeps one decimal, so 59.96 rounds to 60 sec rather than 1 min.
      return format.format(seconds) + " sec";
   }

   public static String convertSecondsToString(Number seconds, boolean extraDigits) {

      if (seconds == null) {
         return "0 sec";
      }

      double s = seconds.doubleValue();

      DecimalFormat frm = extraDigits ? longFormat : format;

      // One value in the largest fitting unit: 5400 gives 1.5 hr and 90 gives 1.5 min, or up to
      // four decimals with extra digits.
      if (s >= 3600) {
         return frm.format(s / 3600) + " hr";
      }
      if (s >= 60) {
         return frm.format(s / 60) + " min";
      }
      return frm.format(seconds) + " sec";
   }

   public static String convertSecondsToHours(Number seconds) {
      return format.format(seconds.doubleValue() / 3600) + " hr";
   }

   public static String convertSecondsToMinutes(Number seconds) {
      return format.format(seconds.doubleValue() / 60) + " min";
   }

   public static String convertSecondsToSeconds(Number seconds) {
      return format.format(seconds.doubleValue()) + " sec";
   }

   // convert color names used for profile names into actual colors
   public static Color getColor(String colorName) {
      try {
         // Reads a public static field of Color by exact name, so red and RED match but Red gives
         // null like any unknown name.
         Color c = (Color) Color.class.getField(colorName).get(null);
         return c;
      } catch (Exception e) {
         return null;
      }
   }
}
