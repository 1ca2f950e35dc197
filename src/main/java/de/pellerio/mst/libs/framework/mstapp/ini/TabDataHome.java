package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.tabellendaten.AlleTabellen;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.Tabelle;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class TabDataHome {

    public static final String SERVICE_NAME = "TabData";

    /**
     * @see #createDefaultTabelle()
     */
    private static final Tabelle DEFAULT_TABELLE = createDefaultTabelle();

    private static final String SERVERNAME = "webserver.example";
    private static final String HTTP_BASE_ADDRESS = "http://" + SERVERNAME + "/";
    private static final String HTTP_SRV_ADDRESS = "Petra3XML";
    private static final String HTTP_ROOT_HUMAN = HTTP_BASE_ADDRESS + "TabellenDatenForm.htm";

    // default credentials for HTTP authentication
    static {
        // Runs once, on first use of this class, and sets the process-wide default Authenticator,
        // replacing any earlier one. These credentials then answer only HTTP authentication
        // requests from SERVERNAME.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (!SERVERNAME.equalsIgnoreCase(getRequestingHost())) {
                    return null;
                }
                return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
            }
        });
    }

    public final static String getServerName() {
        return SERVERNAME;
    }

    public final static String getHttp_Base_Address() {
        return HTTP_BASE_ADDRESS;
    }

    public final static String getHTTP_SRV_ADDRESS() {
        return HTTP_SRV_ADDRESS;
    }

    public static final String getHTTP_Root_Human() {
        return HTTP_ROOT_HUMAN;
    }

    public static final String calcWebAddress(String abfrage) {
        return HTTP_BASE_ADDRESS + HTTP_SRV_ADDRESS + "?SQL=" + abfrage;
    }

    public static boolean isReachable() {
        return WebHome.isReachable(getServerName());
    }

    /**
     * Simple expose of IOMgr.
     * -> if all text-files do not exist use the default Tabelle
     *
     * @return Tabelle
     */
    public static Tabelle getTabelleImplementation(String tabId) {

        XMLUtil.checkIsCalledByClass(AlleTabellen.class.getName());

        // DEFAULT_TABELLE is the fallback used when no text files exist; the cast below expects
        // the reader to return a Tabelle.
        ABaseData<? extends IIniFileRoot> baseData = new BaseDataForTabelle<>(tabId, DEFAULT_TABELLE);
        IniFileIOMgr fileIOMgr = new IniFileIOMgr(baseData, null);
        IIniFileRoot result = fileIOMgr.read();
        return (Tabelle) result;
    }

    /**
     * The default root of a Tabelle, typed with {@link String}.
     */
    @SuppressWarnings("unchecked")
    static Tabelle createDefaultTabelle() {
        return new Tabelle("[[[defaultTabelle]]]");
    }
}
