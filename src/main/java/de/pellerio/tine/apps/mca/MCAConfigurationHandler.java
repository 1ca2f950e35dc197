/*
 * Reads archive viewer configuration from the history service and turns it into application
 * objects, and saves or restores an MCAConfiguration as an XML file. readMachineData lists the
 * archive contexts for an importance level. loadConfigurationFiles lists a machine's named
 * configurations, and readConfiguration expands one of them into Configuration entries, then
 * fetches the visible descriptions. readMachineConfigurations and readViewerConfigurations map the
 * fixed configurations "Machine Parameters" and "properties" into MachineConfiguration objects.
 * The engine given at construction is used to report errors when reading a configuration or
 * loading a file.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.util.CommonException;

import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.histUtils.McaCfg;
import de.pellerio.tine.histUtils.THistory;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MCAConfigurationHandler {

    /**
     * Set once in the constructor. readConfiguration reports runtime failures through it, and
     * readMCAConfiguration uses its message handler to tell the user before throwing.
     */
    MCAEngine engine;

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    MCAConfigurationHandler(MCAEngine engine){
        this.engine = engine;
    }
    //</editor-fold>

    MachineData[] readMachineData(String importance) throws CommonException {
        try {
            // Null contexts are dropped, and the rest are sorted in natural order and wrapped.
            // Duplicates are then removed according to MachineData equality. Any RuntimeException
            // from the history lookup is rethrown as a CommonException that keeps the cause.
            return Utilities.stream(
                    THistory.getArchiveServerContexts(importance)
            ).filter(c -> c != null)
                    .sorted()
                    .map(c -> new MachineData(this, c))
                    .distinct()
                    .toArray(MachineData[]::new);
        } catch (RuntimeException e) {
            throw new CommonException(this, "Exception while loading local history contexts.", e);
        }
    }

    ConfigurationFile[] loadConfigurationFiles(MachineData md) throws CommonException {
        try {
            // "Machine Parameters" is left out of the list because readMachineConfigurations reads
            // that configuration separately.
            return Utilities.stream(THistory.getViewerMcaConfigurationNames(md.getMachineName()))
                    .filter(c -> !"Machine Parameters".equals(c))
                    .map(c -> new ConfigurationFile(this, c, md))
                    .toArray(ConfigurationFile[]::new);
        } catch (RuntimeException e) {
            throw new CommonException(this, "Error loading configuration for '" + md.getMachineName() + "'.");
        }
    }

    /**
     * Never throws. A RuntimeException is passed to the engine, and whatever entries were built
     * before it are still returned. A null lookup result gives an empty array.
     */
    Configuration[] readConfiguration(MachineData md, String configurationName) {
        List<Configuration> conf = new ArrayList<>();
        try {
            McaCfg[] mcacfg = THistory.getMcaViewerConfiguration(md.getMachineName(), configurationName);
            if (mcacfg == null) {
                return new Configuration[0];
            }

            //convert McaCfg into Configuration, append
            for (McaCfg cfg : mcacfg) {
                Configuration c = new Configuration(
                        cfg.getContext(),
                        cfg.getServer(),
                        cfg.getDevice(),
                        cfg.getProperty(),
                        cfg.getTag(),
                        cfg.getDescription(),
                        cfg.getServer(),
                        cfg.reverseEntry(),
                        null,
                        cfg.getPartner(),
                        cfg.getAlias()
                );

                // An entry flagged as append is merged into the last entry kept so far, not added
                // on its own. For example, A, B(append), C gives two configurations: A with B
                // appended, and C. An append entry that comes first has nothing to join, so it is
                // added as a normal entry.
                if (conf.size() > 0 && cfg.appendEntry()) {
                    conf.get(conf.size() - 1).appendConfiguration(c);
                } else {
                    conf.add(c);
                }
            }

            // read the visible descriptions from their description properties
            for(Configuration c : conf.stream().filter(c -> c.getZDescriptionProperty() != null).toArray(Configuration[]::new)) {
                    // A one-element String buffer is wrapped as the output of a link to the
                    // entry's description property. An empty TDataType is sent as input.
                    String[] data = new String[1];
                    TDataType dout = new TDataType(data);
                    TLink link = new TLink(c.getZDescriptionProperty(), dout, new TDataType(), (short) 1);
                    // Only completion code 0 counts as success. On any other code, the entry keeps
                    // its visible description unchanged, and the loop moves on to the next entry.
                    int cc = link.execute(1000, true);
                    if(cc == 0){
                        // The newline delimiter sets how toString joins the array elements of the
                        // returned text.
                        dout.setArrayDelimiter("\n");
                        c.setVisibleDescription(dout.toString());
                    }
                }
        } catch (RuntimeException e) {
            engine.reportException(e);
        }

        // When an exception stopped the loops early, this holds only the entries converted before
        // the failure.
        return conf.toArray(new Configuration[conf.size()]);
    }

    MachineConfiguration[] readMachineConfigurations(MachineData md) throws CommonException {
        try {
            return Utilities.stream(THistory.getMcaViewerConfiguration(md.getMachineName(), "Machine Parameters"))
                    .map(cfg -> {
                        // "#0" is used as the device when the record's device is null or only
                        // whitespace. For example, "  " becomes "#0", while "D1" is kept as it is.
                        String device = "#0";
                        if (cfg.getDevice() != null && cfg.getDevice().trim().length() > 0) {
                            device = cfg.getDevice();
                        }
                        // Server and property are each passed more than once, together with the
                        // fixed values "ARCHIVE", 100.0, 0.0 and "", in the positions the
                        // MachineConfiguration constructor expects.
                        return new MachineConfiguration(
                                cfg.getContext(),
                                cfg.getServer(),
                                cfg.getProperty(),
                                device,
                                cfg.getServer(),
                                cfg.getProperty(),
                                "ARCHIVE",
                                cfg.getProperty(),
                                cfg.getDescription(),
                                100.0,
                                0.0,
                                "",
                                cfg.getAlias());
                    }).toArray(MachineConfiguration[]::new);
        } catch (RuntimeException e) {
            throw new CommonException(this, "Error loading machine configuration for '" + md.getMachineName() + "'.");
        }
    }

    /**
     * Does the same mapping as readMachineConfigurations, including the "#0" device default and
     * the fixed values. It reads the configuration named "properties" instead.
     */
    MachineConfiguration[] readViewerConfigurations(MachineData md) throws CommonException {
        try {
            return Utilities.stream(THistory.getMcaViewerConfiguration(md.getMachineName(), "properties"))
                    .map(cfg -> {
                        String device = "#0";
                        if (cfg.getDevice() != null && cfg.getDevice().trim().length() > 0) {
                            device = cfg.getDevice();
                        }
                        return new MachineConfiguration(
                                cfg.getContext(),
                                cfg.getServer(),
                                cfg.getProperty(),
                                device,
                                cfg.getServer(),
                                cfg.getProperty(),
                                "ARCHIVE",
                                cfg.getProperty(),
                                cfg.getDescription(),
                                100.0,
                                0.0,
                                "",
                                cfg.getAlias());
                    }).toArray(MachineConfiguration[]::new);
        } catch (RuntimeException e) {
            throw new CommonException(this, "Error loading machine configuration for '" + md.getMachineName() + "'.");
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Configurations Management">
    protected void writeMCAConfiguration(File file, MCAConfiguration configuration) throws ExecutionException{
        // The ".xml" check ignores case. "run1" is saved as "run1.xml", while "RUN1.XML" is kept
        // as it is. The error message below uses the adjusted path.
        if(!file.getAbsolutePath().toLowerCase().endsWith(".xml"))
            file = new File(file.getAbsolutePath()+".xml");
        // try-with-resources closes the encoder, which writes out the encoded object. Any failure,
        // including opening the file, becomes an ExecutionException.
        try (XMLEncoder out = new XMLEncoder(new FileOutputStream(file))) {
            out.writeObject(configuration);
        }catch(Exception e){
            throw new ExecutionException(this, "Error while saving archiver settings to file '"+file.getAbsolutePath()+"'.", e);
        }
    }

    protected MCAConfiguration readMCAConfiguration(File file) throws ExecutionException{
        // The file stream is passed through XMLCoder.checked together with this package's prefix
        // and two class names before decoding.
        try(XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.mca.",
                "de.pellerio.tine.apps.common.util.ChartConfiguration", "de.pellerio.acop.chart.AcopDisplayMode"))) {
            // If the file holds some other type, the cast fails and is handled by the catch below
            // like any other read error.
            return (MCAConfiguration)in.readObject();
        }catch(Exception e){
            // The user is told through the engine's message handler first, and then the caller
            // still gets the exception.
            engine.getMessageHandler().errorLoadingConfiguration(file);
            throw new ExecutionException(this, "Error while loading configuration file '"+file.getAbsolutePath()+"'.", e);
        }

    }
    //</editor-fold>
}
