/*
 * Turns command-line arguments and system properties into two temporary XML files, then launches a
 * Java Web Start application that is pointed at them. start first calls generateDataXML, which
 * writes a data request covering 15 minutes on either side of a given timestamp and stores that
 * file's path in the shared parameter map under the destination key. generateMainXML then reads
 * that path into a configuration file. The configuration file's name and folder are URL-encoded
 * into the launch URL. Failures are reported in an error dialog rather than thrown.
 */
package de.pellerio.tine.apps.daqdata;

import de.pellerio.acop.launcher.Launcher;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

public class Starter {

   /**
    * Template for the data request, filled by plain String.replace in generateDataXML; the
    * channels placeholder has no indent because each generated Chan line carries its own indent
    * and newline.
    */
   private static final String XML = "<DAQREQ>\n" //
      + "   <TStart time=\"<start>\"/>\n" //
      + "   <TStop time=\"<stop>\"/>\n" //
      + "   <Exp name=\"<experiment>\"/>\n" //
      + "   <CDir name=\"<directory>\"/>\n" //
      + "<channels></DAQREQ>";

   /**
    * Template for the launch configuration, filled in generateMainXML; the template itself appends
    * the trailing slash after the address.
    */
   private static final String MAIN_XML = "<DAQGUICONF>\n" //
      + "   <DATE date='<date>'/>\n" //
      + "   <CURDIR dir='<curdir>'/>\n" //
      + "   <SVRADDR addr='<address>/'/>\n" //
      + "   <INPUTFILE name='< file>'/>\n" //
      + "   <CYCLEPERIOD sec='<cycle>'/>\n" //
      + "</DAQGUICONF>";

   public static final String TIMESTAMP = "time";
   public static final String START_TIME = "startTime";
   public static final String END_TIME = "stopTime";
   public static final String CHANNELS = "channels";
   public static final String EXPERIMENT = "experiment";
   public static final String DIRECTORY = "directory";
   public static final String DESTINATION = "destinationFile";
   public static final String TIME_PERIOD = "timePeriod";
   public static final String CYCLE_PERIOD = "cyclePeriod";
   public static final String ADDRESS = "address";
   public static final String P_DAQ_CONF_DIR = "-daqconfdir";
   public static final String P_DAQ_CONF = "-conf";
   public static final String P_DAQ_DESCRI = "-daqdescr";
   /**
    * The conf and daqconfdir values are the query-parameter names that start appends to the launch
    * URL.
    */
   public static final String SP_DAQ_CONF_DIR = "daqconfdir";
   public static final String SP_DAQ_CONF = "conf";
   public static final String SP_DAQ_DESCRI = "daqdescriptionfile";
   public static final String JNLP_URL = "jnlpURL";

   public static void main(String[] args) {
      start(args);
   }

   public static void start(String[] args) {
      try {
         Map<String, String> parameters = Utilities.argsToParameters(args, System.getProperties());
         // This must run before generateMainXML, because it puts the destination path into the map
         // that generateMainXML reads.
         generateDataXML(parameters);
         File startupFile = generateMainXML(parameters);
         String confDir = startupFile.getParent();
         String conf = startupFile.getName();
         // Converts Windows separators so that, for example, C:\Temp becomes C:/Temp before it is
         // URL-encoded.
         confDir = confDir.replace("\\", "/");
         String url = parameters.get(JNLP_URL);
         if (url == null) {
            url = "http://daqinfo.example/common/applications/DAQdataGUI-experimental_arg_jnlp.jsp";
         }
         // For example, conf DAQStarter5.xml and folder /tmp give
         // ?conf=DAQStarter5.xml&daqconfdir=%2Ftmp.
         url = url + '?' + SP_DAQ_CONF + '=' + URLEncoder.encode(conf, "UTF-8") + '&' + SP_DAQ_CONF_DIR + '='
            + URLEncoder.encode(confDir, "UTF-8");
         if (System.getProperty("os.name").toLowerCase().contains("win")) {
            url = '"' + url + '"';
         }
         Launcher.runWebstartApplication(url, false);
      } catch (IOException ioException) {
         JOptionPane.showMessageDialog(null, "Cannot start the DataDAQGUI. Could not create the XML file.",
            "Invalid Parameters", JOptionPane.ERROR_MESSAGE);
      } catch (Exception exception) {
         JOptionPane.showMessageDialog(null, "Cannot start the DataDAQGUI. Parameters are not valid.",
            "Invalid Parameters", JOptionPane.ERROR_MESSAGE);
      }
   }

   private static File generateMainXML(Map<String, String> parameters) throws IOException {

      // These defaults apply when the key is absent; a non-numeric value throws
      // NumberFormatException, which start reports.
      long timePeriod = 12;
      long cyclePeriod = 0;
      if (parameters.get(TIME_PERIOD) != null) {
         timePeriod = Long.parseLong(parameters.get(TIME_PERIOD));
      }
      if (parameters.get(CYCLE_PERIOD) != null) {
         cyclePeriod = Long.parseLong(parameters.get(CYCLE_PERIOD));

      }
      // This is set by generateDataXML; without it, this line throws NullPointerException.
      String destination = parameters.get(DESTINATION).replace("\\", "/");
      // The default is a colon-separated list of eight server addresses, each ending in a slash,
      // and it is replaced whole by the address parameter.
      String address = "TTF2.DAQ/DAQ.SERVER1/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER3/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER5/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER7/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER2/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER4/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER6/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER8/DAQ.DATA.SVR/";
      if (parameters.get(ADDRESS) != null) {
         address = parameters.get(ADDRESS);
      }
      
      // A working directory of /home/u gives the absolute file /home/u/., whose parent is /home/u,
      // so this yields the working directory itself.
      String currentDir = new File(".").getAbsoluteFile().getParentFile().getAbsolutePath().replace("\\", "/");
      
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      String xml = MAIN_XML.replace("<date>", formatter.format(new Date()));
      xml = xml.replace("<time>", String.valueOf(timePeriod));
      xml = xml.replace("<cycle>", String.valueOf(cyclePeriod));
      xml = xml.replace("< file>", destination);
      xml = xml.replace("<address>", address);
      xml = xml.replace("<curdir>", currentDir);

      // This is created in the default temporary directory; start later splits its path into
      // folder and name for the URL.
      File file = File.createTempFile("DAQStarter", ".xml");
      PrintWriter pw = new PrintWriter(file);
      pw.println(xml);
      pw.close();
      return file;
   }

   private static void generateDataXML(Map<String, String> parameters) throws Exception {

      // input values
      long time = Long.parseLong(parameters.get("time"));
      // Here time is in epoch milliseconds and 15 minutes is 900000 ms, so time 1000000000 gives
      // start 999100000 and stop 1000900000.
      long start = time - 15 * 60 * 1000;
      long stop = time + 15 * 60 * 1000;
      // A missing channels key throws NullPointerException; split drops trailing empty pieces, and
      // inner ones, as in a,,b, are skipped below.
      String[] channels = parameters.get("channels").split(",");
      String experiment = parameters.get("experiment");
      if (experiment == null) {
         experiment = "linac";
      }
      String dir = parameters.get("directory");
      if (dir == null) {
         dir = "/daq/ttf2/admtemp/";
      }

      StringBuilder sb = new StringBuilder();
      for (String c : channels) {
         if (c != null && c.length() != 0) {
            sb.append("   <Chan name=\"");
            sb.append(toDAQName(c));
            sb.append("\"/>\n");
         }
      }
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      String xml = XML.replace("<start>", formatter.format(new Date(start)));
      xml = xml.replace("<stop>", formatter.format(new Date(stop)));
      xml = xml.replace("<experiment>", experiment);
      xml = xml.replace("<directory>", dir);
      xml = xml.replace("<channels>", sb.toString());
      File file = File.createTempFile("DAQData", ".xml");
      // This writes back into the caller's map so that generateMainXML can reference this file.
      parameters.put(DESTINATION, file.getAbsolutePath());
      PrintWriter pw = new PrintWriter(file);
      pw.println(xml);
      pw.close();
   }

   /**
    * Resolves a channel name through a TLink call to DAQChannel on /FLASH/DAQCrossReferencer,
    * reading the reply into a 128-char buffer; a status of 0 means success, and any other status
    * returns the input name unchanged.
    */
   private static String toDAQName(String channel) {
      char[] daqchr = new char[128];
      TLink d2dlnk = new TLink("/FLASH/DAQCrossReferencer", "DAQChannel", new TDataType(daqchr), new TDataType(
         channel), (short) 1);
      if (d2dlnk.executeAndClose() == 0) {
         // trim strips the unused NUL characters that pad the 128-char buffer, since it removes
         // every character at or below a space.
         return new String(daqchr).trim();
      } else {
         return channel;
      }
   }
}
