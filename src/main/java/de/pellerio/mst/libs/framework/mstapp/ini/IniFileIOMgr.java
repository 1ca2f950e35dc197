/*
 * Loads and stores the ini object tree as java.beans XML, using a web address or a local file as
 * the source. read tries the web first when the base data has a web address and, on success, backs
 * the web copy up to the local file; otherwise, or after a failed web read, it reads the local
 * file. Each handled failure logs, records a Message through the MessageMgr, and returns the
 * current root held by the IniFileObserverMgr instead of throwing. Observers are told to prepare
 * before every encoding and are told of each decoded root.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.messages.ISetMessage;
import de.pellerio.mst.libs.framework.mstapp.messages.Message;
import de.pellerio.mst.libs.framework.mstapp.messages.MessageMgr;
import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

class IniFileIOMgr {

    /**
     * Action words inserted into the user-facing failure texts.
     */
    private static final String WRITE = "write";
    private static final String READ = "read";

    /**
     * Keys passed as the first Message argument to classify each outcome.
     */
    private static final String BADINIFILE = "SchlechteIniDatei";
    private static final String NOINIFILE = "KeineIniDatei";
    private static final String NOWEBADDRESS = "KeineWebAddresse";
    private static final String BADWEBADDRESS = "SchlechteWebAddresse";
    private static final String NOWEBSERVER = "KeinWebServer";
    private static final String CACHEDINIFILE = "PufferIniDatei";
    /**
     * Shared prefix: checkXML starts its exception messages with it, and handleIOException
     * recognises it to route those failures to handleBadXML.
     */
    private static final String SQLXML_OR_SQL_SERVER_PROBLEM = "SQLXML or SQL Server Problem: '";

    private final ABaseData<? extends IIniFileRoot> baseData;
    private final IniFileObserverMgr observerMgr;
    /**
     * read consults its wasASuccess after readWeb to decide between returning the web tree and
     * falling back to the local file.
     */
    private final MessageMgr messageMgr = new MessageMgr();


    IniFileIOMgr(final ABaseData<? extends IIniFileRoot> baseData, ISetMessage messageRcv) {
        this.baseData = baseData;
        // The observer manager is the holder of the current root that every handler returns.
        this.observerMgr = new IniFileObserverMgr(getBaseData());
        getMessageMgr().add(messageRcv);
    }

    /**
     * The order matters: the permission check throws before anything on disk is touched, the
     * parent directories must exist or opening the stream ends in the "does not exist" message,
     * and the old file is removed before the new XML is written.
     */
    public final void write() {
        checkUserOkForWriting();
        String fileName = baseData.getFileName();
        createAllParentDirs(fileName);
        delete(fileName);
        writeFile(getIniFileRoot(), fileName);
    }

    /**
     * Goes through the same export path as writing, so observers refresh their export data first.
     */
    public void writeToConsole() {
        String text = getIniBaumRootAsText();
        System.out.println(text);
    }

    /**
     * Example: with a web address whose server is down, readWeb records a not-reachable message,
     * wasASuccess is consulted, and readFile then supplies the tree, which processIniCandidate
     * reports as a cached local copy.
     */
    public final IIniFileRoot read() {
        if (baseData.hasWebAddress()) {
            IIniFileRoot ini = readWeb();
            if (getMessageMgr().wasASuccess()) {
                // The local backup is attempted only after a successful web read.
                tryBackupWebToFile();
                return ini;
            }
        }
        return readFile();
    }

    /**
     * Fires prepare-for-export before encoding, so stamped fields such as the FileDataIni date
     * change on every call; the bytes are decoded as UTF-8, matching XMLEncoder's default
     * encoding.
     */
    public final String getIniBaumRootAsText() {
        final ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        writeOutputStreamInXML(getIniFileRoot(), arrayOutputStream);
        return new String(arrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    public String getName() {
        return getBaseData().getName();
    }

    public boolean hasWebIni() {
        return getBaseData().hasWebAddress();
    }

    /**
     * Unlike getIniBaumRootAsText, this skips fireOnPrepareForExport, so observer-stamped fields
     * keep the values from the last export or decode.
     */
    final String getIniBaumRootAsTextWithOutAnyUpdates() {
        final ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        final XMLEncoder xmlEncoder = new XMLEncoder(arrayOutputStream);
        xmlEncoder.writeObject(getIniFileRoot());
        xmlEncoder.close();
        return new String(arrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    final MessageMgr getMessageMgr() {
        return messageMgr;
    }

    final IniFileObserverMgr getObserverMgr() {
        return observerMgr;
    }

    final ABaseData<? extends IIniFileRoot> getBaseData() {
        return baseData;
    }

    /**
     * Ensure, the developer user does want to continue.
     */
    private final void checkUserOkForWriting() {
        // The exception is unchecked and propagates to the caller of write.
        if (!isUserOkForWriting()) {
            throw new IllegalStateException("User does not want data to be stored. " +
                "You may reconfigure it via the Configurations menu.");
        }
    }

    /**
     * @return true, if the user wants to continue.
     */
    private final boolean isUserOkForWriting() {
        return getBaseData().isOkForWriting();
    }

    /**
     * A bare file name has no parent, so nothing is created; any failure to create surfaces later
     * when the output stream is opened.
     */
    private final void createAllParentDirs(String fileName) {
        File file = new File(fileName);
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }

    private final void delete(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A FileNotFoundException here, for example from a missing directory, is reported with the
     * "write" action; the root returned by the handler is not used.
     */
    private final void writeFile(Object baumRoot, String iniFileName) {
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(iniFileName));
            writeOutputStreamInXML(baumRoot, os);
            os.close();
        }
        catch (FileNotFoundException ex) {
            handleNoIniFile(iniFileName, WRITE);
        }
        catch (IOException ex) {
            handleIOException(iniFileName, WRITE, ex);
        }
    }

    private final void writeOutputStreamInXML(Object baumRoot, OutputStream os) {
        // Observers must update their export state before the encoder walks the tree;
        // XMLEncoder.close also flushes and closes the given stream.
        getObserverMgr().fireOnPrepareForExport();
        XMLEncoder xmlEncoder = new XMLEncoder(os);
        xmlEncoder.writeObject(baumRoot);
        xmlEncoder.close();
    }

    private final IIniFileRoot getIniFileRoot() {
        return getObserverMgr().getFileRoot();
    }

    /**
     * Returns the decoded root only when processIniCandidate accepts it; a missing name, missing
     * file, I/O error or NullPointerException each yields the current root plus a message.
     */
    final IIniFileRoot readFile() {

        if (!baseData.hasFileName()) {
            return handleNoFileName();
        }

        String fileName = baseData.getFileName();

        Object iniCandidate;

        try {
            iniCandidate = readFileByName(fileName);
        }
        catch (FileNotFoundException ex) {
            return handleNoIniFile(fileName, READ);
        }
        catch (IOException ex) {
            return handleIOException(fileName, READ, ex);
        }
        catch (NullPointerException ex) {
            return handleNullPointerException(fileName);
        }

        // asFile is true so that, when a web address is also configured, a successful file read is
        // reported as a cached copy.
        return processIniCandidate(iniCandidate, fileName, true);
    }

    private final Object readFileByName(String fileName) throws FileNotFoundException, IOException {
        InputStream is = new FileInputStream(fileName);
        Object retVal = readObjektBaumFromXML(new BufferedInputStream(is));
        is.close();
        return retVal;
    }

    /**
     * Checks run in order: address present, then server reachability (a MalformedURLException here
     * means a bad address), then the fetch itself.
     */
    final IIniFileRoot readWeb() {

        if (!baseData.hasWebAddress()) {
            return handleNoWebAddress();
        }

        String webAddress = baseData.getWebAddress();

        boolean isReachable;

        try {
            isReachable = baseData.isWebSrvReachable();
        }
        catch (MalformedURLException ex) {
            return handleBadWebAddress(webAddress);
        }

        if (!isReachable) {
            return handleWebSrvNotReachable(webAddress);
        }

        Object iniCandidate;

        try {
            iniCandidate = readWebByName(webAddress);
        }
        catch (FileNotFoundException ex) {
            return handleNoIniFile(webAddress, READ);
        }
        catch (IOException ex) {
            return handleIOException(webAddress, READ, ex);
        }
        catch (NullPointerException ex) {
            return handleNullPointerException(webAddress);
        }

        return processIniCandidate(iniCandidate, webAddress, false);
    }

    /**
     * The whole response is read into memory so its text can be checked before decoding; the
     * network stream is closed in finally even when checkXML throws.
     */
    private final Object readWebByName(String webAddress) throws IOException {

        URL url = new URL(webAddress);
        URLConnection con = url.openConnection();
        InputStream is = con.getInputStream();
        try {
            TextInputStreamUtility streamUtility = new TextInputStreamUtility(is);
            checkXML(streamUtility.getContentsAsString());
            InputStream inMemoryIS = streamUtility.getContentsAsInputStream();
            return readObjektBaumFromXML(new BufferedInputStream(inMemoryIS));
        }
        finally {
            is.close();
        }
    }

    /**
     * Rejects responses that are empty, contain an "MSSQLError" marker, or lack the closing
     * </java> tag that XMLEncoder output ends with. Example: a truncated document without that tag
     * throws an IOException starting with SQLXML_OR_SQL_SERVER_PROBLEM, which handleIOException
     * turns into a bad-XML message.
     */
    private void checkXML(String string) throws IOException {
        if ((string == null) || (string.length() == 0)) {
            throw new IOException("Empty Result.");
        }
        if (string.contains("MSSQLError")) {
            throw new IOException(SQLXML_OR_SQL_SERVER_PROBLEM + string + "'");
        }
        if (!string.contains("</java>")) {
            throw new IOException(SQLXML_OR_SQL_SERVER_PROBLEM + string + "'");
        }
    }

    @SuppressWarnings("finally")
    private final Object readObjektBaumFromXML(InputStream is) throws IOException {
        Object iniCandidate;
        XMLDecoder xmlDecoder = new XMLDecoder(XMLCoder.checked(is, "de.pellerio.mst.libs.framework.mstapp.ini.",
            "de.pellerio.mst.libs.framework.mstapp.tabellendaten."));
        try {
            iniCandidate = xmlDecoder.readObject();
        }
        catch (Exception e) {
            // Wrapping with e.toString() makes the message start with the exception class name,
            // e.g. "java.util.NoSuchElementException", which handleIOException classifies as
            // corrupt XML.
            throw new IOException(e.toString());
        }
        finally {
            xmlDecoder.close();
        }

        // Observers hear only about objects of the root type; anything else is left to
        // processIniCandidate to reject.
        if (iniCandidate instanceof IIniFileRoot) {
            getObserverMgr().fireOnNewIniAvailable((IIniFileRoot) iniCandidate);
        }

        return iniCandidate;
    }

    /**
     * Skipped entirely when writing is not permitted; a failed backup only adds a message and does
     * not affect the returned tree.
     */
    private final void tryBackupWebToFile() {
        if (isUserOkForWriting()) {
            boolean success = baseData.backupWebToFile();
            if (!success) {
                String ttText = "No local Backup of file '" + baseData.getFileName() + "' possible.";

                getMessageMgr().setMessage(new Message("", ttText, 1));
            }
        }
    }

    /**
     * Decision order: null means empty, a wrong type means bad class, no web address means a plain
     * local file, a file read while a web address exists means a cached copy, and anything else is
     * the web file.
     */
    private final IIniFileRoot processIniCandidate(Object iniCandidate, String fileName, boolean asFile) {

        if (iniCandidate == null) {
            return handleEmptyIniFile(fileName);
        }

        if (!(iniCandidate instanceof IIniFileRoot)) {
            return handleBadClassType(fileName, iniCandidate);
        }

        if (!baseData.hasWebAddress()) {
            return handlePureLocalIniFile(fileName, iniCandidate);
        }

        if (asFile) {
            return handleCachedIniFile(fileName, iniCandidate);
        }

        return handlePureWebFile(fileName, iniCandidate);
    }

    private final IIniFileRoot handleNoFileName() {
        String toolTipText = "Can not read the ini file, since the filename is not given.";
        Logger.SWFW.warn(toolTipText);
        getMessageMgr().setMessage(new Message(NOINIFILE, toolTipText, 0));
        return getIniFileRoot();
    }

    private final IIniFileRoot handleNoWebAddress() {
        String toolTipText = "Can not read the ini file, since the webaddress is not given.";
        Logger.SWFW.warn(toolTipText);
        getMessageMgr().setMessage(new Message(NOWEBADDRESS, toolTipText, 0));
        return getIniFileRoot();
    }

    /**
     * A candidate whose class name equals MstIni's yet failed the root-type check gets its own
     * explanatory text; any other class is named in the message.
     */
    private final IIniFileRoot handleBadClassType(String fileName, Object iniCandidate) {
        String toolTipText;
        String candidateClassName = iniCandidate.getClass().getName();
        if (MstIni.class.getName().equals(candidateClassName)) {
            toolTipText =
                "The ini file '"
                    + fileName
                    + "' can not be cast to Type MstIni."
                    + "This is strange and an illegal behaviour of the virtual machine. "
                    + "Sometimes this can be cured by a program restart "
                    + "or a PC boot. "
                    + "For now I will not use: '"
                    + fileName
                    + "', but stick to what I've got.";
        }
        else {
            toolTipText = "The ini file '" + fileName + "' is not of Type MstIni but: '" + candidateClassName + "'.";
        }

        Logger.SWFW.error(toolTipText);

        getMessageMgr().setMessage(new Message(BADINIFILE, toolTipText, 0));
        return getIniFileRoot();
    }

    private final IIniFileRoot handleNullPointerException(String fileName) {
        String toolTipText = "The ini file '" + fileName + "' is null.";
        getMessageMgr().setMessage(new Message(BADINIFILE, toolTipText, 0));
        Logger.SWFW.error(toolTipText);
        return getIniFileRoot();
    }

    /**
     * Classifies by message prefix and expects ex to carry a non-null message. An HTTP 400
     * response reported by the URL connection counts as a missing file, SQL-problem or
     * NoSuchElementException texts count as corrupt XML, and both use READ whatever the action
     * was; anything else gets a generic message with the given action.
     */
    private final IIniFileRoot handleIOException(String fileName, String action, IOException ex) {
        String excMsg = ex.getMessage();
        if (excMsg.startsWith("Server returned HTTP response code: 400 for URL")) {
            return handleNoIniFile(fileName, READ);
        }
        else if (excMsg.startsWith(SQLXML_OR_SQL_SERVER_PROBLEM)
            || (excMsg.startsWith("java.util.NoSuchElementException"))) {
            return handleBadXML(fileName, READ, excMsg);
        }
        else {
            String toolTipText =
                "Can not " + action + " the ini file '" + fileName + "', due to general IOException: " + excMsg;
            Logger.SWFW.error(toolTipText, ex);
            getMessageMgr().setMessage(new Message(NOINIFILE, toolTipText, 2));
            return getIniFileRoot();
        }
    }

    /**
     * Shared by read and write, so a failed write is also worded as a nonexistent file.
     */
    private final IIniFileRoot handleNoIniFile(String fileName, String action) {
        String toolTipText = "Can not " + action + " the ini file '" + fileName + "', since it does not exist.";
        Logger.SWFW.warn(toolTipText);
        getMessageMgr().setMessage(new Message(NOINIFILE, toolTipText, 2));
        return getIniFileRoot();
    }

    private final IIniFileRoot handleBadXML(String fileName, String action, String someText) {
        String toolTipText =
            "Can not " + action + " the ini file '" + fileName + "', since the XML seems to be corrupted. '"
                + someText
                + "'";
        Logger.SWFW.warn(toolTipText);
        getMessageMgr().setMessage(new Message(NOINIFILE, toolTipText, 2));
        return getIniFileRoot();
    }

    private final IIniFileRoot handleEmptyIniFile(String fileName) {
        String toolTipText = "Local ini file '" + fileName + "' seems to be Empty.";
        Logger.SWFW.error(toolTipText);
        getMessageMgr().setMessage(new Message(BADINIFILE, toolTipText, 0));
        return getIniFileRoot();
    }

    private final IIniFileRoot handleBadWebAddress(String webAddress) {
        String toolTipText = "Web Address '" + webAddress + "' is malformed.";
        Logger.SWFW.error(toolTipText);
        getMessageMgr().setMessage(new Message(BADWEBADDRESS, toolTipText, 0));
        return getIniFileRoot();
    }

    private final IIniFileRoot handleWebSrvNotReachable(String webAddress) {
        String toolTipText = "Webserver in '" + webAddress + "' is not reachable.";
        Logger.SWFW.warn(toolTipText);
        getMessageMgr().setMessage(new Message(NOWEBSERVER, toolTipText, 2));
        return getIniFileRoot();
    }

    @SuppressWarnings("unused")
    private final IIniFileRoot handlePureLocalIniFile(String fileName, Object uncastIIniFileRoot) {
        String toolTipText = "Used local ini file. '" + fileName + "'.";
        Logger.SWFW.warn(toolTipText);

        getMessageMgr().setMessage(new Message("", toolTipText, 1));
        return (IIniFileRoot) uncastIIniFileRoot;
    }

    @SuppressWarnings("unused")
    private final IIniFileRoot handlePureWebFile(String fileName, Object uncastIIniFileRoot) {
        String toolTipText = "Used web hosted ini file. '" + fileName + "'.";
        Logger.SWFW.info(toolTipText);
        getMessageMgr().setMessage(new Message("", toolTipText, 1));
        return (IIniFileRoot) uncastIIniFileRoot;
    }

    @SuppressWarnings("unused")
    private final IIniFileRoot handleCachedIniFile(String fileName, Object uncastIIniFileRoot) {
        String toolTipText =
            "Used local ini file and not the standard web one. '" + fileName + "'. " + "It might be out of date.";
        Logger.SWFW.warn(toolTipText);
        getMessageMgr().setMessage(new Message(CACHEDINIFILE, toolTipText, 1));
        return (IIniFileRoot) uncastIIniFileRoot;
    }
}
