/*
 * Reads and writes a table layout as an XML file with the java.beans XML encoder and decoder, and
 * lazily builds default alarm descriptors. Both file methods add ".xml" to a path that lacks it.
 * File errors go to the engine's reportException instead of being thrown.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.CommonException;

import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigurationLoader {
  private AlarmDescriptor[] alarmDescriptors;
  private AlarmEngine       engine;

  ConfigurationLoader(AlarmEngine engine) {
    this.engine = engine;
  }

  /**
   * @return the alarmDescriptors
   */
  AlarmDescriptor[] getAlarmDescriptors() {
    // Built on the first call and cached, so later calls return the same array.
    if (alarmDescriptors == null) {
      alarmDescriptors = new AlarmDescriptor[] { new AlarmDescriptor(Severity.Warning, 0, 9), new AlarmDescriptor(Severity.Error, 9, 13),
          new AlarmDescriptor(Severity.Fatal, 13, 16) };
    }
    return alarmDescriptors;
  }

  public TableState loadTableLayout(File file) throws CommonException {
    // The check is case-insensitive: "layout" becomes "layout.xml", while "a.XML" is kept.
    if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
      file = new File(file.getAbsolutePath() + ".xml");
    }

    try (XMLDecoder decoder = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.alarmview.",
        "javax.swing.SortOrder"))) {
      Object obj = decoder.readObject();
      if (obj instanceof TableState) {
        return (TableState) obj;
      }
      // This exception is not an IOException, so it reaches the caller.
      throw new CommonException(this, "Wrong file structure. File '" + file.getAbsolutePath() + "' is not a legal TableState.");
    }
    catch (IOException e) {
      // A missing file is a FileNotFoundException, so it lands here too and the method returns
      // null.
      engine.reportException(e);
    }
    return null;
  }

  public void saveTableLayout(File file, TableState tableState) {
    if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
      file = new File(file.getAbsolutePath() + ".xml");
    }
    try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
      encoder.writeObject(tableState);
    }
    catch (FileNotFoundException e) {
      engine.reportException(e);
    }
  }
}
