/*
 * Loads a watchdog configuration into a SettingsContainer, and stores one, using either a local
 * file or a remote watchdog server reached through TLink calls. loadConfiguration chooses the
 * source from the user's Selection. For a server it downloads the config into a temp file, trying
 * two file locations and enlarging the buffer until the reply fits; it then parses the file.
 * saveConfiguration either uploads through uploadFile, which leaves its outcome in the uploaded
 * field, or writes a file; only after success does it record the new source in the container and
 * mark it saved. Dialogs are shown through invokeAndWait, so load and save must run off the event
 * thread.
 */
package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@AutoScalable
public class SourceHandler {
    /**
     * The two config file names tried on a server, in this order.
     */
    private static final String DEFAULT_CONFIG_FILE    = "watchdog.cfg";
    private static final String DEFAULT_CONFIG_FILE2   = "config/watchdog.cfg";

    /**
     * Property names given to TLink: SRVLOGFILE reads or writes one file, SRVLOGFILES lists the
     * files, and Reload asks the server to reload.
     */
    private static final String LOG_FILE  = "SRVLOGFILE";
    private static final String LOG_FILES = "SRVLOGFILES";
    private static final String RELOAD = "Reload";

    private final WizardMasterPanel masterPanel;

    /**
     * Filled lazily by getContexts and passed to the server selector in both load and save.
     */
    private String[] contexts;

    private JFileChooser chooser;

    /**
     * Result of the latest uploadFile call, read by saveConfiguration right after it to decide
     * whether to mark the settings saved.
     */
    private boolean uploaded;

    /**
     * Creates simple modal/blocking dialog during save/load operation.
     */
    private static class WaitDialog  extends JDialog {
        private static final long serialVersionUID = -4721002108633546107L;

        WaitDialog(String server, JComponent parent ) {
            super(SwingUtilities.getWindowAncestor(parent));
            setModal(true);
            setResizable(false);
            // The user cannot close it; it goes away only when the code that opened it disposes it
            // once the transfer ends.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setSize(300,90);
            JPanel p = new JPanel(new GridBagLayout());
            p.add(new JLabel("Loading data from " + server + ". Please wait..."), de.pellerio.tine.apps.common.util.Utilities.gbc(0,0,1,1,0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,5));
            setContentPane(p);
            setLocationRelativeTo(parent);
        }
    }

    /**
     * Constructor.
     *
     * @param masterPanel reference to owner.
     */
     SourceHandler(WizardMasterPanel masterPanel) {
         this.masterPanel = masterPanel;
         // configures file chooser
         chooser = new JFileChooser();
         chooser.setDialogTitle("Select a Watchdog Configuration File");
         chooser.addChoosableFileFilter(new SimpleFileFilter("Watchdog Config file (*.cfg)", f ->f.isDirectory() || f.getName().toLowerCase().endsWith(".cfg")));
         chooser.addChoosableFileFilter(new SimpleFileFilter("Any file (*.*)", f -> true));
    }

    /**
     * Get cached names of the contexts.
     * @return array of context names.
     */
    String[] getContexts() {
        // Queried once and cached. A null result becomes an empty array, so callers need no null
        // check, and the array is sorted in place for display.
        if(contexts == null) {
            contexts = TQuery.getContexts();
            if(contexts == null) {
                contexts = new String[0];
            }
            Arrays.sort(contexts);//make sure it is sorted
        }
        return contexts;
    }

    /**
     * Loads configuration from the given source.
     *
     * @param sel user selection in a panel.
     *
     * @return Optional<SettingsContainer>.
     */
    Optional<SettingsContainer> loadConfiguration(StartingConfigPanel.Selection sel) {
        try {
            File configFile = null;
            // Fills the cache before the selector dialog below reads the contexts field directly.
            getContexts();//initializes context array
            String watchdog = null;
            // Preselected context. watchdog stays null unless a server is picked, and that null
            // later tells a file source from a server source.
            String context = "SERVICE";
            switch (sel) {
                case SERVER: {
                    Optional<String[]> cs = WatchdogServerSelector.showDialog(SwingUtilities.getWindowAncestor(masterPanel),
                            contexts, context, watchdog, masterPanel.getExecutor());
                    if (cs.isPresent()) {
                        context = cs.get()[0];//context
                        watchdog = cs.get()[1];//watchdog
                        //here we need to download configuration from the remote watchdog
                        configFile = downloadFile(context, watchdog);
                        if (configFile == null) {
                            return Optional.empty();
                        }
                    } else {
                        return Optional.empty();
                    }
                    break;
                }
                case FILE: {
                    // array holder so the lambda can hand back the chosen file
                    File file[] = new File[1];
                    // invokeAndWait runs the chooser on the event thread and blocks until it
                    // closes; it throws if called on the event thread itself.
                    SwingUtilities.invokeAndWait(() -> {
                        int ans = chooser.showOpenDialog(masterPanel);
                        if (ans == JFileChooser.APPROVE_OPTION) {
                            file[0] = chooser.getSelectedFile();
                        }
                    });
                    if(file[0] == null )     return Optional.empty();
                    configFile = file[0];//file
                    break;
                }
            }

            // convert loaded file into SettingsContainer
            SettingsContainer sc;

            // configFile is null only for the EMPTY selection, which no switch case handles.
            if (configFile != null) {
                sc = Utilities.readFromFile(configFile);
                if (watchdog != null) {
                    if (watchdog.startsWith("WD_")) {
                        // For example, watchdog "WD_PC01" gives host name "PC01".
                        sc.setHostName(watchdog.substring(3));
                    }

                    sc.setSourceServer(watchdog);
                    sc.setSourceContext(context);
                }
                else {
                    sc.setSourceFile(configFile);
                }

                if(sel == StartingConfigPanel.Selection.SERVER) {
                    // we need to remove the temporary file
                    configFile.delete();
                }
            }
            else {
                // create basic default SettingsContainer
                sc = new SettingsContainer();
                // Defaults come from the local machine: host pc01 gives server WD_PC01, a FEC name
                // of PC01 followed by a dot and the port offset, and the current OS user as
                // responsible.
                String name = InetAddress.getLocalHost().getHostName().toUpperCase();
                sc.getServer().setServer("WD_" + name);
                sc.getServer().setFec(name + "." + sc.getServer().getPortOffset());
                sc.getServer().setDescription("Watchdog for host " + name);
                sc.getServer().setResponsible(System.getProperty("user.name"));
            }

            return Optional.of(sc);

        } catch (Exception e) {
            // Any failure, whether in the dialogs, the download, parsing or the host-name lookup,
            // is reported and ends in an empty result.
            masterPanel.reportException(e);
        }

        return Optional.empty();
    }

    /**
     * Downloads file from the given server.
     *
     * @param watchdogServer watchdog name.
     * @return File configFile.
     */
    private File downloadFile(String context, String watchdogServer) {

        WaitDialog dialog[] = new WaitDialog[1];
        // The dialog is created on the event thread, and dispose is queued on the same thread
        // later, so dialog[0] is already set when dispose runs.
        SwingUtilities.invokeLater(() -> {
            dialog[0] = new WaitDialog(watchdogServer, masterPanel);
            dialog[0].setVisible(true);
        });

        // The receive buffer starts at 100,000 and grows by that amount each round.
        final int INITIAL_SIZE = 100*1000;//100Kb;
        int cc = 0;
        int size = INITIAL_SIZE;
        boolean tryFirstFile = true;
        while (true) {
            TDataType dout = new TDataType(size, (short) 4);
            // Once the first location has returned code 42, later rounds skip it and go straight
            // to the second location.
            if(tryFirstFile) {
                // obtain file from the server
                TLink tLink = new TLink("/" + context + "/" + watchdogServer + "/*", LOG_FILE, dout, new TDataType(DEFAULT_CONFIG_FILE), (short) 1);
                cc = tLink.executeAndClose(5*1000);
            }
            else {
                cc = 42;
            }

            if(cc == 42) {// try the alternative file location
                tryFirstFile = false;
                TLink tLink = new TLink("/" + context + "/" + watchdogServer + "/*", LOG_FILE, dout, new TDataType(DEFAULT_CONFIG_FILE2), (short) 1);
                cc = tLink.executeAndClose(5*1000);
            }

            // check the results; a nearly full buffer means the file may be truncated
            if (dout.getCompletionLength() < size * 0.8) {
                SwingUtilities.invokeLater(() -> dialog[0].dispose());
                // The error code is checked only after the length test, and the wait dialog is
                // closed in either case.
                if (cc != 0) {
                    masterPanel.showErrorMessage("Error fetching the config file from server '" + watchdogServer + ". " + TErrorList.toString(cc), "Communication Error");
                    return null;
                }
                dout.setArrayDelimiter("\n");
                // Named after the server in the system temp directory, so repeated downloads from
                // one server overwrite the same file; loadConfiguration deletes it after parsing.
                File configFile = new File(System.getProperty("java.io.tmpdir"), watchdogServer + ".cfg");//target file
                // save in temporary location
                try (PrintWriter pw = new PrintWriter(new FileWriter(configFile))) {
                    pw.print(dout.toString().trim());
                } catch (IOException e) {
                    masterPanel.showErrorMessage("Error saving downloaded file: " + e.getMessage(),"Save Error");
                    return null;
                }
                return configFile;
            }

            size += INITIAL_SIZE;
        }
    }

    /**
     * Uploads configuration file to the specific server and context.
     *
     * @param context context label.
     * @param watchdogServer server name.
     * @param sc settings container.
     */
    private void uploadFile(String context, String watchdogServer, SettingsContainer sc) {
        // show wait dialog
        WaitDialog dialog[] = new WaitDialog[1];
        SwingUtilities.invokeLater(() -> {
            dialog[0] = new WaitDialog(watchdogServer, masterPanel);
            dialog[0].setVisible(true);
        });

        // ask the server which config file location it uses and upload to that one
        String file = DEFAULT_CONFIG_FILE;
        {
            // Up to 100 names are received; unused slots stay null and are skipped below.
            NAME64[] logFiles = new NAME64[100];
            TDataType dout = new TDataType((TCompoundDataObject[]) (Object) logFiles);
            TLink tLink = new TLink("/" + context + "/" + watchdogServer + "/" + watchdogServer, LOG_FILES, dout, null, (short) 1);
            int cc = tLink.executeAndClose();
            // After showing the error, the upload still goes ahead with watchdog.cfg as the
            // target.
            if (cc != 0) {
                masterPanel.showErrorMessage("Error fetching the list of config files from server '" + watchdogServer + ". " + TErrorList.toString(cc), "Communication Error");
                //TODO decide to continue or quit
            }
            // The first listed name that matches either default, ignoring case, wins; with no
            // match the target stays watchdog.cfg.
            for (NAME64 n : logFiles) {
                if (n == null) continue;
                if (DEFAULT_CONFIG_FILE.equalsIgnoreCase(n.getName())) {
                    file = DEFAULT_CONFIG_FILE;
                    break;
                }
                if (DEFAULT_CONFIG_FILE2.equalsIgnoreCase(n.getName())) {
                    file = DEFAULT_CONFIG_FILE2;
                    break;
                }
            }
        }

        // compare config file for equality of server items and supply user with a choice to reload the content in case of difference
        // download if previous uploaded file already exist
        File oldFile = downloadFile(context, watchdogServer);
        SettingsContainer oldSettings = null;
        if(oldFile != null) {
            try {
                oldSettings = Utilities.readFromFile(oldFile);
            }
            catch(Exception e){
                masterPanel.reportException(e);//allow proceeding upload
            }
        }

        // save in the server
        TDataType din = new TDataType(Utilities.convertToString(sc));
        // The full configuration text from Utilities.convertToString is written under the chosen
        // file name on the server's device path.
        TLink tLink = new TLink("/" + context + "/" + watchdogServer + "/" + file, LOG_FILE, null, din , (short) 2);
        int cc = tLink.executeAndClose(5*1000);
        uploaded = cc == 0;
        SwingUtilities.invokeLater(() -> dialog[0].dispose());
        if (cc == 0) {
            String f = file;//effectively final copy for lambda
            if(oldSettings == null) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(masterPanel, "Config file '" + f + "' successfully uploaded to '" + watchdogServer+"'.\nManual restart of the server is required.", "Upload Successful",JOptionPane.INFORMATION_MESSAGE));
            }
            else {
                // compare server settings to detect the need of restart.
                ServerSettings settings = oldSettings.getServer();
                // Equal server parts lead to an offer to reload in place; differing ones, or no
                // previous config, end in a message asking for a manual restart.
                if(settings.equals(sc.getServer())) {
                    //here we ask for server reload
                    int ans[] = {JOptionPane.NO_OPTION};
                    try {
                        SwingUtilities.invokeAndWait(() -> {
                            ans[0] = JOptionPane.showConfirmDialog(masterPanel, "Config file '" + f + "' successfully uploaded to '" + watchdogServer + "'.\nServer needs to reload the configuration. Would you like to do that now?", "Upload Successful", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        });
                    }
                    catch (Exception e) {
                        masterPanel.reportException(e);
                    }
                    if (ans[0] == JOptionPane.YES_OPTION) {
                        String deviceName = new StringBuilder(100).append('/').append(context).append('/').append(watchdogServer).append('/').append(watchdogServer).toString();
                        TLink link = new TLink(deviceName, RELOAD, null, null, (short) 2);
                        // The reload call waits at most 1 second, against 5 seconds for the file
                        // transfers.
                        cc = link.executeAndClose(1000);
                        if (cc != 0) {
                            masterPanel.showErrorMessage("Error reloading the config file on the server '" + watchdogServer + ". " + TErrorList.toString(cc), "Communication Error");
                        }
                    }
                }
                else {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(masterPanel, "Config file '" + f + "' successfully uploaded to '" + watchdogServer+"'.\nManual restart of the server is required for the changes to take effect.", "Upload Successful",JOptionPane.INFORMATION_MESSAGE));
                }
            }
        } else {
            masterPanel.showErrorMessage("Error fetching the config file from server '" + watchdogServer + ". " + TErrorList.toString(cc), "Communication Error");
        }
    }

    /**
     * Saves current settings into storage.
     *
     * @param settings current settings as per choice of user.
     * @param selection nature of storage entity provided by user.
     */
    void saveConfiguration(SettingsContainer settings, StartingConfigPanel.Selection selection) {
        try {
            switch (selection) {
                case SERVER: {
                    // Preselects the context and server the settings came from, falling back to
                    // SERVICE and no server.
                    String context = settings.getSourceContext().orElse("SERVICE");
                    String server = settings.getSourceServer().orElse(null);
                    // Passes the contexts cache as it stands; getContexts, which loadConfiguration
                    // calls, fills it.
                    Optional<String[]> cs = WatchdogServerSelector.showDialog(SwingUtilities.getWindowAncestor(masterPanel),
                            contexts, context, server, masterPanel.getExecutor());
                    if (cs.isPresent()) {
                        //here we need to upload configuration to the remote watchdog
                        uploadFile(cs.get()[0], cs.get()[1], settings);
                        // After a failed upload the source and saved state stay unchanged, so
                        // isSaved still reports unsaved changes.
                        if (!uploaded) break;
                        // The source now points only at the server, so a later save preselects it.
                        settings.setSourceFile(null);
                        settings.setSourceServer(cs.get()[1]);
                        settings.setSourceContext(cs.get()[0]);
                        settings.setSaved();
                    }
                    break;
                }
                case FILE: {
                    // array holder so the lambda can hand back the chosen file
                    File file[] = new File[1];

                    SwingUtilities.invokeAndWait(() -> {
                        // creates separate chooser for saving
                        JFileChooser chooser = new JFileChooser();
                        chooser.setDialogTitle("Select a Watchdog Configuration File");
                        chooser.addChoosableFileFilter(new SimpleFileFilter("Watchdog Config file (*.cfg)", f -> f.isDirectory() || f.getName().toLowerCase().endsWith(".cfg")));
                        chooser.addChoosableFileFilter(new SimpleFileFilter("Any file (*.*)", f -> true));
                        // Proposes the file last loaded or saved, otherwise watchdog.cfg in the
                        // chooser's current directory.
                        chooser.setSelectedFile(settings.getSourceFile().orElse(new File(DEFAULT_CONFIG_FILE)));
                        int ans = chooser.showSaveDialog(masterPanel);
                        if (ans == JFileChooser.APPROVE_OPTION) {
                            file[0] = chooser.getSelectedFile();
                        }
                    });
                    if (file[0] != null) {
                        // The source fields and saved state change only after writeToFile returns;
                        // if it throws, the exception is reported below and the settings stay
                        // unsaved.
                        Utilities.writeToFile(file[0], settings);
                        settings.setSourceFile(file[0]);
                        settings.setSourceServer(null);
                        settings.setSourceContext(null);
                        settings.setSaved();
                    }
                    break;
                }
            }
        }
        catch(Exception e) {
            masterPanel.reportException(e);
        }
    }
}
