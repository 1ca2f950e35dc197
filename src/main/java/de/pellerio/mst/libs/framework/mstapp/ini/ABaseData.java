package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.hilfe.AHilfePfade;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Here it is described what is common to all Ini Data Classes.
 */
abstract class ABaseData<FR extends IIniFileRoot> implements IIniFileObserver {
  // static
  public final static String SRV_NAME = "IniDaten";
  /**
   * Appended to the cleaned app name by the application, system, user and preference data classes.
   * The developer data hides it with its own empty suffix.
   */
  public final static String FILE_SUFFIX = ".xml";
  //
  public final static String BACKUP_SUFFIX = ".bak";
  //
  private final static String CHARSET_NAME = "UTF-8";

  //
  // ----------------------------------------------------------------------------------------
  //

  private final String fileTyp;
  private final String appName;
  private final String name;
  private final Object specificInfo;
  /**
   * The web address is computed once, in the constructor. The file name is recomputed from appName
   * and specificInfo on every getFileName call.
   */
  private final String webAddress;
  //
  private FR fileRoot;

  /**
   * Cleans the app name.
   * Helper function. The IniManager passes the AppName, So this will only have a reference on.
   */
  public static String cleanAppname(String appName) {
    return AHilfePfade.cleanAppname(appName);
  }

  // abstract methods

  public abstract String getShortDescription();

  /**
   * FILETYP is used for error and log messages.
   * It should describe what data will be stored in the file.
   */
  protected abstract String calcFileTyp();

  /** The basic file name. The app name will be translated into a complete path. */
  protected abstract String calcFileName(String appName);

  /** The basic file name. The app name will be translated into a complete path. */
  protected String calcFileName(String appName, Object specificInfo) {
    // This default ignores specificInfo. Subclasses that need it, such as the developer data,
    // override this two-argument form.
    return calcFileName(appName);
  }

  /**
   * A webAddress can be defined.
   * An empty String is no web address.   
   */
  protected abstract String calcWebAddress(String appName);

  /**
   * A webAddress can be defined.
   * An empty String is no web address.   
   */
  protected String calcWebAddress(String appName, Object specificInfo) {
    // This is called from the base constructor, so overrides may use only their arguments and
    // static values, not subclass fields.
    return calcWebAddress(appName);
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  /**
   * Find name. See this.getName
   * @param name
   * @param appName
   */
  protected ABaseData(String name, String appName) {
    this(name, appName, null);
  }

  /**
   * Find name. See this.getName
   * @param name
   * @param appName
   * @param specificInfo: can be null
   */
  protected ABaseData(String name, String appName, Object specificInfo) {
    // calcFileTyp and calcWebAddress run inside the base constructor, before any subclass field is
    // assigned. For that reason, per-instance data that they need is passed in as specificInfo.
    this.fileTyp = calcFileTyp();
    this.name = name;
    this.appName = appName;
    this.specificInfo = specificInfo;
    // A null or empty result means there is no web address, and reads then go straight to the
    // local file cache.
    webAddress = calcWebAddress(appName, specificInfo);
  }

  /**
   * The name is used by the IniManager to distinguish the types of the files.
   * This names should be unique among the Ini Manager of the using application.
   * With use of the Class InitManagerUser as doing these all for you you do not 
   * have to bother about it here.
   *
   * @return
   *  name 
   */
  public String getName() {
    return name;
  }


  /**
   * Is OK to Write the ini file.
   * If true the ${HOME} file "Do not store" is absent and
   * the data can be written in the default PlaceHolder "write and read".
   * If false the data is only valid for the application run and only be read.
   */
  public final boolean isOkForWriting() {
    // delegieren

    final boolean isOk = !LocalHome.noLocalHomeWanted();
    return isOk;
  }

  /**
   * Checks if  isOkForWriting() is having permission by user.
   * 
   * @throws IllegalStateException if isOkForWriting() is false
   */
  public final void checkUserOkForWriting() {
    // Every write path goes through this check, so a disallowed write shows up as an
    // IllegalStateException rather than as an IO error.
    if (!isOkForWriting()) {
      throw new IllegalStateException("User does not want data to be stored. You may reconfigure it via the Configurations menu.");
    }
  }

  /**
   * Returns the InputStream of the local file cache File.
   */
  public final InputStream getFileInputStream() throws FileNotFoundException {
    // Throws FileNotFoundException while no cache file exists yet. The returned stream must be
    // closed by whoever reads it.
    return new FileInputStream(getFileName());
  }

  /**
   * Returns the InputStream of the web File.
   */
  public final InputStream getWebInputStream()
    throws MalformedURLException, IOException {
    // An empty address, as used when hasWebAddress() is false, makes this throw
    // MalformedURLException.
    URL url = new URL(getWebAddress());
    URLConnection con = url.openConnection();
    InputStream stream = con.getInputStream();
    return stream;
  }

  /**
   * Reads the web file and backups it to the file cache.
   */
  public final boolean backupWebToFile() {
    // Throws IllegalStateException before any network access if writing is not allowed.
    checkUserOkForWriting();

    String string = null;
    boolean stringOK = false;
    {
      Exception ex = null;
      // At most 10 attempts. A null or empty result counts as a failed attempt, just like an
      // IOException.
      for (int iTry = 0; iTry < 10 && !stringOK; iTry++) {
        // Do the real stuff.
        try {
          string = readWebAsString();
        }
        catch (IOException e) {
          ex = e;
        }
        if (string != null && string.length() > 0) {
          stringOK = true;
          break;
        }
        {
          // wait a growing time before the next try
          try {
            // The wait grows linearly: 100, 200, ... 1000 ms. Ten failed attempts wait 5500 ms in
            // total, counting the last sleep.
            Thread.sleep(100 * (iTry + 1));
          }
          catch (InterruptedException e) {
            //ignore;
          }
        }
      }

      // A result without content gets a generic exception, so there is always something to log
      // before returning false.
      if (!stringOK) {
        // An Exception (IOException or any other)
        if (ex == null) {
          ex = new Exception("Problem with backupWebToFile (readWebAsString). Skip it.");
        }
        Logger.SWFW.warn(ex);
        return false;
      }
    }

    try {
      writeFileAsString(string);
      return true;
    }
    catch (FileNotFoundException e) {
      Logger.SWFW.warn("Problem in Web File Backup (writeFileAsString). Skip it.", e);
    }
    catch (IOException e) {
      Logger.SWFW.warn("Problem in Web File Backup (writeFileAsString). Try to skip it.", e);
    }
    return false;
  }

  /** 
   * Central Method to read the String content of the ini file.
   * If there is a web address the String are first red from the web address.
   * If the String are succesfully red, they are backuped to the file cache.
   * 
   * If there is an web exception or no web address is defined,
   * the String are red from the local file cache.
   * 
   * @returns String of xml 
   */
  protected String readAsStringWithoutIOManager()
    throws
      FileNotFoundException,
      IOException {
    // The web is read first and the local cache second. Web errors are only logged and fall
    // through to the cache. Cache errors are logged and rethrown, so the caller gets an exception
    // when neither source delivers.
    String result = null;
    //
    {
      if (hasWebAddress()) {
        try {
          result = readWebAsString();
          String msg = "Retrieved web hosted ini file. '" + getWebAddress() + "'.";
          Logger.SWFW.info(msg);
        }
        // *** catch web exceptions ***
        catch (FileNotFoundException e) {
          String msg =
            "Kann die Datei '"
              + getWebAddress()
              + " nicht lesen, versuche es mit dem lokalen Cache."
              + " Msg: '"
              + e.getMessage()
              + "'.";
          Logger.SWFW.warn(msg);
        }
        catch (MalformedURLException e) {
          String msg =
            "Kann die Datei '"
              + getWebAddress()
              + " nicht lesen, versuche es mit dem lokalen Cache."
              + " Msg: '"
              + e.getMessage()
              + "'.";
          Logger.SWFW.warn(msg);
        }
        catch (IOException e) {
          String msg =
            "Kann die Datei '"
              + getWebAddress()
              + " nicht lesen, versuche es mit dem lokalen Cache."
              + " Msg: '"
              + e.getMessage()
              + "'.";
          Logger.SWFW.warn(msg);
        }
      }
    }
    //
    {
      // Any non-null web result counts as success here, even an empty string, and it is written to
      // the cache.
      if (result != null) {
        // A successful web read refreshes the local cache. IO failures of that backup are logged
        // and do not affect the returned content.
        if (isOkForWriting()) {
          backupWebAsStringToFile(result);
        }
      }
      else {
        // Not hasWebAddress() or trouble with reading it from the Web. Try file cache.
        //
        try {
          result = readFileAsString();
          String msg = "Retrieved cached ini file. '" + getFileName() + "'.";
          Logger.SWFW.info(msg);
        }
        // *** catch file exceptions ***
        // and instant throw it again
        catch (FileNotFoundException e) {
          String msg = "Kann die Datei '" + getFileName() + " nicht lesen." + " Msg: '" + e.getMessage() + "'.";
          Logger.SWFW.warn(msg);
          throw e;
        }
        catch (IOException e) {
          String msg = "Kann die Datei '" + getFileName() + " nicht lesen." + " Msg: '" + e.getMessage() + "'.";
          Logger.SWFW.warn(msg);
          throw e;
        }
      }
    }

    // If there is a file root, store the result in it.
    {
      FR fileRoot = getFileRoot();
      if (fileRoot != null) {
        // The content root receives the raw XML string. This step is skipped while no file root is
        // set.
        fileRoot.setContentRoot(result);
      }
    }

    return (result);
  }

  /**
   * IO errors from the cache write are logged here and never rethrown, so the web content is still
   * returned.
   */
  private void backupWebAsStringToFile(String result) {
    try {
      // writeFileAsString may throw FileNotFoundException or IOException
      // See Method description:
      // "Wenn die Verzeichnisse nicht existieren, werden sie angelegt."

      writeFileAsString(result);
      String msg = "Backed web hosted ini file. '" + getWebAddress() + "' to 'local' file cache '" + getFileName() + "'.";
      Logger.SWFW.info(msg);
    }
    // *** catch file exceptions ***
    catch (FileNotFoundException e) {
      String msg = "Problem in Web File Backup (writeFileAsString). Skip it." +
        " Msg: '" + e.getMessage() + "'.";
      Logger.SWFW.warn(msg);
    }
    catch (IOException e) {
      String msg = "Problem in Web File Backup (writeFileAsString). Skip it." +
        " Msg: '" + e.getMessage() + "'.";
      Logger.SWFW.warn(msg);
    }
  }

  /**
   * Reads the String content of the Web file.
   */
  public final String readWebAsString()
    throws
      FileNotFoundException,
      MalformedURLException,
      IOException {
    // readInputStreamAsString closes the web stream once it has read to the end.
    return readInputStreamAsString(getWebInputStream());
  }

  /**
   * Reads the String content of the file cache file.
   */
  public final String readFileAsString()
    throws FileNotFoundException, IOException {
    return readInputStreamAsString(getFileInputStream());
  }

  /**
   * Writes the String content of the file cache file.
   * Not the web File. We do not change the Web File without the Access Rights (Manager) !!!!!
   * We do no protection the the content of the string.
   * 
   * @throws FileNotFoundException, IOException
   */
  public final void writeFileAsString(String string)
    throws FileNotFoundException, IOException {
    // The parent directories must exist before the rename and before the stream is opened. The
    // previous file is moved to "<name>.bak" so it can be restored if writing fails.
    checkUserOkForWriting();
    // Exceptions carried up.

    // Das muss vorher geschehen.
    createAllParentDirs(getFileName());
    //
    boolean renamedFileExists = renameFileToBackupName();

    // The .bak file is deleted at the end in every case. After a successful write it is obsolete,
    // and after a restore it has already been renamed back.
    try {
      OutputStream stream = new BufferedOutputStream(getFileOutputStream());
      try {
        // Encoded as UTF-8, matching the decoding in readInputStreamAsString.
        stream.write(string.getBytes(CHARSET_NAME));
      }
      finally {
        stream.close();
      }
    }
    catch (Exception e) {
      // die InitDaten konnen nicht in den Cache geschrieben werden.
      // Das Backup File wird wieder hergestellt.
      if (renamedFileExists) {
        // Puts the previous content back under the original name. This is done only if the backup
        // rename succeeded.
        renameToOriginal();
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      }
      throw (RuntimeException) e;
    }
    finally {
      // Das Backup File wird nicht mehr gebraucht.
      new File(calcBackupName(getFileName())).delete();
    }
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  // handling the IIniFileObserver
  // This is the default handling. It may be overwrite.

  /**
   * Dies gibt den DefaultIniBaum zurueck.
   * 
   * Der DefaultIniBaum ist ein Baum, der fuer die Ini Dateien dargestellt werden kann, wobei nur die Applikation Information besitzt.
   * Der Default IniBaum ist in der Benutzung des MstIniManagers eingeschraenkt.
   * 
   * 1) Bei eigener Verwaltung des IniManagers, (ohne InitManagerUser)
   * muss der Developer sicherstellen, dass der Rueckgabewert nicht abhanegig ist von der Reihenfolge der getDefaultIniBaumRoot() - Rueckgaben.
   * 2) Bei der Nutzung der Klasse In
   * itManagerUser, oder dessen direkter Nachfahren, ist die Berechnung des Defaults IniBaumRoot
   * abhaengig von der iniBaumRoot - Information.
   * 
   * Es ist keine IllegalStateException erlaubt!!!!!
   * Ausnahme ist, Ausnahme: 
   * Der Developer determiniert, dass das Objekt mit anderen (Sub)Objekten verbunden ist.
   * Diese Verbunde mussen mit einer IllegalStateException verbunden sein.
   * 
   * @returns NULL, as no DefaultIniBaumRoot is default defined.
   */
  public Object getDefaultIniBaumRoot() {
    return null;
  }

  /**
   * This returns if the new ini was read/searched and/or applied successfully or the read ini is rejected.
   * 
   * @param iniBaumRoot
   *  is the node previously returned by the IniObserver for this Ini Root or is null,
   *  if the default was returned or no previous iniBaumRoot exist..
   * 
   * @see de.pellerio.mst.libs.framework.mstapp.ini.IniManagerUser
   */
  public abstract void onNewIniAvailable(Object iniBaumRoot);

  /** 
   * This returns the Ini Baum root of the public available Data, which is okay to export.
   * Or null, if there is nothing public accessible data, or nothing importantand no export is desired.
   */
  public Object onPrepareForExport() {
    return null;
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  /**
   * Fuer interne Benutzung.
   */
  final FR getFileRoot() {
    return fileRoot;
  }

  /**
   * Fuer interne Benutzung.
   */
  final void setFileRoot(FR fileRoot) {
    if (fileRoot == null) {
      // Once set, a file root can never be replaced by null. getFileRoot still returns null before
      // the first call.
      throw new NullPointerException("fileRoot darf nicht null sein");
    }
    this.fileRoot = fileRoot;
  }

  final String getAppName() {
    return appName;
  }

  final String getFileName() {
    // The write path calls this several times for one file, so overrides must return the same
    // value on every call.
    return calcFileName(appName, specificInfo);
  }

  final String getFileTyp() {
    return fileTyp;
  }

  /**
   * If there is file name can not be calculated.
   */
  final boolean hasFileName() {
    return getFileName() != null && getFileName().length() > 0;
  }

  /**
   * Gib HTTP das Adress - File bekannt?
   * Es muss nicht erreichbar sein.
   */
  final String getWebAddress() {
    return webAddress;
  }

  /**
   * Is there a web file address ?
   * It does not mean that the address is reachable.
   */
  final boolean hasWebAddress() {
    // Checks only for a non-empty string. Reachability is tested separately by isWebSrvReachable.
    return getWebAddress() != null && getWebAddress().length() > 0;
  }

  /**
   * Ist Web Srv erreichbar?
   * @throws MalformedURLException wen getWebAddress nicht korrekt ist.
   */
  final boolean isWebSrvReachable() throws MalformedURLException {
    String srvName = WebHome.calcServerName(getWebAddress());
    return WebHome.isReachable(srvName);
  }

  /**
   * Messages
   */
  final String getReadComment() {
    final String READ_SETTINGS_FROM = "Read " + getFileTyp() + " from '";
    final String POSTFIX = "'.";

    // Follows the read order: the web address is reported whenever one is defined, even if the
    // read later falls back to the cache.
    if (hasWebAddress()) {
      return READ_SETTINGS_FROM + getWebAddress() + POSTFIX;
    }
    if (hasFileName()) {
      return READ_SETTINGS_FROM + getFileName() + POSTFIX;
    }
    return "Can not read " + getFileTyp() + ", have no source address.";
  }

  /**
   * Messages
   */
  final String getWriteComment() {
    final String WRITE_SETTINGS_TO = "Write " + getFileTyp() + " to ";
    final String POSTFIX = "'.";

    // Permission is checked before the target, so a disallowed write is reported as such even when
    // a file name exists.
    if (!isOkForWriting()) {
      return "Can not write " + getFileTyp() + ", have no permission.";
    }
    if (hasFileName()) {
      return WRITE_SETTINGS_TO + getFileName() + POSTFIX;
    }
    return "Can not write " + getFileTyp() + ", have no target address.";
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  /**
   * Creates all Parent Directories.
   */
  private final void createAllParentDirs(String fileName) {
    // exceptions carried up.

    File file = new File(fileName);
    // getParentFile returns null for a name without a directory part, so the file name must
    // include a parent directory.
    File parentDir = file.getParentFile();

    if (!parentDir.exists()) {
      parentDir.mkdirs();
    }
  }

  /**
   * Renames the File an get a back up Name.
   * @returns false if original file does not exists, or it could be renamed.
   */
  private boolean renameFileToBackupName() {
    String oriName = getFileName();
    return renameFileTo(oriName, calcBackupName(oriName));
  }

  /**
   * Renames to original Name.
   * @returns false if original file does not exists, or it could be renamed.
   */
  private boolean renameToOriginal() {
    String oriName = getFileName();
    return renameFileTo(calcBackupName(oriName), oriName);
  }

  /**
   * Renames the file.
   * Does not test if the new file exist.
   * @param srcName the src name
   * @param dstName the destination name
   * @returns false if srcName does not exists, or it could be renamed.
   */
  private boolean renameFileTo(String srcName, String dstName) {
    File srcFile = new File(srcName);
    // A file that exists but has zero length counts as absent and is left in place.
    if (!srcFile.exists() || srcFile.length() <= 0) {
      // Nicht vorhanden
      return false;
    }

    // The result of File.renameTo. It is false also when the rename itself fails.
    return srcFile.renameTo(new File(dstName));
  }

  /**
   * Gibt den backup Namen zurueck.
   */
  private String calcBackupName(String fileName) {
    // For example, "x.xml" becomes "x.xml.bak".
    return fileName + BACKUP_SUFFIX;
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  /**
   * Opens the FileOutputStream of the file cache file.
   */
  private OutputStream getFileOutputStream() throws FileNotFoundException {
    return new FileOutputStream(getFileName());
  }

  //
  // ----------------------------------------------------------------------------------------
  //

  private String readInputStreamAsString(InputStream inStream) throws IOException {
    // Exceptions are carried up.

    PushbackInputStream stream = new PushbackInputStream(new BufferedInputStream(inStream));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      while (!isAtEndOfFile(stream)) {
        // After isAtEndOfFile pushes a byte back, available() counts that byte. So n is at least 1
        // and every pass consumes data.
        int n = stream.available();
        if (n > 0) {
          byte[] b = new byte[n];
          int r = stream.read(b);
          bytes.write(b, 0, r);
        }
      }
    }
    finally {
      // Closing the wrapper also closes the stream that was passed in.
      stream.close();
    }
    String retVal = bytes.toString(CHARSET_NAME);

    return retVal; // String content
  }

  private boolean isAtEndOfFile(PushbackInputStream stream) throws IOException {
    // Exceptions are carried up.
    int readResult = stream.read();
    boolean isEOF = (readResult == -1);
    if (!isEOF) {
      // The peeked byte is pushed back so the next read sees it. PushbackInputStream's default
      // one-byte buffer allows exactly this single unread.
      stream.unread(readResult);
    }
    return isEOF;
  }
}
