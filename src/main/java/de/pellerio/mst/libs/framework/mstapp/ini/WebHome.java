/*
 * Builds HTTP addresses on a fixed web server and checks whether a host answers. The address
 * methods only join strings, and calcServerName goes the other way, taking the host out of a full
 * URL. isReachable resolves the name, then probes it with InetAddress.isReachable for up to
 * PINGTIMEOUT milliseconds.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class WebHome {
    private static final String SERVERNAME = "webserver.example";
    private static final String HTTP_BASE_ADDRESS = "http://" + SERVERNAME + "/";
    private static final int PINGTIMEOUT = 5000;

    public final static String getHttp_Base_Address() {
        return HTTP_BASE_ADDRESS;
    }

    public final static String getServerName() {
        return SERVERNAME;
    }

    /**
     * Uses appName as the file name too: srvName "s", appName "a" and suffix ".jnlp" give the base
     * address followed by "s/a/a.jnlp".
     */
    public final static String calcWebAddress(String srvName, String appName, String suffix) {
        return calcWebAddress(srvName, appName, appName, suffix);
    }

    public final static String calcWebAddress(String srvName, String appName, String fileName, String suffix) {
        return getHttp_Base_Address() + srvName + "/" + appName + "/" + fileName + suffix;
    }

    public static boolean isReachable() {
        return isReachable(getServerName());
    }

    public static boolean isReachable(String serverName) {
        // Stays false unless the probe succeeds, so an unknown host and an IO failure both give
        // false, each logged to its own logger.
        boolean retVal = false;
        InetAddress inetAddress = null;

        try {
            inetAddress = InetAddress.getByName(serverName);
            try {
                retVal = inetAddress.isReachable(PINGTIMEOUT);
            } catch (IOException ex) {
                Logger.Netzwerk.error("'isReachable' @ WebAddress: '" + serverName + "' problem:", ex);
            }
        } catch (UnknownHostException ex) {
            Logger.SWFW.error("Unknown WebAddress: '" + serverName + "'.", ex);
        }

        return retVal;
    }

    public static String calcServerName(String webAddress) throws MalformedURLException {
        URL url = new URL(webAddress);
        return url.getHost();
    }
}
