package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.PrfCfgEx;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * Reads operation history profiles and configurations through THistory and caches each
 * OperationInfo by name.
 */
public class OperationHistoryConfigurationLoader {

   public static final String SERVER = "HISTORY";
   public static final String ALARM_SERVER = "ALARMSTATE";

   public static final String ALARMS_COUNT = "AlarmsCount";
   public static final String ALARMS_COUNT_ALL = "AlarmsCountALL";
   public static final String ALARMS_ISREADY = "AlarmsISREADY";
   public static final String BEAM_REQUESTED = "BeamRequested";

   public static final String PROPERTY_TOTAL = "STATECNT";
   public static final String PROPERTY_BEAM = "STATECNTB";
   public static final String PROPERTY_ERROR = "STATECNTERR";

   /**
    * Keyed by context and name, so a name read in one context is not returned for another.
    */
   private Map<String, OperationInfo> operationInfos = new HashMap<String, OperationInfo>();
   private final OperationHistoryEngine engine;

   OperationHistoryConfigurationLoader(OperationHistoryEngine engine) {
      this.engine = engine;
   }

   public String[] getInfoNames(String context) {
      // A null result from THistory becomes an empty array.
      String[] infos = THistory.getOperationHistoryConfigurationNames(context);
      return infos == null ? new String[0] : infos;
   }

   public OperationInfo getInfo(String context, String name) {
      // Null name or context returns null without touching the cache.
      if (name == null || context == null) {
         return null;
      }
      String key = context + '\u0000' + name;
      OperationInfo info = operationInfos.get(key);
      if (info == null) {
         info = readInfo(context, name);
         // readInfo always returns an object, so cached entries are never null.
         operationInfos.put(key, info);
      }
      return info;
   }

   public static void main(String[] args) {
      PrfCfgEx[] pcfgs = THistory.getOperationHistoryProfiles("PETRA", "PETRA Extended Overview");
      System.out.println(pcfgs[12]);
      String[] contexts = THistory.getOperationHistoryContexts();
      System.out.println(Arrays.toString(contexts));
   }

   private OperationInfo readInfo(String context, String infoName) {
      // This reads the actual information from configuration file
      PrfCfgEx[] pcfgs = THistory.getOperationHistoryProfiles(context, infoName);
      // This sets all the actual information needed by the GUI, the name, description,
      // which device shows what
      String iname = infoName;
      String icontext = context;
      String iserv = SERVER;
      String iAlarmServer = ALARM_SERVER;
      String iAlarmCount = ALARMS_COUNT;
      String iAlarmCountAll = ALARMS_COUNT_ALL;
      String iAlarmIsReady = ALARMS_ISREADY;
      String ipTotal = PROPERTY_TOTAL;
      String ipBeam = PROPERTY_BEAM;
      String ipError = PROPERTY_ERROR;

      DefaultDrawingSupplier drawingSupplier = new DefaultDrawingSupplier();

      List<OperationProfile> profiles = new ArrayList<>();
      // States are matched against devices archived for the total property; none archived means
      // every profile gets no states.
      String[] devices = THistory.getArchivedDevices(icontext, iserv, ipTotal);
      if (devices == null) {
         devices = new String[0];
      }
      // we read in the prfcfgex
      for (int i = 0; pcfgs != null && i < pcfgs.length; i++) {
         String pName = pcfgs[i].getProfileName();
         boolean mustDisplay = pcfgs[i].isAlwaysVisible();
         int order = pcfgs[i].getMetric();
         boolean service = pcfgs[i].isNonOperational();
         boolean exclude = pcfgs[i].isExcludedInStatistics();
         boolean problems = pcfgs[i].isProblemStatistics();
         boolean subtract = pcfgs[i].isNotAvailableStatistics();

         // Profiles without a name are dropped.
         if (pName != null) {
            pName = pName.trim();
            String pname = pName;

            OperationProfile.OperationProfileType type = null;
            String ptype = pcfgs[i].getType();
            try {
               // A null or unknown type throws and the profile is skipped.
               type = OperationProfile.OperationProfileType.valueOf(ptype.toUpperCase());
            } catch (Exception e) {
               // if no real profile, skip to next
               continue;
            }

            // Gray remains only when an r,g,b string fails to parse.
            Color pcolor = Color.GRAY;
            String pColor = pcfgs[i].getColor();
            if (pColor == null || pColor.trim().length() <= 0) {
               // Each call advances the palette, so profiles without a color get successive
               // distinct colors in configuration order.
               pcolor = (Color) drawingSupplier.getNextPaint();
            } else { // an unknown color name gives NULL
               pColor = pColor.trim();

               // check if color string is RGB (r,g,b) values indicated in UI
               // values range from 0-255 example 255,120,0 indicates full red, 120 green/255
               // and no blue = orange

               String value = pColor;
               String[] rgbValues = value.split(",");
               // Parts are not trimmed: "255, 120, 0" fails to parse and stays gray, while
               // "255,120,0" gives orange.
               if (rgbValues.length == 3) {
                  try {
                     int r = Integer.parseInt(rgbValues[0]);
                     int g = Integer.parseInt(rgbValues[1]);
                     int b = Integer.parseInt(rgbValues[2]);
                     // protect against times when user adds color greater than 255 or less than 0
                     r = r < 0 ? 0 : (r > 255 ? 255 : r);
                     g = g < 0 ? 0 : (g > 255 ? 255 : g);
                     b = b < 0 ? 0 : (b > 255 ? 255 : b);
                     pcolor = new Color(r, g, b);
                  } catch (NumberFormatException nfe) {// user inserted bad data
                  }
               } else { // otherwise, treat it as a color name
                  pcolor = OperationHistoryUtilities.getColor(value);
               }
            }
            // Just drop states for devices that are in the profile but not archived
            String[] st = pcfgs[i].getStates();
            List<String> devicesForStates = new ArrayList<>();
            // The label moves on to the next state after its first match, so each state adds at
            // most one device. Matching ignores case but keeps the archived spelling.
            states:
            for (int j = 0; j < st.length; j++) {
               if (st[j].trim().length() == 0) {
                  continue;
               }
               String name = st[j].trim();
               for (int n = 0; n < devices.length; n++) {
                  if (name.toLowerCase().equals(devices[n].toLowerCase())) {
                     devicesForStates.add(devices[n]);
                     continue states;
                  }
               }
            }
            String[] states = devicesForStates.toArray(new String[devicesForStates.size()]);
            profiles.add(new OperationProfile(
                  pname, states, type, pcolor,
                  mustDisplay, order, service,
                  exclude, problems, subtract));
         }
      }
      // this sorts it by order assumed in the configuration
      Collections.sort(profiles);

      // so the actual object that all other logic uses
      OperationInfo info = new OperationInfo(
            iname, icontext, iserv, iAlarmServer, iAlarmCount, iAlarmCountAll, iAlarmIsReady,
            ipTotal, ipBeam, ipError, profiles.toArray(new OperationProfile[profiles.size()]),
            this);

      return info;
   }

   /** The configurations of a configuration file: its name in its context. */
   public Configuration[] readConfigurationFile(ConfigurationFile file) {
      return readConfigurationFile(file.getContext(), file.getFileName());
   }

   public Configuration[] readConfigurationFile(String context, String config) {
      // This reads the actual information from configuration file
      // This sets all the actual information needed by the GUI, the name, description,
      // which device shows what

      try {
         // Any exception while reading or mapping is reported and yields an empty array.
         return Utilities.stream(THistory.getOperationHistoryConfiguration(context, config))
               .map(c -> {
                  String device = c.getDevice();
                  if (device == null || device.trim().isEmpty()) {
                     // no device given, use the default one
                     device = "#0";
                  }
                  // The server field is always SERVER, and the property is passed twice.
                  return new Configuration(
                        c.getProperty(), c.getContext(), c.getDescription(), c.getServer(),
                        SERVER, c.getProperty(), device);
               }).toArray(Configuration[]::new);
      } catch (Exception e) {
         engine.reportException(e);
         return new Configuration[0];
      }
   }
}
