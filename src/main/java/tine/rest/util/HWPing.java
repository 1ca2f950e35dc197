/*
 * Probes whether a host answers within a timeout, in milliseconds, and keeps the outcome:
 * checkActive resolves and probes the host, and the getters return what its last call stored.
 */
package tine.rest.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HWPing {
    private String host = null;
    private String status = null;
    private int timeout = 1000;
    private boolean isActive = false;

    public HWPing(String host, int timeout){
        this.host = host;
        this.timeout = timeout;
    }

    public HWPing(String host){
        this.host = host;
    }

    public void checkActive(){
        try{
            isActive = InetAddress.getByName(host).isReachable(timeout);
            // OK only means the probe ran, even when the host did not answer.
            status = "OK";
        } catch (UnknownHostException e){
            // On either failure isActive keeps its previous value, false before any successful
            // probe.
            status = "Host is unknown";
        } catch (IOException e){
            status = "ERROR";
        }
    }

    public String getHost(){
        return this.host;
    }

    public int getTimeout(){
        return this.timeout;
    }

    public boolean isActive(){
        return this.isActive;
    }

    public String getStatus(){
        return this.status;
    }
}
