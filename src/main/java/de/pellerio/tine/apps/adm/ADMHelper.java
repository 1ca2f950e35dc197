/*
 * Supplies static lists of TINE data formats and graph-type names for the ADM application. The
 * full format list is built once from TFormat's available format names, sorted alphabetically, and
 * the same array is returned on each call. The input-format and graph-type lists are fixed and
 * rebuilt on every call.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.definitions.TGraphType;

import java.util.Arrays;

public final class ADMHelper
{
   final static String FILE_EXTENSION = ".csv";
   private static TFormat[] formats;

   static
   {
      String[] s = TFormat.availableFormats;
      // Sorting by name makes the getTineFormats order alphabetical, not ordered by format code.
      Arrays.sort (s);
      formats = new TFormat[s.length];
      // Each name is turned into its numeric code and then into the TFormat for that code.
      for (int i = 0; i < s.length; i++)
         formats[i] = TFormat.valueOf (TFormat.getFormatCode (s[i]));
   }
   
   private ADMHelper ()
   {
   }
   
   public static TFormat[] getTineFormats ()
   {
      return formats;
   }
   
   public static TFormat[] getTineInputFormats ()
   {
      // A fixed subset of format codes, kept in the written order, not sorted by code.
      return new TFormat[] { 
         TFormat.valueOf ((short)0), 
         TFormat.valueOf ((short)1),
         TFormat.valueOf ((short)2), TFormat.valueOf ((short)3), 
         TFormat.valueOf ((short)4), TFormat.valueOf ((short)5),
         TFormat.valueOf ((short)8), TFormat.valueOf ((short)9),
         TFormat.valueOf ((short)13), TFormat.valueOf ((short)19), 
         TFormat.valueOf ((short)36), TFormat.valueOf ((short)57), 
         TFormat.valueOf ((short)7), TFormat.valueOf ((short)29),
         TFormat.valueOf ((short)255), };
   }
   
   public static String[] getTineGraphTypes ()
   {
      // Graph-type names for codes 0 through 7, in code order.
      return new String[] { 
         TGraphType.toString((short)0), 
         TGraphType.toString((short)1), 
         TGraphType.toString((short)2),
         TGraphType.toString((short)3),
         TGraphType.toString((short)4),
         TGraphType.toString((short)5), 
         TGraphType.toString((short)6), 
         TGraphType.toString((short)7), };
   }

}
