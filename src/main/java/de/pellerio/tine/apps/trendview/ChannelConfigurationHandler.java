package de.pellerio.tine.apps.trendview;

import com.cosylab.application.ConfigurationLoader;
import com.cosylab.gui.adapters.IdentityConverter;
import com.cosylab.gui.adapters.LinearConverter;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;

import java.awt.Color;
import java.beans.DefaultPersistenceDelegate;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The purpose of this class is to manage the state parameters of the displayer.
 * The channel configurations are stored and loaded as XML. This class also
 * maintains a list of recent files and some basic application specific
 * properties. Storing and loading channel configurations executes on a
 * separate thread.
 */
public class ChannelConfigurationHandler {

    private TrendViewerEngine engine;
    private Properties configuration;
    private File workingFolder;
    private ArrayList<File> recentFiles = new ArrayList<File>(10);
    private PropertyChangeSupport support = new PropertyChangeSupport(this);
    
    public static final String PROPERTIES_FILE = "TrendViewer.properties";
    public static final String WORKING_FOLDER = "working.folder";
    public static final String RECENT_FILE = "recent.dat";
    public static final String DEFAULT_FOLDER = "TrendViewer";

    public static void main(String[] args) {
        try {
            XMLEncoder out = new XMLEncoder(new FileOutputStream("test.xml"));
            // exception
            out.setExceptionListener(new ExceptionListener() {

                public void exceptionThrown(Exception e) {
                    e.printStackTrace();
                }
            });
            // persistence of the connection parameters
            out.setPersistenceDelegate(ConnectionParameters.class, new DefaultPersistenceDelegate(new String[] {
                    "remoteName", "accessMode", "accessRate" }));
            out.writeObject(1);
            out.writeObject(new AcopGraphParameters(new AcopDisplayerParameters(new ConnectionParameters("AP", "DC",
                    "DG", "DN", "DP", AccessMode.POLL, 1000), 0, 1.0, 1.0, "U", "F", new LinearConverter()),
                    Color.black, 1, 1, 1, 1, true, 1, new IdentityConverter()));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new channel configuration handler for the given engine.
     * 
     * @param engine
     *            the engine
     */
    public ChannelConfigurationHandler(TrendViewerEngine engine) {
        this.engine = engine;
        loadRecentFiles();
    }

    /**
     * Stores the current configuration and the state of the charts into the
     * given file. Think of this as saving a preset.
     *
     * @param f the file to be written - creates an XML file
     */
    public void storeChannelConfiguration(final File f) {
        engine.setMessage("Saving data to file '" + f.getAbsolutePath() + "'.");
        engine.getExecutorService().execute(new Runnable() {

            public void run() {
                File file = f;
                if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
                    file = new File(f.getAbsolutePath() + ".xml");
                }
                // make state
                AcopGraphParameters[] parameters = engine.getTrendChart().getDisplayerParameters();
                try {
                    XMLEncoder out = new XMLEncoder(new FileOutputStream(file));

                    // write the count
                    out.writeObject(parameters.length);
                    // write the values
                    for (AcopGraphParameters p : parameters) {
                        out.writeObject(new ParametersBean(p));
                    }
                    // close out
                    out.close();
                    engine.setMessage("Data saved to file '" + file.getAbsolutePath() + "'.");
                    addToRecentFiles(file);
                } catch (Exception e) {
                    engine.reportException(e);
                    engine.setMessage("Error saving data to file '" + file.getAbsolutePath() + "'.");
                }
            }
        });
    }

    /**
     * Loads the channels configuration from the given file and adds it to the
     * current configuration.
     *
     * @param f
     *            the file to be loaded
     */
    public void loadChannelConfiguration(final File f) {
        engine.setMessage("Loading data from file '" + f.getAbsolutePath() + "'.");
        engine.getExecutorService().execute(new Runnable() {

            public void run() {
                try {
                    // get the parameters
                    AcopGraphParameters[] parameters = getParametersFromFile(f);
                    // set the parameters
                    for (AcopGraphParameters p : parameters) {
                        engine.getTrendChart().addDisplayerParameters(p);
                    }
                    engine.setMessage("Data loaded from file '" + f.getAbsolutePath() + "'.");
                    addToRecentFiles(f);

                } catch (Exception e) {
                    engine.reportException(e);
                    engine.setMessage("Error loading data from file '" + f.getAbsolutePath() + "'.");
                }
            }
        });
    }

    /**
     * Loads the channels configuration from the given file and sets the
     * configuration.
     * 
     * @param f
     *            the file to be loaded
     */
    public void openChannelConfiguration(final File f) {
        engine.setMessage("Loading data from file '" + f.getAbsolutePath() + "'.");
        engine.getExecutorService().execute(new Runnable() {

            public void run() {
                try {

                    // get the parameters
                    AcopGraphParameters[] parameters = getParametersFromFile(f);
                    engine.getTrendChart().setDisplayerParameters(parameters);
                    engine.setMessage("Data loaded from file '" + f.getAbsolutePath() + "'.");
                    addToRecentFiles(f);
                } catch (Exception e) {
                    engine.reportException(e);
                    engine.setMessage("Error loading data from file '" + f.getAbsolutePath() + "'.");
                }
            }
        });
    }

    private AcopGraphParameters[] getParametersFromFile(File f) throws IOException {
        ArrayList<AcopGraphParameters> list = new ArrayList<AcopGraphParameters>();
        // open file for reading
        XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(f), "de.pellerio.tine.apps.trendview.",
                "de.pellerio.acop.transport.AccessMode", "com.cosylab.gui.adapters."));
        try {
            // read count
            Integer count = (Integer) in.readObject();
            // load count displayers
            for (int i = 0; i < count; i++) {
               list.add(((ParametersBean) in.readObject()).toParameters());
            }
        } finally {
            in.close();
        }
        return list.toArray(new AcopGraphParameters[list.size()]);
    }

    /**
     * Get the default working folder. Initially this tries to search for the
     * defined property. If this does not exist a folder in the user's home
     * directory is set to be working folder.
     * @return the directory to be used as working folder.
     */
    public File getWorkingFolder() {
        if (workingFolder == null) {
            String folder = getConfiguration().getProperty(WORKING_FOLDER);
            if (folder == null || folder.length() == 0) {
                folder = System.getProperties().getProperty("user.home"); // NOI18N
                workingFolder = new File(folder, DEFAULT_FOLDER);
            } else {
                workingFolder = new File(folder);
            }
            // create working folder if none exist
            if (!workingFolder.exists()) {
                workingFolder.mkdirs();
            }
        }
        return workingFolder;
    }

    /**
     * Get the recent files.
     * @return the list of recent filed.
     */
    public File[] getRecentFiles() {
        return recentFiles.toArray(new File[recentFiles.size()]);
    }

    /**
     * Adds the file into the recent files list.
     * @param file the file to be added on the first postion on list.
     */
    public void addToRecentFiles(File file) {
        if (recentFiles.contains(file)) {
            // no recent file related activity
            return;
        }
        // get the last recent files
        File[] oldValue = getRecentFiles();

        // shrink to make room for the new entry
        while (recentFiles.size() >= 10) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        recentFiles.add(0, file);

        // fire the change
        support.firePropertyChange("recentFiles", oldValue, getRecentFiles());
    }

    /**
     * Load the neccessary recent files list.
     */
    private void loadRecentFiles() {
        // get old value
        File[] oldValue = getRecentFiles();

        recentFiles.clear();
        File f = new File(getWorkingFolder().getAbsolutePath(), RECENT_FILE);
        if (f.exists()) {
            try {
                BufferedReader bf = new BufferedReader(new FileReader(f));
                while (bf.ready()) {
                    recentFiles.add(new File(bf.readLine()));
                }
                bf.close();
                engine.setMessage("Recent files list loaded.");
                // fire the change
                support.firePropertyChange("recentFiles", oldValue, getRecentFiles());
            } catch (IOException e) {
                engine.setMessage("Error loading recent files list.");
                engine.reportException(e);
            }
        }
    }

    /**
     * Store the actual recent files list.
     */
    public void storeRecentFiles() {
        // get the last recent files
        File[] allFiles = getRecentFiles();
        // recent files list
        File file = new File(getWorkingFolder().getAbsolutePath(), RECENT_FILE);
        // write it to file
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(file));
            for (File f : allFiles) {
                pw.println(f.getAbsolutePath());
            }
            pw.close();
            engine.setMessage("Recent files list stored.");
        } catch (IOException e) {
            engine.setMessage("Error storing recent files list.");
            engine.reportException(e);
        }
    }

    /**
     * Loads and exposes the configuration file.
     * 
     * @return the application configuration properties
     */
    public Properties getConfiguration() {
        if (configuration == null) {
            configuration = ConfigurationLoader.loadConfigurationFile(
                    getClass(), PROPERTIES_FILE);
        }
        return configuration;
    }

    /**
     * Add listener for property changes.
     * 
     * @param property
     *            the property name to be listenet
     * @param listener
     *            the listener to be added
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    /**
     * Remove listener for property changes.
     * 
     * @param property
     *            the property name to be listenet
     * @param listener
     *            the listener to be removed
     */
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }
}
