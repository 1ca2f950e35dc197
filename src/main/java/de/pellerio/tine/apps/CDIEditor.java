/*
 * Runs a Swing editor for CDI address tables that are loaded from and saved to local CSV files or
 * a remote address, and deployed through Deployer. Actions and Components build the menus, seven
 * CDITable tabs and the status panes lazily, and share the frame's fields: the current
 * CDIDataModel, the open file or address, the modified flag and the recent-locations list. File
 * reads, writes and remote loads run in order on one worker thread, and their UI updates are
 * posted back to the Swing thread. Preferences and recent locations are read at startup through
 * ConfigurationHelper and written on exit.
 */
package de.pellerio.tine.apps;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.ReportTextArea;

import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.cdi.utils.CdiDbEntry;
import de.pellerio.cdi.utils.CdiDbManager;
import de.pellerio.cdi.utils.CdiMfEntry;
import de.pellerio.cdi.utils.CdiSchEntry;
import de.pellerio.cdi.utils.CdiSrvEntry;
import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIVerify;
import de.pellerio.tine.apps.cdi.ConfigurationHelper;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.apps.cdi.VerifyObserver;
import de.pellerio.tine.apps.cdi.gui.CDITable;
import de.pellerio.tine.apps.cdi.gui.CDITable.TableType;
import de.pellerio.tine.apps.cdi.gui.CDITableListener;
import de.pellerio.tine.apps.cdi.gui.Deployer;
import de.pellerio.tine.apps.cdi.gui.RemoteSelector;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The CDI Editor to maintain and deploy the CDI files.
 * 
 */
@AutoScalable
public class CDIEditor extends JFrame {

  private static final long        serialVersionUID      = 1L;

  /**
   * Required name suffix of a CDI file; Save As appends it when the chosen name lacks it.
   */
  private static final String      CDI_FILE_EXTENSION    = ".csv";
  /**
   * Required name prefix of a CDI file; Save As prepends it, and the chooser filter matches it.
   */
  private static final String      CDI_FILE_PRETENSION   = "cdiaddr";
  /**
   * Property keys read by loadSavedDefaults and written by saveDefaults; NUM_LAST_FILES caps the
   * recent-locations list kept by addToLastFiles.
   */
  private static final String      LAST_FILES            = "LAST_FILES";
  private static final int         NUM_LAST_FILES        = 10;
  private static final String      LAST_FOLDER           = "LAST_FOLDER";
  private static final String      HIDE_NUMBER_COLUMN    = "HIDE_NUMBER_COLUMN";
  private static final String      KEEP_LEGACY_COLUMNS   = "KEEP_LEGACY_COLUMNS";
  private static final String      MOVE_TO_NEXT_ROW      = "MOVE_TO_NEXT_ROW";

  private static final String      APPLICATION_NAME      = "CDI Editor";
  /**
   * The CdiDbManager message that openAddress treats as success; any other message after a read is
   * reported in the error dialog.
   */
  private static final String      OK_RESPONSE           = "last operation completed successfully";

  private Components               components;
  private Actions                  actions;
  /**
   * Recent locations, most recent first, with at most NUM_LAST_FILES entries; null until one is
   * loaded or opened.
   */
  private LastLocation[]           lastFiles;
  private File                     defaultFolder;
  private Logger                   logger;
  private CDIDataModel             dataModel;
  /**
   * openFile and openAddress are never both set: each method that sets one of them clears the
   * other. fileModified uses whichever is set to build the title.
   */
  private File                     openFile;
  private String                   openAddress;
  /**
   * True after a table reports an edit; every action that would drop the current model checks it
   * and asks through alertModifiedFile first.
   */
  private boolean                  modifiedFlag;
  private VerifyObserver           observer;

  /**
   * Creates each menu Action lazily on first request and then reuses it, so the menu bar and
   * updateFileMenu share one instance per command. Each rebuild of the File menu therefore shows
   * the same enabled state.
   */
  private class Actions {
    private Action newFileAction;
    private Action openFileAction;
    private Action saveFileAction;
    private Action saveAsFileAction;
    private Action saveRemoteAction;
    private Action hideNumberColumnAction;
    private Action openRemoteAction;
    private Action exitAction;
    private Action restartServerAction;
    private Action keepLegayColumnsAction;
    private Action moveToNextRowOnEnterAction;
    private Action deployLocallyAction;
    private Action deployRemotelyAction;

    private Action getNewFileAction() {
      if (newFileAction == null) {
        newFileAction = new SimpleAction("New", e -> {
          // Only a No answer in alertModifiedFile returns true, so Yes or Cancel leaves the
          // current model in place.
          if (modifiedFlag) {
            if (!alertModifiedFile())
              return;
          }
          reinitialize();
        });
        newFileAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
      }
      return newFileAction;
    }

    private Action getSaveFileAction() {
      if (saveFileAction == null) {
        saveFileAction = new SimpleAction("Save", e -> {
          // With no local file open, Save falls through to Save As, so a new or remotely loaded
          // model is saved under a chosen name.
          if (openFile == null) {
            getSaveAsFileAction().actionPerformed(e);
          } else {
            saveFile(openFile);
          }
        });
        saveFileAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        // Disabled until fileModified marks the model as changed.
        saveFileAction.setEnabled(false);
      }
      return saveFileAction;
    }

    private Action getRestartServerAction() {
      if (restartServerAction == null) {
        // The address dialog starts from the currently open address, if any, and returns null when
        // cancelled.
        restartServerAction = new SimpleAction("Stop Server...", e -> {
          String address = RemoteSelector.showDialog(CDIEditor.this, openAddress);
          if (address == null)
            return;
          new Deployer(dataModel, executor, getLogger(), CDIEditor.this).stopServer(address);
        });
      }
      return restartServerAction;
    }

    private Action getSaveRemoteAction() {
      if (saveRemoteAction == null) {
        saveRemoteAction = new SimpleAction("Push to Server...", e -> {
          String address = RemoteSelector.showDialog(CDIEditor.this, openAddress);
          if (address == null)
            return;
          saveAddress(address);
        });
        saveRemoteAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
      }
      return saveRemoteAction;
    }

    private Action getSaveAsFileAction() {
      if (saveAsFileAction == null) {
        saveAsFileAction = new SimpleAction("Save As...", e -> {
          JFileChooser fc = components.getFileChooser();
          fc.setCurrentDirectory(getDefaultFolder());
          int returnFlag = fc.showSaveDialog(CDIEditor.this);
          // The folder is stored even when the dialog is cancelled, so the next Open or Save
          // starts where the user last browsed.
          setDefaultFolder(fc.getCurrentDirectory());
          if (returnFlag == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            // Both name checks ignore case. For example, "foo" becomes "cdiaddrfoo" and then
            // "cdiaddrfoo.csv", while "CDIADDR_X.CSV" is kept unchanged.
            if (!f.getName().toLowerCase().startsWith(CDI_FILE_PRETENSION))
              f = new File(f.getParent(), CDI_FILE_PRETENSION + f.getName());
            if (!f.getName().toLowerCase().endsWith(CDI_FILE_EXTENSION))
              f = new File(f.getParent(), f.getName() + CDI_FILE_EXTENSION);
            saveFile(f);
          }
        });
        saveAsFileAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        saveAsFileAction.setEnabled(false);
      }
      return saveAsFileAction;
    }

    private Action newLastFilesAction(int i, LastLocation file) {
      // The label is the 1-based position followed by the path or address, e.g. "1
      // /data/cdiaddr.csv".
      AbstractAction lastFileAction = new SimpleAction(String.valueOf(i) + ' ' + file.getName(), e -> {
        if (modifiedFlag) {
          if (!alertModifiedFile())
            return;
        }
        // A LastLocation holds either a file or an address, so a null file means the entry came
        // from a remote address.
        if (file.file != null) {
          openFile(file.file);
        } else {
          openAddress(file.location);
        }
      });
      return lastFileAction;
    }

    private Action getExitAction() {
      if (exitAction == null) {
        exitAction = new SimpleAction("Exit", e -> shutdown());
        exitAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
      }
      return exitAction;
    }

    private Action getOpenFileAction() {
      if (openFileAction == null) {
        openFileAction = new SimpleAction("Open...", e -> {
          if (modifiedFlag) {
            if (!alertModifiedFile())
              return;
          }
          JFileChooser fc = components.getFileChooser();
          fc.setCurrentDirectory(getDefaultFolder());
          int returnFlag = fc.showOpenDialog(CDIEditor.this);
          setDefaultFolder(fc.getCurrentDirectory());
          if (returnFlag == JFileChooser.APPROVE_OPTION) {
            openFile(fc.getSelectedFile());
          }
        });
        openFileAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
      }
      return openFileAction;
    }

    private Action getOpenRemoteAction() {
      if (openRemoteAction == null) {
        openRemoteAction = new SimpleAction("Open Remote...", e -> {
          if (modifiedFlag) {
            if (!alertModifiedFile())
              return;
          }
          String address = RemoteSelector.showDialog(CDIEditor.this, openAddress);
          if (address == null)
            return;
          openAddress(address);
        });
      }
      return openRemoteAction;
    }

    private Action getDeployLocallyAction() {
      if (deployLocallyAction == null) {
        deployLocallyAction = new SimpleAction("Deploy to Local File System", e -> {
          if (modifiedFlag) {
            if (!alertModifiedFile())
              return;
          }
          // A model whose header is null is treated as holding no data, and local deployment is
          // refused.
          if (dataModel == null || dataModel.getHeader() == null) {
            JOptionPane.showMessageDialog(CDIEditor.this, "Cannot deploy. Current model does not contain any data.",
                "No Data to Deploy", JOptionPane.ERROR_MESSAGE);
            return;
          }
          // When a local file is open, the file itself is passed to the Deployer. Otherwise the
          // user picks a destination folder, and cancelling stops the deployment.
          File file = openFile;
          if (file == null) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Choose destination folder");
            int returnFlag = chooser.showOpenDialog(CDIEditor.this);
            if (returnFlag == JFileChooser.APPROVE_OPTION) {
              file = chooser.getSelectedFile();
            } else {
              return;
            }
          }
          new Deployer(dataModel, executor, getLogger(), CDIEditor.this).deployLocally(file);
        });
      }
      return deployLocallyAction;
    }

    private Action getDeployRemotelyAction() {
      if (deployRemotelyAction == null) {
        deployRemotelyAction = new SimpleAction("Deploy to Target Server", e -> {
          if (modifiedFlag) {
            if (!alertModifiedFile())
              return;
          }
          // No empty-model check is made here; the Deployer is handed the current model as is.
          new Deployer(dataModel, executor, getLogger(), CDIEditor.this).deployRemotely();
        });
      }
      return deployRemotelyAction;
    }

    private Action getHideNumberColumnAction() {
      if (hideNumberColumnAction == null) {
        hideNumberColumnAction = new SimpleAction("Hide Not Needed Columns", e -> {
          // The action's SELECTED_KEY holds the toggle state, which the bound check-box menu item
          // keeps in sync, and the state is read from there on each run.
          hideNotNeededColumns((Boolean) hideNumberColumnAction.getValue(Action.SELECTED_KEY));
        });
        hideNumberColumnAction.putValue(Action.SELECTED_KEY, true);
        // Fires once at creation so the tables start with the default "hide" state. This reaches
        // into components, so components must already be assigned when this getter is first
        // called.
        hideNumberColumnAction.actionPerformed(null);
      }
      return hideNumberColumnAction;
    }

    private Action getKeepLegacyColumnAction() {
      if (keepLegayColumnsAction == null) {
        keepLegayColumnsAction = new SimpleAction("Keep Legacy Columns", e -> {
          setKeepLegacyColumns((Boolean) keepLegayColumnsAction.getValue(Action.SELECTED_KEY));
        });
        // Not fired at creation; loadSavedDefaults fires it later, once the saved or default value
        // is known.
        keepLegayColumnsAction.putValue(Action.SELECTED_KEY, false);
      }
      return keepLegayColumnsAction;
    }

    private Action getMoveToNextRowAction() {
      if (moveToNextRowOnEnterAction == null) {
        moveToNextRowOnEnterAction = new SimpleAction("On Apply Select the Next Row", e -> {
          setMoveToNextRowOnEnter((Boolean) moveToNextRowOnEnterAction.getValue(Action.SELECTED_KEY));
        });
        moveToNextRowOnEnterAction.putValue(Action.SELECTED_KEY, true);
      }
      return moveToNextRowOnEnterAction;
    }
  }

  /**
   * Builds the menu bar, the tab pane of seven CDITables and the two status views lazily. All
   * tables share one logger, observer and CDITableListener, so verification messages and edits
   * from any tab reach the same status label and modified flag.
   */
  private class Components {

    private JMenuBar          bar;
    private JMenu             fileMenu;
    private JMenu             editMenu;
    private JMenu             helpMenu;
    private JCheckBoxMenuItem moveToNextOnEnterMI;
    private JCheckBoxMenuItem hideDeprecatedMI;
    private JCheckBoxMenuItem keepLegacyMI;
    private JFileChooser      fileChooser;
    private ReportTextArea    statuArea;
    private JTextArea         statusLabel;
    private AcopSpider        acopSpider;
    private JTabbedPane       mainTabPanel;
    private JPanel            contentPanel;
    private CDITable          entriesTable;
    private CDITable          bitfieldsTable;
    private CDITable          fieldbusTable;
    private CDITable          templatesTable;
    private CDITable          manifestTable;
    private CDITable          scheduleTable;
    private CDITable          serverTable;
    private JPanel            statusPane;
    private CDITableListener  tableListener;

    private JMenuBar getMenuBar() {
      if (bar == null) {
        // The help menu is added as an ordinary menu; this override only makes getHelpMenu return
        // it.
        bar = new JMenuBar() {
          private static final long serialVersionUID = -2966798594663114326L;

          @Override
          public JMenu getHelpMenu() {
            return helpMenu;
          }
        };
        bar.add(getFileMenu());
        editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);

        hideDeprecatedMI = new JCheckBoxMenuItem(actions.getHideNumberColumnAction());
        editMenu.add(hideDeprecatedMI);
        keepLegacyMI = new JCheckBoxMenuItem(actions.getKeepLegacyColumnAction());
        keepLegacyMI.setSelected(false);
        editMenu.add(keepLegacyMI);
        editMenu.addSeparator();
        moveToNextOnEnterMI = new JCheckBoxMenuItem(actions.getMoveToNextRowAction());
        editMenu.add(moveToNextOnEnterMI);
        bar.add(editMenu);
        helpMenu = new JMenu("Help");
        JMenuItem helpMI = new JMenuItem("Help");
        // Opens two documentation pages in the desktop browser; any failure is only printed to
        // standard error.
        helpMI.addActionListener(e -> {
          URL url;
          try {
            url = new URL("http://docs.example/tine/cditutorial.html");
            Desktop.getDesktop().browse(url.toURI());
            url = new URL("http://docs.example/tine/cdiDocument.html");
            Desktop.getDesktop().browse(url.toURI());
          } catch (Exception ex) {
            ex.printStackTrace();
          }

        });
        helpMenu.add(helpMI);
        bar.add(helpMenu);
      }
      return bar;
    }

    private JMenu getFileMenu() {
      if (fileMenu == null) {
        fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        // Builds the menu once without recent entries; loadSavedDefaults and addToLastFiles
        // rebuild it with the list later.
        updateFileMenu(null);
      }
      return fileMenu;
    }

    private JFileChooser getFileChooser() {
      if (fileChooser == null) {
        fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileHidingEnabled(true);
        fileChooser.setApproveButtonText("Open");
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_O);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileFilter(
            new SimpleFileFilter("CDI files (cdiaddr*.csv)", f -> f.exists() && (f.isDirectory() || (f.getName().endsWith(CDI_FILE_EXTENSION) && f.getName().startsWith(CDI_FILE_PRETENSION)))));
      }
      return fileChooser;
    }

    private CDITableListener getCDITableListener() {
      if (tableListener == null) {
        tableListener = new CDITableListener() {

          @Override
          public void clearStatus() {
            // Clears the short status label above the tabs. The separate log area is only cleared
            // when a file or address is opened.
            getStatusLabel().setText("");
          }

          @Override
          public void fileModified() {
            // Any table edit marks the model as modified, which enables Save and adds a star to
            // the title.
            CDIEditor.this.fileModified(true);

          }
        };
      }
      return tableListener;
    }

    private CDITable getEntriesTable() {
      if (entriesTable == null) {
        entriesTable = new CDITable(TableType.ENTRY, getLogger());
        // Verification warnings and errors from this table are routed to the shared observer,
        // which writes them to the status label and the log.
        entriesTable.setObserver(getObserver());
        entriesTable.addCDITableListener(getCDITableListener());
      }
      return entriesTable;
    }

    private CDITable getTemplatesTable() {
      if (templatesTable == null) {
        templatesTable = new CDITable(TableType.TEMPLATE, getLogger());
        templatesTable.setObserver(getObserver());
        templatesTable.addCDITableListener(getCDITableListener());
      }
      return templatesTable;
    }

    private CDITable getBitFieldsTable() {
      if (bitfieldsTable == null) {
        bitfieldsTable = new CDITable(TableType.BITFIELD, getLogger());
        bitfieldsTable.setObserver(getObserver());
        bitfieldsTable.addCDITableListener(getCDITableListener());
      }
      return bitfieldsTable;
    }

    private CDITable getFieldBusTable() {
      if (fieldbusTable == null) {
        fieldbusTable = new CDITable(TableType.FIELDBUS, getLogger());
        fieldbusTable.setObserver(getObserver());
        fieldbusTable.addCDITableListener(getCDITableListener());
      }
      return fieldbusTable;
    }

    private CDITable getManifestTable() {
      if (manifestTable == null) {
        manifestTable = new CDITable(TableType.MANIFEST, getLogger());
        manifestTable.setObserver(getObserver());
        manifestTable.addCDITableListener(getCDITableListener());
      }
      return manifestTable;
    }

    private CDITable getScheduleTable() {
      if (scheduleTable == null) {
        scheduleTable = new CDITable(TableType.SCHEDULE, getLogger());
        scheduleTable.setObserver(getObserver());
        scheduleTable.addCDITableListener(getCDITableListener());
      }
      return scheduleTable;
    }

    private CDITable getServerTable() {
      if (serverTable == null) {
        serverTable = new CDITable(TableType.SERVER, getLogger());
        serverTable.setObserver(getObserver());
        serverTable.addCDITableListener(getCDITableListener());
      }
      return serverTable;
    }

    private JPanel getStatusPane() {
      if (statusPane == null) {
        statusPane = new JPanel(new BorderLayout());
        JScrollPane statusPanel = new JScrollPane(getStatusArea());
        statusPane.add(statusPanel, BorderLayout.CENTER);
      }
      return statusPane;
    }

    private JPanel getContentPanel() {
      if (contentPanel == null) {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getMainTabPane(), BorderLayout.CENTER);
        JScrollPane scrollpane = new JScrollPane(getStatusLabel());
        scrollpane.setBorder(BorderFactory.createTitledBorder("Status:"));
        scrollpane.setMinimumSize(new Dimension(100, 70));
        scrollpane.setPreferredSize(new Dimension(100, 70));

        JPanel southPanel = new JPanel(new GridBagLayout());
        // The status label fills the left cell of the south row. The 66-pixel spider sits in the
        // right cell with no horizontal weight, so it keeps its size when the window grows.
        southPanel.add(scrollpane, Utilities.gbc(0, 0, //
            1, 1, //
            1, 1, //
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, //
            0, 0, 0, 3));
        southPanel.add(getAcopSpider(), Utilities.gbc(1, 0, //
            1, 1, //
            0, 1, //
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, //
            6, 0, 2, 3));
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        // The upper half holds the tabs and status label, and the lower half holds the log area
        // that the logger handler fills.
        JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainPanel, getStatusPane());
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(mainSplitPane, BorderLayout.CENTER);
        // The divider is placed at a fixed 652 pixels, which suits the 1024 by 768 frame set in
        // initialize.
        mainSplitPane.setDividerLocation(652);
      }
      return contentPanel;
    }

    private ReportTextArea getStatusArea() {
      if (statuArea == null) {
        statuArea = new ReportTextArea();
      }
      return statuArea;
    }

    private JTabbedPane getMainTabPane() {
      if (mainTabPanel == null) {
        mainTabPanel = new JTabbedPane();
        mainTabPanel.addTab("Bitfield", getBitFieldsTable());
        mainTabPanel.addTab("Template", getTemplatesTable());
        mainTabPanel.addTab("Entry", getEntriesTable());
        mainTabPanel.addTab("Fieldbus", getFieldBusTable());
        mainTabPanel.addTab("Manifest", getManifestTable());
        mainTabPanel.addTab("Schedule", getScheduleTable());
        mainTabPanel.addTab("Server", getServerTable());
        // Index 2 is the Entry tab, by the order of the addTab calls above.
        mainTabPanel.setSelectedIndex(2);
        mainTabPanel.addChangeListener(e -> {
          // On every tab switch, stopEditing is called on all seven tables, not just the one being
          // left.
          getBitFieldsTable().stopEditing();
          getTemplatesTable().stopEditing();
          getEntriesTable().stopEditing();
          getFieldBusTable().stopEditing();
          getManifestTable().stopEditing();
          getScheduleTable().stopEditing();
          getServerTable().stopEditing();
        });
      }
      return mainTabPanel;
    }

    private JTextArea getStatusLabel() {
      if (statusLabel == null) {
        statusLabel = new JTextArea();
        statusLabel.setEditable(false);
        statusLabel.setAutoscrolls(true);
      }
      return statusLabel;
    }

    private AcopSpider getAcopSpider() {
      if (acopSpider == null) {
        acopSpider = new AcopSpider();
        Utilities.setFixedSize(acopSpider, new Dimension(66, 66));
      }
      return acopSpider;
    }

    /**
     * Rebuilds the File menu from scratch each time, so the recent list is always numbered from 1
     * in the order given. A null or empty array leaves out the recent section and its separator.
     */
    private void updateFileMenu(LastLocation[] fnames) {
      getFileMenu().removeAll();
      fileMenu.add(actions.getNewFileAction());
      fileMenu.addSeparator();
      fileMenu.add(actions.getOpenFileAction());
      fileMenu.add(actions.getOpenRemoteAction());
      fileMenu.addSeparator();
      fileMenu.add(actions.getDeployLocallyAction());
      fileMenu.add(actions.getDeployRemotelyAction());
      fileMenu.addSeparator();
      fileMenu.add(actions.getSaveFileAction());
      fileMenu.add(actions.getSaveAsFileAction());
      fileMenu.add(actions.getSaveRemoteAction());
      fileMenu.addSeparator();
      fileMenu.add(actions.getRestartServerAction());
      fileMenu.addSeparator();
      if (fnames != null && fnames.length > 0) {
        for (int i = 0; i < fnames.length; i++) {
          fileMenu.add(actions.newLastFilesAction(i + 1, fnames[i]));
        }
        fileMenu.addSeparator();
      }
      fileMenu.add(actions.getExitAction());
    }

  }

  /**
   * Holds either a local file or a remote address, never both. toString adds an "F::" or "L::"
   * prefix so that saved preferences can tell the two kinds apart when loaded.
   */
  private static class LastLocation {
    public final File   file;
    public final String location;

    public LastLocation(File file) {
      this.file = file;
      this.location = null;
    }

    public LastLocation(String location) {
      this.location = location;
      this.file = null;
    }

    public String getName() {
      // Files show their absolute path, and addresses show the address string unchanged.
      return location == null ? file.getAbsolutePath() : location;
    }

    @Override
    public String toString() {
      return (location == null ? "F::" : "L::") + getName();
    }

    @Override
    public int hashCode() {
      // Equality covers both fields, so the same path opened as a file and as an address are
      // separate recent entries. addToLastFiles relies on this when it removes duplicates.
      return Objects.hash(file, location);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      LastLocation other = (LastLocation) obj;
      return Objects.equals(file, other.file) && Objects.equals(location, other.location);
    }
  }

  /**
   * One worker thread runs file writes, file and address loads, and the tasks the Deployer gets,
   * one at a time in submission order.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Allocates an empty CDI Editor
   */
  public CDIEditor() {
    initialize();
    setIconImage(Utilities.getImage("cdieditor.png"));
  }

  /**
   * Hides or shows columns per table: NUMBER in bitfield, entry, fieldbus and template; BUS in
   * template, fieldbus and bitfield; LINE, TARGET and ADDRESS_BASE in template only. Manifest,
   * schedule and server tables are never changed here.
   */
  private void hideNotNeededColumns(boolean hide) {
    components.getBitFieldsTable().hideTableColumn(LineParameter.NUMBER, hide);
    components.getEntriesTable().hideTableColumn(LineParameter.NUMBER, hide);
    components.getFieldBusTable().hideTableColumn(LineParameter.NUMBER, hide);
    components.getTemplatesTable().hideTableColumn(LineParameter.NUMBER, hide);
    components.getTemplatesTable().hideTableColumn(LineParameter.LINE, hide);
    components.getTemplatesTable().hideTableColumn(LineParameter.TARGET, hide);
    components.getTemplatesTable().hideTableColumn(LineParameter.ADDRESS_BASE, hide);
    components.getTemplatesTable().hideTableColumn(LineParameter.BUS, hide);
    components.getFieldBusTable().hideTableColumn(LineParameter.BUS, hide);
    components.getBitFieldsTable().hideTableColumn(LineParameter.BUS, hide);
  }

  /**
   * Replaces the model with an empty one that takes the current keep-legacy setting, and clears
   * the modified flag. openFile and openAddress are left unchanged.
   */
  private void reinitialize() {
    dataModel = new CDIDataModel();
    dataModel.setKeepLegacyColumns((Boolean) actions.getKeepLegacyColumnAction().getValue(Action.SELECTED_KEY));

    setDataModel(dataModel);
    fileModified(false);
  }

  /**
   * The same model instance goes to all seven tables. The hide setting is applied again afterwards
   * so the new tables match the menu toggle.
   */
  private void setDataModel(CDIDataModel model) {
    components.getBitFieldsTable().setDataModel(model);
    components.getTemplatesTable().setDataModel(model);
    components.getEntriesTable().setDataModel(model);
    components.getFieldBusTable().setDataModel(model);
    components.getManifestTable().setDataModel(model);
    components.getScheduleTable().setDataModel(model);
    components.getServerTable().setDataModel(model);
    hideNotNeededColumns((Boolean) actions.getHideNumberColumnAction().getValue(Action.SELECTED_KEY));
  }

  /**
   * Order matters here. Actions must exist before Components, whose menus call them. Components
   * must be assigned before getMenuBar, because firing the hide action reaches into the tables.
   * Saved defaults are loaded before reinitialize, so the first empty model already uses the
   * stored keep-legacy flag.
   */
  private void initialize() {
    setTitle(APPLICATION_NAME);
    setSize(1024, 768);
    setLocationRelativeTo(null);
    actions = new Actions();
    components = new Components();
    setJMenuBar(components.getMenuBar());
    setContentPane(components.getContentPanel());
    // Closing the window does nothing by itself; the listener routes it through shutdown, which
    // asks about unsaved changes first.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(WindowCloseAdapter.closing(e -> shutdown()));
    fileModified(false);
    loadSavedDefaults();
    reinitialize();
  }

  private void saveDefaults() {
    Properties props = new Properties();
    if (lastFiles != null && lastFiles.length > 0) {
      // Arrays.toString yields a form such as "[F::/a/cdiaddr.csv, L::SRV]", and the substring
      // call strips the brackets to leave a comma-separated list.
      String names = Arrays.toString(lastFiles);
      props.put(LAST_FILES, names.substring(1, names.length() - 1));
    }
    if (defaultFolder != null) {
      props.put(LAST_FOLDER, defaultFolder.getPath());
    }
    // The three toggle states are stored as "true" or "false" text from each action's
    // SELECTED_KEY.
    props.put(HIDE_NUMBER_COLUMN, actions.getHideNumberColumnAction().getValue(Action.SELECTED_KEY).toString());
    props.put(KEEP_LEGACY_COLUMNS, actions.getKeepLegacyColumnAction().getValue(Action.SELECTED_KEY).toString());
    props.put(MOVE_TO_NEXT_ROW, actions.getMoveToNextRowAction().getValue(Action.SELECTED_KEY).toString());

    ConfigurationHelper.saveDefaults(props);
  }

  private void shutdown() {
    // A non-No answer (Yes, Cancel or closing the dialog) keeps the application running. Otherwise
    // preferences are written before the JVM exits.
    if (modifiedFlag && !alertModifiedFile()) {
      return;
    }

    saveDefaults();

    System.exit(0);
  }

  private void setDefaultFolder(File currentDirectory) {
    this.defaultFolder = currentDirectory;
  }

  private File getDefaultFolder() {
    return defaultFolder;
  }

  /**
   * Called from initialize after the menus exist, so updateFileMenu and the actions can be used
   * here.
   */
  private void loadSavedDefaults() {
    Properties props = ConfigurationHelper.loadSavedDefaults();

    String lfiles = props.getProperty(LAST_FILES);
    if (lfiles != null) {
      String[] fnames = ConfigurationHelper.splitAndTrim(lfiles);
      lastFiles = new LastLocation[fnames.length];
      for (int i = 0; i < lastFiles.length; i++)
        if (fnames[i].startsWith("F::")) {
          lastFiles[i] = new LastLocation(new File(fnames[i].substring(3)));
        } else if (fnames[i].startsWith("L::")) {
          lastFiles[i] = new LastLocation(fnames[i].substring(3));
        } else {
          lastFiles[i] = new LastLocation(new File(fnames[i]));
        }
      components.updateFileMenu(lastFiles);
    }
    String folder = props.getProperty(LAST_FOLDER);
    if (folder != null) {
      defaultFolder = new File(folder);
    }

    String valueString = props.getProperty(HIDE_NUMBER_COLUMN);
    if (valueString != null) {
      // Boolean.valueOf gives true only for "true", ignoring case; any other stored text turns the
      // option off.
      Boolean newValue = Boolean.valueOf(valueString);
      actions.getHideNumberColumnAction().putValue(Action.SELECTED_KEY, newValue);
      actions.getHideNumberColumnAction().actionPerformed(null);
    } else {
      // The action fires in both branches, so the current value, saved or default, is pushed to
      // the tables or model at startup.
      actions.getHideNumberColumnAction().actionPerformed(null);
    }
    valueString = props.getProperty(KEEP_LEGACY_COLUMNS);
    if (valueString != null) {
      Boolean newValue = Boolean.valueOf(valueString);
      actions.getKeepLegacyColumnAction().putValue(Action.SELECTED_KEY, newValue);
      actions.getKeepLegacyColumnAction().actionPerformed(null);
    } else {
      // At this point dataModel is still null, so setKeepLegacyColumns does nothing. reinitialize
      // then reads the flag from the action when it builds the first model.
      actions.getKeepLegacyColumnAction().actionPerformed(null);
    }
    valueString = props.getProperty(MOVE_TO_NEXT_ROW);
    if (valueString != null) {
      Boolean newValue = Boolean.valueOf(valueString);
      actions.getMoveToNextRowAction().putValue(Action.SELECTED_KEY, newValue);
      actions.getMoveToNextRowAction().actionPerformed(null);
    } else {
      actions.getMoveToNextRowAction().actionPerformed(null);
    }
  }

  /**
   * The null check covers startup, when loadSavedDefaults fires this before any model exists.
   */
  private void setKeepLegacyColumns(boolean keepLegacyColumns) {
    if (dataModel != null) {
      dataModel.setKeepLegacyColumns(keepLegacyColumns);
    }
  }

  private void setMoveToNextRowOnEnter(boolean moveToNext) {
    components.getBitFieldsTable().setMoveToNextRowOnEnter(moveToNext);
    components.getEntriesTable().setMoveToNextRowOnEnter(moveToNext);
    components.getFieldBusTable().setMoveToNextRowOnEnter(moveToNext);
    components.getManifestTable().setMoveToNextRowOnEnter(moveToNext);
    components.getScheduleTable().setMoveToNextRowOnEnter(moveToNext);
    components.getServerTable().setMoveToNextRowOnEnter(moveToNext);
    components.getTemplatesTable().setMoveToNextRowOnEnter(moveToNext);
  }

  private VerifyObserver getObserver() {
    if (observer == null) {
      // Warnings and errors are handled the same way apart from the log wording. Both append the
      // message as one line to the status label and log two records.
      observer = new VerifyObserver() {
        @Override
        public void notifyWarning(LineParameter line, CDIEntry e, String message) {
          components.getStatusLabel().append(message);
          components.getStatusLabel().append("\n");
          getLogger().severe("--> Warning when verifing " + e.getName());
          getLogger().info("    Reason: " + message);
        }

        @Override
        public void notifyError(LineParameter line, CDIEntry e, String message) {
          components.getStatusLabel().append(message);
          components.getStatusLabel().append("\n");
          getLogger().severe("--> FAILED to verify " + e.getName());
          getLogger().info("    Reason: " + message);
        }
      };
    }
    return observer;
  }

  private Logger getLogger() {
    if (logger == null) {
      // The logger is named after the frame's component name. With parent handlers off, its
      // records go only to the handler below.
      logger = Logger.getLogger(getName());
      logger.setUseParentHandlers(false);
      logger.addHandler(new Handler() {

        @Override
        public void publish(LogRecord record) {
          // Each record's message is appended to the log area and echoed to standard output.
          components.getStatusArea().append(record.getMessage());
          components.getStatusArea().append("\n");
          System.out.println(record.getMessage());
          // A stack summary is printed only above WARNING, which with the standard levels means
          // SEVERE, and only when the record has a throwable.
          if (record.getLevel().intValue() > Level.WARNING.intValue() && record.getThrown() != null) {
            StackTraceElement[] ste = record.getThrown().getStackTrace();
            System.out.println("    Trace: " + ste[0].toString());
            for (int i = 0; i < 3; i++)
              System.out.println("           " + ste[i].toString());
          }
        }

        @Override
        public void flush() {}

        @Override
        public void close() throws SecurityException {}
      });
    }
    return logger;
  }

  /**
   * The parameter shadows the field. The write runs on the worker thread, queued after any pending
   * load or deploy.
   */
  private void saveFile(File openFile) {
    executor.execute(() -> {
      try (PrintWriter writer = new PrintWriter(openFile);) {
        getLogger().info("* Writing '" + openFile.getAbsolutePath() + "'");
        dataModel.printForCDI(writer);
        writer.flush();
        // PrintWriter does not throw on write failures, so checkError is the only sign that the
        // output failed. A failed write leaves the model and its modified flag as they were.
        if (writer.checkError()) {
          getLogger().severe("--> FAILED to write file: " + openFile.getAbsolutePath());
          return;
        }
        getLogger().info("--> CDI file written OK");
        // After a successful write the file is reopened through openFile. This re-verifies it,
        // sets openFile, clears the modified flag and moves the file to the front of the recent
        // list.
        openFile(openFile);
      } catch (FileNotFoundException e) {
        getLogger().severe("--> FAILED to write file: " + e.getMessage());
      }
    });
  }

  private void openFile(File selectedFile) {
    executor.execute(() -> {
      components.getStatusArea().setText("");
      // CDIVerify reads and checks the file and reports through the logger; its model becomes the
      // current one.
      CDIVerify verify = new CDIVerify(selectedFile, getLogger());
      dataModel = verify.getCDIDataModel();
      dataModel.setKeepLegacyColumns((Boolean) actions.getKeepLegacyColumnAction().getValue(Action.SELECTED_KEY));
      openFile = selectedFile;
      openAddress = null;
      // The model is swapped on the worker thread, but the table update, title and recent list
      // changes are posted to the Swing thread.
      SwingUtilities.invokeLater(() -> {
        setDataModel(dataModel);
        fileModified(false);
        addToLastFiles(new LastLocation(selectedFile));
      });
      getLogger().info("* " + dataModel.size() + " entries loaded.");
    });
  }

  /**
   * The current location is switched to the address before the reads, so error messages below name
   * the address even when loading fails.
   */
  private void openAddress(String address) {
    executor.execute(() -> {
      openFile = null;
      openAddress = address;
      components.getStatusArea().setText("");
      CdiDbEntry[] entries = CdiDbManager.readCdiAddr(address);
      // getLastErrorMessage is read right after each read because it reports only the most recent
      // call. Reading it later would lose the earlier results.
      String entriesError = CdiDbManager.getLastErrorMessage();
      CdiMfEntry[] manifest = CdiDbManager.readCdiManifest(address);
      String manifestError = CdiDbManager.getLastErrorMessage();
      CdiSchEntry[] schedule = CdiDbManager.readCdiSchDb(address);
      String scheduleError = CdiDbManager.getLastErrorMessage();
      CdiSrvEntry[] server = CdiDbManager.readCdiSrvDb(address);
      String serverError = CdiDbManager.getLastErrorMessage();
      // Only the address entries decide success. Missing manifest, schedule or server data is
      // logged but does not stop the model from being built.
      if (entries != null) {
        dataModel = new CDIDataModel(entries, manifest, schedule, server, getLogger());
        dataModel.setKeepLegacyColumns((Boolean) actions.getKeepLegacyColumnAction().getValue(Action.SELECTED_KEY));

        SwingUtilities.invokeLater(() -> {
          setDataModel(dataModel);
          fileModified(false);
          addToLastFiles(new LastLocation(address));
        });

        getLogger().info("* Successfully loaded data from " + openAddress + ".");
        getLogger().info(" --> " + entries.length + " entries loaded.");
        if (manifest == null) {
          getLogger().severe(" --> " + manifestError + " occurred during manifest loading.");
        } else {
          getLogger().info(" --> " + manifest.length + " manifest entries loaded.");
        }
        if (schedule == null) {
          getLogger().severe(" --> " + scheduleError + " occurred during schedule loading.");
        } else {
          getLogger().info(" --> " + schedule.length + " schedule entries loaded.");
        }
        if (server == null) {
          getLogger().severe(" --> " + serverError + " occurred during server loading.");
        } else {
          getLogger().info(" --> " + server.length + " server entries loaded.");
        }
      } else {
        // When the entries read fails, the editor falls back to an empty model.
        dataModel = null;
        reinitialize();
        getLogger().severe("* Cannot load data from " + openAddress + ".");
        getLogger().severe(" --> " + entriesError + " occurred during entries loading.");
        getLogger().severe(" --> " + manifestError + " occurred during manifest loading.");
        getLogger().severe(" --> " + scheduleError + " occurred during schedule loading.");
        getLogger().severe(" --> " + serverError + " occurred during server loading.");
      }
      StringBuilder sb = new StringBuilder();
      // Every read whose message differs from OK_RESPONSE adds a line, whatever the outcome above.
      // For example, if only the schedule read fails, the dialog shows the single line "Schedule
      // error: …".
      if (!OK_RESPONSE.equals(entriesError)) {
        sb.append("Addres error: " + entriesError).append('\n');
      }
      if (!OK_RESPONSE.equals(manifestError)) {
        sb.append("Manifest error: " + manifestError).append('\n');
      }
      if (!OK_RESPONSE.equals(scheduleError)) {
        sb.append("Schedule error: " + scheduleError).append('\n');
      }
      if (!OK_RESPONSE.equals(serverError)) {
        sb.append("Server error: " + serverError).append('\n');
      }
      if (sb.length() != 0)
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, sb.toString(), "Data Loading Error", JOptionPane.ERROR_MESSAGE));

    });
  }

  /**
   * Sets the address as the current location and pushes the model to it through the Deployer on
   * the worker thread. When there is no model, nothing is pushed and the modified flag and recent
   * list are left alone.
   */
  private void saveAddress(String address) {
    executor.execute(() -> {
      openFile = null;
      openAddress = address;
      if (dataModel != null) {
        new Deployer(dataModel, executor, getLogger(), this).deploy(dataModel, openAddress, true, false);
        fileModified(false);
        addToLastFiles(new LastLocation(address));
      }
    });
  }

  /**
   * Moves the location to the front, removing any equal entry first, and then trims to
   * NUM_LAST_FILES. For example, [A, B, C] plus B gives [B, A, C], and adding a new entry to a
   * full list of ten drops the oldest.
   */
  private void addToLastFiles(LastLocation selectedFile) {
    List<LastLocation> fileList = lastFiles != null ? new ArrayList<>(Arrays.asList(lastFiles)) : new ArrayList<>(1);
    fileList.remove(selectedFile);
    fileList.add(0, selectedFile);
    while (fileList.size() > NUM_LAST_FILES)
      fileList.remove(fileList.size() - 1);
    lastFiles = fileList.toArray(new LastLocation[fileList.size()]);
    components.updateFileMenu(lastFiles);
  }

  /**
   * Builds a title such as "CDI Editor [/data/cdiaddr.csv*]", where the star marks unsaved edits.
   * With no file or address open the title is just the name followed by a space.
   */
  private void fileModified(boolean modified) {
    modifiedFlag = modified;
    final StringBuilder title = new StringBuilder(APPLICATION_NAME);
    title.append(' ');
    if (openFile != null) {
      title.append('[');
      title.append(openFile.getPath());
      if (modifiedFlag)
        title.append('*');
      title.append(']');
    } else if (openAddress != null) {
      title.append('[');
      title.append(openAddress);
      if (modifiedFlag)
        title.append('*');
      title.append(']');
    }
    // Save is enabled only while there are changes, and Save As only while a local file is open.
    actions.getSaveFileAction().setEnabled(modifiedFlag);
    actions.getSaveAsFileAction().setEnabled(openFile != null);
    setTitle(title.toString());
  }

  /**
   * Yes starts a save and returns false, so the calling action stops. No returns true and lets the
   * caller go on without saving. Cancel or closing the dialog returns false.
   */
  private boolean alertModifiedFile() {
    int returnFlag = JOptionPane.showConfirmDialog(//
        this, "Save changes to current file?", //
        "You have unsaved changes", //
        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    if (returnFlag == JOptionPane.YES_OPTION) {
      actions.getSaveFileAction().actionPerformed(null);
    }
    return returnFlag == JOptionPane.NO_OPTION;
  }

  /**
   * Launches the editor.
   * 
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    // Startup is delegated to CommonLauncher, which is given this class and the command-line
    // arguments.
    CommonLauncher.launch(CDIEditor.class, args);
  }
}
