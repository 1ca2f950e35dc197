/*
 * Holds the header data stored with an ini export. The app name, file type, local path and web
 * address come from the base data given to the main constructor. The timestamp, formatted date,
 * host name, host address and user are stamped from MstSecurityMgr each time onPrepareForExport
 * runs, but only on an instance built by that constructor. An instance from the no-argument
 * constructor keeps doInitialization false, so export leaves its fields as they were set.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;

import java.text.DateFormat;
import java.util.Date;

public class FileDataIni implements IIniFileObserver {

    /**
     * Placeholder app name given by the no-argument constructor, so an instance whose properties
     * were never filled in can be told apart from a real one.
     */
    private static final String BAD_APPNAME = "Should never appear, this Constructor is for the XMLDecoder only.";
    /**
     * Sentinel for "machine number not set": istInitialisiertMaschinenNr compares against it, so a
     * real machine number with this exact value would also read as unset.
     */
    private static final int BAD_MASCHNR = -84322;

    private long versionUID;
    private String appName;
    private String fileTyp;
    private Date date;
    private String dateString;
    private String pc;
    private String ipAddress;
    private String user;
    private String localPath;
    private String webAddress;
    private int maschineNr = BAD_MASCHNR;

    /**
     * Gate for the environment stamping in onPrepareForExport; it is true only after the main
     * constructor and is never changed afterwards.
     */
    private transient boolean doInitialization = false;


    /**
     * Normal Constructor.
     */
    public FileDataIni(long versionUID, ABaseDataOfMstIni baseDataOfMstIni) {
        setVersionUID(versionUID);
        setAppName(baseDataOfMstIni.getAppName());
        setFileTyp(baseDataOfMstIni.getFileTyp());
        setLocalPath(baseDataOfMstIni.getFileName());
        setWebAddress(baseDataOfMstIni.getWebAddress());
        doInitialization = true;
        // Stamps date, host and user at once, so these fields are filled even before the first
        // export.
        onPrepareForExport();
    }

    /**
     * For the XMLDecoder only.
     */
    public FileDataIni() {
        // A version of -999 marks an instance that did not come from the main constructor.
        setVersionUID(-999);
        setAppName(BAD_APPNAME);
        doInitialization = false;
    }

    @Override
    public Object getDefaultIniBaumRoot() {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onPrepareForExport() {
        // Each export overwrites the previous stamp, so date and dateString always describe the
        // latest export of a constructed instance.
        if (doInitialization) {
            setDate(new Date());
            // DateFormat.getDateTimeInstance uses the JVM default locale and time zone, so
            // dateString differs between machines while date holds the exact instant.
            setDateString(DateFormat.getDateTimeInstance().format(date));
            setPc(MstSecurityMgr.HOSTNAME);
            setIpAddress(MstSecurityMgr.HOSTADDRESS);
            setUser(MstSecurityMgr.USER);
        }
        // Hands back this same object as the data to be exported.
        return this;
    }

    @Override
    public void onNewIniAvailable(Object iniBaumRoot) {
        // nothing.
    }

    public final String getAppName() {
        return appName;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final String getDateString() {
        return dateString;
    }

    public final void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public final String getIpAddress() {
        return ipAddress;
    }

    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public final String getLocalPath() {
        return localPath;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public final String getPc() {
        return pc;
    }

    public final void setPc(String pc) {
        this.pc = pc;
    }

    public final String getUser() {
        return user;
    }

    public final void setUser(String user) {
        this.user = user;
    }

    public final long getVersionUID() {
        return versionUID;
    }

    public final void setVersionUID(long versionUID) {
        this.versionUID = versionUID;
    }

    public final String getWebAddress() {
        return webAddress;
    }

    public final void setWebAddress(String webAddress) {
        this.webAddress = webAddress;
    }

    public final String getFileTyp() {
        return fileTyp;
    }

    public final void setFileTyp(String fileTyp) {
        this.fileTyp = fileTyp;
    }

    public final int getMaschinenNr() {
        return maschineNr;
    }

    public final void setMaschinenNr(int maschineNr) {
        this.maschineNr = maschineNr;
    }

    /**
     * True as soon as setMaschinenNr has stored any value other than the sentinel.
     */
    public boolean istInitialisiertMaschinenNr() {
        return getMaschinenNr() != BAD_MASCHNR;
    }

    /**
     * Compares the nine text and date fields with equals; versionUID and maschineNr take no part.
     * rhs and every compared field of this instance must be non-null, or a NullPointerException
     * follows, while a null field on rhs simply yields false. The date check compares
     * milliseconds, so two exports a moment apart differ.
     */
    public boolean insSeinenWertenGleich(FileDataIni rhs) {
        if (this == rhs) {
            return true;
        }

        boolean istGleich =
            this.appName.equals(rhs.appName) &&
                this.fileTyp.equals(rhs.fileTyp) &&
                this.date.equals(rhs.date) &&
                this.dateString.equals(rhs.dateString) &&
                this.pc.equals(rhs.pc) &&
                this.ipAddress.equals(rhs.ipAddress) &&
                this.user.equals(rhs.user) &&
                this.localPath.equals(rhs.localPath) &&
                this.webAddress.equals(rhs.webAddress);

        return istGleich;
    }

}
