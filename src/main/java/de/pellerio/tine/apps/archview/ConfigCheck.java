package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.util.ConfigurationReader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 
 * Very simple class to run all defined Archiver Machines and
 * Histories and check if the defined configuration files are
 * all accessible. This will not check any of the formatting
 * of the files.
 */
public class ConfigCheck {

    /**
     * Triggering point
     */
    public static void main(String[] args) {
        try {
            ArchiverEngine engine = new ArchiverEngine (null) {
               
                /**
                 * Overwrite to improve case-checking..
                 * */
                @Override
                public void reportException(Throwable e) {
                    if (e instanceof FileNotFoundException) {
                        FileNotFoundException fnf = (FileNotFoundException) e;
                        // Takes the first space-separated word of the message as the missing path,
                        // so this relies on the message starting with the file name.
                        File nof = new File (fnf.getMessage().split(" ")[0].trim());
                        File f = ConfigurationReader.resolveCase(nof);
                        // When resolveCase returns a different File, that file is renamed to the
                        // name the configuration expects and the mapping is printed.
                        if (f != nof) {
                            if (f.renameTo (nof)) {
                                System.out.println(nof.getName () + " -> " + f.getName());
                            } else {
                                System.err.println("Could not rename " + f.getPath() + " to " + nof.getPath());
                            }
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
              
            };
            ArchiverConfigurationHandler config = new ArchiverConfigurationHandler (engine); 

            MachineData [] md = config.getMachineData("ALL");
            for (int i = 0; i < md.length; i++) {
                System.out.println ("CONFIG: " + md [i].getMachine());
                ConfigurationFile[] cf = config.readMachineConfiguration(md[i]);
                for (int j = 0; j < cf.length; j++) {
                    config.readConfigurationFile(cf[j]);
                }
            }

            for (MachineData m : md) {
              String context = m.getMachine();
              for (String group : config.getConfigurationGroups(context)) {
                System.out.println ("CONFIG: " + context + "/" + group);
                ConfigurationFile[] cf = config.readHistoryConfiguration(context, group);
                for (int j = 0; j < cf.length; j++) {
                    System.out.println ("CONFIG CF: " + cf [j].getConfigurationName());
                    config.readConfigurationFile(cf[j]);
                }
                // The history properties are read after all of its configuration files.
                config.readHistoryProperties(context, group);
              }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The exit status is 0 even when an exception was printed above.
        System.exit(0);
    }
}
