/*
 * Reads and writes viewer configurations as XML files in a per-user working folder, and fetches
 * configuration names, properties, contexts and groups from the history service through THistory
 * and TQuery. Server lookups turn a RuntimeException into an ExecutionException that names the
 * context involved. The channel, visual and archiver writers add ".xml" when it is missing, and
 * the channel and visual writers report success or failure to the engine's message handler. A
 * channel file holds a count followed by that many configuration objects, and readConfiguration
 * reads them back in the same order.
 */
package de.pellerio.tine.apps.archview;

import static de.pellerio.tine.apps.common.util.Utilities.stream;

import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TQuery;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**Handles all interaction to the TINE archive server. */
public class ArchiverConfigurationHandler {

   /**
    * Name of the subfolder created under the user's home directory.
    */
   private static final String DEFAULT_FOLDER = "ArchiveViewer";

   /**
    * Set lazily by getWorkingFolder and kept for the handler's lifetime.
    */
   private File workingFolder;
   private ArchiverEngine engine;

   protected ArchiverConfigurationHandler(ArchiverEngine engine) {
      this.engine = engine;
   }

   public File getWorkingFolder() {
      // Resolved on the first call as user.home plus DEFAULT_FOLDER, and created with any missing
      // parents if it does not exist yet.
      if (workingFolder == null) {
         String folder = System.getProperties().getProperty("user.home");

         workingFolder = new File(folder, DEFAULT_FOLDER);
         if (!workingFolder.exists()) {
            workingFolder.mkdirs();
         }
      }
      return workingFolder;
   }

   /**Returns an array of {@link ConfigurationFile} objects found on the provided machine.
    * @see {@link MachineData}, {@link ConfigurationFile} */
   protected ConfigurationFile[] readMachineConfiguration(MachineData data) throws ExecutionException {
      try {
         final String context = data.getMachine();
         // Each configuration name from the central history becomes a ConfigurationFile bound to
         // this handler and to the machine's context.
         return stream(THistory.getViewerConfigurationNames(context)).map(c -> new ConfigurationFile(this, c, context)).toArray(ConfigurationFile[]::new);
      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Error loading central history configurations for '" + data.getMachine() + "'.", e);
      }
   }

   /**Saves the provided configuration array to a file.
    * @see {@link ArchiverChannel} */
   protected void writeConfiguration(File file, ArchiverChannel[] channels) throws ExecutionException {

      // The suffix check ignores case: "Setup.XML" is kept as is, while "setup" becomes
      // "setup.xml".
      if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
         file = new File(file.getAbsolutePath() + ".xml");
      }

      try (XMLEncoder out = new XMLEncoder(new FileOutputStream(file));) {
         // The count is written first so that readConfiguration knows how many objects follow.
         out.writeObject(channels.length);

         stream(channels).map(ArchiverChannel::toConfiguration).forEach(out::writeObject);
         engine.getMessageHandler().configurationStored(channels, file.getName(), true);

      }
      catch (Exception e) {
         // Any exception, including a failure to open the file, is reported as a failed store and
         // then wrapped.
         engine.getMessageHandler().configurationStored(channels, file.getName(), false);
         throw new ExecutionException(this, "Error while saving configuration file '" + file.getAbsolutePath() + "'.", e);
      }
   }

   protected void writeVisualConfiguration(File file, VisualConfiguration configuration) throws ExecutionException {

      if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
         file = new File(file.getAbsolutePath() + ".xml");
      }

      try (XMLEncoder out = new XMLEncoder(new FileOutputStream(file));) {
         out.writeObject(configuration);
         engine.getMessageHandler().visibleConfigurationStored(file.getName(), true);

      }
      catch (Exception e) {
         engine.getMessageHandler().visibleConfigurationStored(file.getName(), false);
         throw new ExecutionException(this, "Error while saving configuration file '" + file.getAbsolutePath() + "'.", e);
      }
   }

   /**
    * This writer, unlike the other two, sends no message to the handler; failure shows only
    * through the thrown ExecutionException.
    */
   protected void writeArchiverConfiguration(File file, ArchiverConfiguration configuration) throws ExecutionException {

      if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
         file = new File(file.getAbsolutePath() + ".xml");
      }

      try (XMLEncoder out = new XMLEncoder(new FileOutputStream(file));) {
         out.writeObject(configuration);
      }
      catch (Exception e) {
         throw new ExecutionException(this, "Error while saving archiver settings to file '" + file.getAbsolutePath() + "'.", e);
      }
   }

   protected ArchiverConfiguration readArchiverConfiguration(File file) throws ExecutionException {

      try (XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.archview.",
            "de.pellerio.tine.apps.common.channel.LinLogStyle", "de.pellerio.tine.apps.common.util.ChartConfiguration",
            "de.pellerio.acop.chart.AcopDisplayMode"));) {
         // If the file holds a different object type, the failed cast lands in the catch and is
         // reported as a load error.
         return (ArchiverConfiguration) in.readObject();
      }
      catch (Exception e) {
         engine.getMessageHandler().errorLoadingConfiguration(file);
         throw new ExecutionException(this, "Error while loading configuration file '" + file.getAbsolutePath() + "'.", e);
      }
   }

   protected VisualConfiguration readVisualConfiguration(File file) throws ExecutionException {
      try (XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.archview.",
            "de.pellerio.tine.apps.common.channel.LinLogStyle", "de.pellerio.tine.apps.common.util.ChartConfiguration",
            "de.pellerio.acop.chart.AcopDisplayMode"))) {
         VisualConfiguration configuration = (VisualConfiguration) in.readObject();
         // The name is taken from the file name, not from the decoded contents.
         configuration.setName(file.getName());

         return configuration;
      }
      catch (ClassCastException e) {
         // A ClassCastException, as when the file holds another object type, is rethrown unwrapped
         // and without the load-error message.
         throw e;
      }
      catch (Exception e) {
         engine.getMessageHandler().errorLoadingConfiguration(file);
         throw new ExecutionException(this, "Error while loading configuration file '" + file.getAbsolutePath() + "'.", e);
      }
   }

   protected File[] readLocalConfigurations() {
      // Keeps only files ending in ".xml", ignoring case.
      return stream(getWorkingFolder().listFiles()).filter(f -> f.getName().toLowerCase().endsWith(".xml")).toArray(File[]::new);
   }

   protected Configuration[] readConfiguration(File file) throws ExecutionException {

      try (XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.archview.",
            "de.pellerio.tine.apps.common.channel.LinLogStyle"));) {

         // If the file holds fewer objects than this count, XMLDecoder's readObject throws, and
         // the catch reports the file as a load error.
         final Integer count = (Integer) in.readObject();

         return IntStream.range(0, count).mapToObj(i -> (Configuration) in.readObject()).toArray(Configuration[]::new);
      }
      catch (Exception e) {
         engine.getMessageHandler().errorLoadingConfiguration(file);
         throw new ExecutionException(this, "Error while loading configuration file '" + file.getAbsolutePath() + "'.", e);
      }
   }

   protected Property[] readHistoryProperties(String context, String system) throws ExecutionException {
      try {
         // The property name fills both the first and the last constructor argument, and the
         // source is fixed to "HISTORY".
         return stream(THistory.getSelectableProptiesConfiguration(context, system)).map(c -> new Property(c.getProperty(), c.getContext(), c.getServer(), c.getProperty(), c.getDevice(),
               c.getDescription(), c.getUnits(), c.getMin(), c.getMax(), "HISTORY", c.getProperty())).toArray(Property[]::new);
      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Error loading history configurations for '" + context + "/" + system + "'.", e);
      }

   }

   protected ConfigurationFile[] readHistoryConfiguration(String context, String system) throws ExecutionException {
      try {

         return stream(THistory.getViewerConfigurationNames(context, system)).map(c -> new ConfigurationFile(this, c, context, system)).toArray(ConfigurationFile[]::new);

      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Error loading history configurations for '" + context + "/" + system + "'.", e);
      }
   }

   protected Configuration[] readConfigurationFile(ConfigurationFile file) throws ExecutionException {
      List<Configuration> conf = new ArrayList<>();

      try {
         // Central archive files return at once with server "ARCHIVER"; a non-zero plot value
         // selects the log style. The conf list is only filled on the other path.
         if (file.isCentralArchiveCF()) {
            return stream(THistory.getViewerConfiguration(file.getContext(), file.getConfigurationName())).filter(c -> c != null)
                  .map(hc -> new Configuration(hc.getContext(), hc.getServer(), "ARCHIVER", hc.getProperty(), hc.getDevice(), hc.getIndex(), hc.getSubIndex(), hc.getMin(), hc.getMax(),
                        hc.getUnits(), hc.getDescription(), true, hc.getPlot() != 0 ? LinLogStyle.LOG : LinLogStyle.LIN)).toArray(Configuration[]::new);
         }

         // Local history entries skip nulls and always use the linear style. A null server becomes
         // "HISTORY" in the second argument, while the third argument receives the raw server
         // value.
         stream(THistory.getViewerConfiguration(file.getContext(), file.getConfigurationName(), file.getSystem())).filter(c -> c != null)
               .map(hc -> new Configuration(hc.getContext(), hc.getServer() == null ? "HISTORY" : hc.getServer(), hc.getServer(), hc.getProperty(), hc.getDevice(), hc.getIndex(),
                     hc.getSubIndex(), hc.getMin(), hc.getMax(), hc.getUnits(), hc.getDescription(), true, LinLogStyle.LIN))
               .forEach(conf::add);

      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Error loading configurations", e);
      }

      return conf.toArray(new Configuration[conf.size()]);
   }

   protected MachineData[] getMachineData(String importance) throws ExecutionException {
      try {
         // Null contexts are dropped, and the resulting MachineData are deduplicated and sorted
         // through their own equals and ordering.
         return stream(THistory.getArchiveServerContexts(importance)).filter(c -> c != null).map(c -> new MachineData("HISTORY", "ARCHIVER", c)).distinct().sorted()
               .toArray(MachineData[]::new);
      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Exception while loading archive server contexts.", e);
      }
   }

   protected String[] getContexts() throws ExecutionException {
      try {
         final String[] contexts = TQuery.getContexts();

         // Sorts the array in place; a null result is returned as it is.
         if (contexts != null) {
            Arrays.sort(contexts);
         }

         return contexts;
      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Exception while loading contexts.", e);
      }
   }

   protected String[] getConfigurationGroups(String context) throws ExecutionException {
      try {
         // Null group names are dropped, and the rest are deduplicated and sorted alphabetically.
         return stream(THistory.getViewerConfigurationGroups(context)).filter(s -> s != null).distinct().sorted().toArray(String[]::new);
      }
      catch (RuntimeException e) {
         throw new ExecutionException(this, "Exception while loading local history contexts.", e);
      }
   }
}
