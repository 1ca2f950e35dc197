/*
 * Deploys the model's entries grouped by their TARGET value. generateModels builds one model per
 * target, each holding the target-free header plus all bitfields, field buses and templates,
 * followed by that target's entries. Each group is then either written as a CDI file into a folder
 * derived from the target path, or sent to the target address through CdiDbManager. The work runs
 * on the supplied executor, and dialogs are posted back with SwingUtilities.invokeLater. A remote
 * deploy sends entries, manifest, schedule and server sections in that order, stops at the first
 * failing step, and may stop the server afterwards.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.cdi.utils.CdiDbEntry;
import de.pellerio.cdi.utils.CdiDbManager;
import de.pellerio.cdi.utils.CdiMfEntry;
import de.pellerio.cdi.utils.CdiSchEntry;
import de.pellerio.cdi.utils.CdiSrvEntry;
import de.pellerio.tine.apps.CDIEditor;
import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIHeader;
import de.pellerio.tine.apps.cdi.LineParameter;
import de.pellerio.tine.definitions.TErrorList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Deployer {

  private final ExecutorService executor;
  private final CDIDataModel model;
  private final CDIEditor owner;
  private final Logger logger;

  public Deployer(CDIDataModel model, ExecutorService executor, Logger logger,
                  CDIEditor owner) {
    super();
    this.model = model;
    this.executor = executor;
    this.owner = owner;
    this.logger = logger;
  }

  public void deployRemotely() {
    // The restart question is asked once for all targets before any work is queued, and runs on
    // the calling thread.
    int ans = JOptionPane.showConfirmDialog(
        owner,
        "Would you like to restart the servers after deploy?",
        "Restart Server", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE);
    boolean restart = ans == JOptionPane.YES_OPTION;

    executor.execute(() -> {
      doRemoteDeploy(restart);
    });
  }

  private void doRemoteDeploy(boolean restart) {
    Map<String, CDIDataModel> models = generateModels();
    for (Map.Entry<String, CDIDataModel> m : models.entrySet()) {
      // Entries without a target cannot be addressed and are skipped with a log message.
      if (m.getKey() == null || m.getKey().isEmpty()) {
        logger.severe("Could not determine the target for the entry "
            + m.getValue().getEntry(0).getName());
        continue;
      }
      // askStop is false, so restart is forced without a second prompt per server.
      deploy(m.getValue(), m.getKey(), false, restart);
    }
  }

  public void deployLocally(File source) {
    executor.execute(() -> {
      doLocalDeploy(source);
    });
  }

  private void doLocalDeploy(File source) {
    // Every file takes the name of source. It is written under source itself if that is a folder,
    // otherwise under its parent.
    File base = source.isDirectory() ? source : source.getParentFile();
  
    String name = source.getName();
    
    Map<String, CDIDataModel> models = generateModels();
    for (Map.Entry<String, CDIDataModel> m : models.entrySet()) {
      String v = m.getKey();
      File dest = null;
      if (v != null) {
        // Each non-blank path part becomes a nested folder, and blank parts from leading, trailing
        // or doubled slashes are skipped. "/HOST/SRV/" gives base/HOST/SRV. The inner loop runs i
        // to the end, so the outer loop exits after the first non-blank part. A target of "", "/"
        // or null leaves dest null.
        String[] path = v.split("[/]");
        for (int i = 0; i < path.length; i++) {
          if (!path[i].trim().isEmpty()) {
            dest = new File(base, path[i++]);
            for (; i < path.length; i++) {
              if (!path[i].trim().isEmpty()) {
                dest = new File(dest, path[i]);
              }
            }
          }
        }
      }
      if (dest == null) {
        logger.severe(
            "Could not determine the destination folder for the entry "
                + m.getValue().getEntry(0).getName());
        continue;
      }
      // If the folder cannot be created, the PrintWriter constructor throws FileNotFoundException,
      // which is logged below.
      dest.mkdirs();
      dest = new File(dest, name);
      try (PrintWriter writer = new PrintWriter(dest)) {
        logger.info("* Writing '"+ dest.getAbsolutePath() +"'");
        m.getValue().printForCDI(writer);
        writer.flush();
        // PrintWriter does not throw write errors, so checkError is the only sign that printForCDI
        // failed.
        if (writer.checkError()) {
          logger.severe("--> FAILED to write file: " + dest.getAbsolutePath());
        } else {
          logger.info("--> CDI file written OK");
        }
      } catch (FileNotFoundException e) {
        logger.severe("--> FAILED to write file: " + e.getMessage());
      }
    }
  }

  private Map<String, CDIDataModel> generateModels() {
    CDIEntry[] entries = model.getEntries();
    CDIEntry[] templates = model.getTemplates();
    CDIEntry[] bitFields = model.getBitfields();
    CDIEntry[] fieldBuses = model.getFieldBuses();
    // LinkedHashMap keeps targets in order of first appearance and allows a null key. Entries with
    // targets A, B, A give two models: A holds entries 1 and 3.
    Map<String, CDIDataModel> models = new LinkedHashMap<>(entries.length);
    // The same header object is set on every generated model.
    CDIHeader header = model.getHeader().withoutTarget();
    for (int i = 0; i < entries.length; i++) {
      // Throws ClassCastException if a TARGET value is not a String.
      String tgt = (String) entries[i].getValue(LineParameter.TARGET);
      CDIDataModel m = models.get(tgt);
      if (m == null) {
        m = new CDIDataModel();
        m.setHeader(header);
        addEntries(m, bitFields);
        addEntries(m, fieldBuses);
        addEntries(m, templates);

        models.put(tgt, m);
      }
      m.addEntry(entries[i]);

    }
    return models;
  }

  private void addEntries(CDIDataModel model, CDIEntry[] entries) {
    for (CDIEntry e : entries) {
      model.addEntry(e);
    }
  }

  public void deploy(CDIDataModel dataModel, String address, boolean askStop,
      boolean forceStop) {
    CdiDbEntry[] entries = dataModel.toCdiDbEntries();

    try {
      int cc = CdiDbManager.assignCdiAddr(address, entries);
      // Only 0 and 135 let the deploy continue. Any other code shows its TErrorList text and skips
      // the remaining steps and the stop.
      if (cc != 0 && cc != 135) {
        SwingUtilities.invokeLater(
            () -> JOptionPane.showMessageDialog(owner,
                "Error saving entries. " + TErrorList.toString(cc),
                "Save Error",
                JOptionPane.ERROR_MESSAGE));
        return;
      }
      
      // Manifest, schedule and server sections are sent only when non-empty; an empty section is
      // not treated as a failure.
      CdiMfEntry[] manifest = dataModel.toCdiMfEntries();
      if (manifest.length > 0) {
        int cc1 = CdiDbManager.assignCdiManifest(address, manifest);
        if (cc1 != 0 && cc1 != 135) {
          SwingUtilities.invokeLater(
              () -> JOptionPane.showMessageDialog(owner,
                  "Error saving manifest. " + TErrorList.toString(cc1),
                  "Save Error",
                  JOptionPane.ERROR_MESSAGE));
          return;
        }
      }

      CdiSchEntry[] schedule = dataModel.toCdiSchEntries();
      if (schedule.length > 0) {
        int cc2 = CdiDbManager.assignCdiSchDb(address, schedule);
        if (cc2 != 0 && cc2 != 135) {
          SwingUtilities.invokeLater(
              () -> JOptionPane.showMessageDialog(owner,
                  "Error saving schedule. " + TErrorList.toString(cc2),
                  "Save Error",
                  JOptionPane.ERROR_MESSAGE));
          return;
        }
      }

      CdiSrvEntry[] server = dataModel.toCdiSrvEntries();
      if (server.length > 0) {
        int cc3 = CdiDbManager.assignCdiSrvDb(address, server);
        if (cc3 != 0 && cc3 != 135) {
          SwingUtilities.invokeLater(
              () -> JOptionPane.showMessageDialog(owner,
                  "Error saving server. " + TErrorList.toString(cc3),
                  "Save Error",
                  JOptionPane.ERROR_MESSAGE));
          return;
        }
      }

      // forceStop takes precedence, and askStop is consulted only when forceStop is false.
      if (forceStop) {
        stopServer(address);
      } else {
        if (askStop) {
          // The prompt runs on the event thread; stopServer then queues the stop back on the
          // executor.
          SwingUtilities.invokeLater(() -> {
            int ans = JOptionPane.showConfirmDialog(
                owner,
                "Would you like to restart the server "
                    + address + "?",
                "Restart Server",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (ans == JOptionPane.YES_OPTION) {
              stopServer(address);
            }
          });
        }
      }
    } catch (Exception e) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(owner,
          "Error sending data to server. " + e.getMessage(),
          "Save Error",
          JOptionPane.ERROR_MESSAGE));
    }
  }

  /**
   * Asynchronous; 135 is not accepted here, so any nonzero code is reported.
   */
  public void stopServer(String address) {
    executor.execute(() -> {
        int cc = CdiDbManager.stopCdiServer(address);
        if (cc != 0) {
          SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(
            owner,
            "Error stopping server " + address + ". "
                + TErrorList.toString(cc),
            "Stop Error",
            JOptionPane.ERROR_MESSAGE);
          });
        }
      });
  }
}
