/*
 * Implements the controller actions for front-end servers: opening a control dialog, restarting
 * and pinging. Each action first builds a watchdog device name from the host (WD_ plus the
 * upper-cased host). It asks ProcessController whether that watchdog exists, first in the SERVICE
 * context and then in the server's own context, and uses it if found. Otherwise the code branches
 * on the OS string: an autoproc daemon over TCP or a DOOCS watchdog for UNIX, a UDP daemon for
 * VxWorks, and a Windows watchdog reached through TINE links otherwise. The ping helpers write
 * failure text and a daemon description into two fields that ping hands back in its Message, so
 * that state carries across calls.
 */
package de.pellerio.tine.apps.fecrc.impl;

import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.beans.TelnetDialog;
import de.pellerio.tine.apps.fecrc.Controller;
import de.pellerio.tine.apps.fecrc.wdog.ProcessController;
import de.pellerio.tine.apps.fecrc.wdog.WatchdogDialog;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.SwingUtilities;

/**
 * Default controller to execute all Controller actions.
 */
public class DefaultController implements Controller {
  private static final int PORT = 3510; // the port on which the autproc is
                                        // listening
  private static final String SERVICE = "SERVICE";

  /**
   * Datagram payloads for the VxWorks daemon on vxwRebootPort: restartVxWorksServer sends the
   * reboot string and pingVxWorks sends the ping string.
   */
  private static final String vxwRebootStr = "HeraConsoleReqVxReboot";
  private static final String vxwPingStr = "Ping";
  private static final int vxwRebootPort = 9010;

  /**
   * Description of the daemon last tried and the reason for the last failure. They are written by
   * ping and its helpers, and also by the alias lookup during restart, and they keep their values
   * between calls.
   */
  private String lastDaemonDescription;
  private String lastDaemonError;

  // ------------------------------------------------------------------------------------------------------
  @Override
  public Message control(final Component owner, final String os, final String context, final String deviceServer,
      final String hostName, final String serverAddress) {
    // The watchdog name is WD_ plus the upper-cased host, e.g. host fec1 gives WD_FEC1; the
    // SERVICE context is queried before the server's context.
    String wdName = "WD_" + hostName.toUpperCase();
    String[] devices = TQuery.getDeviceNames(SERVICE, wdName);

    boolean service = ProcessController.isWatchdog(SERVICE, wdName, devices);
    // useService keeps the result of the SERVICE lookup before service is reused for the context
    // lookup, so the dialog later opens on the context where the watchdog was found.
    final boolean useService = service;
    if (!service) {
      devices = TQuery.getDeviceNames(context, wdName);
      service = ProcessController.isWatchdog(context, wdName, devices);
    }

    // devices holds the name list of whichever context was queried last.
    if (service) {
      String wdServer = wdName;
      TSrvEntry tse = new TSrvEntry(deviceServer, context);
      final String fecName = tse.getFecName();

      // When the first device is not the host's own watchdog, the loop scans from index 1 and
      // keeps the last name starting with the watchdog name (case-insensitive), stopping once a
      // name equal to the FEC name is met; with no match devices[0] stays. E.g. devices {A,
      // WD_FEC1_X, FECN} and FEC name FECN yields WD_FEC1_X.
      if (!devices[0].equalsIgnoreCase(wdName)) {
        // selected device has not a master watchdog on board
        // search for the watchdog with the same FEC name
        wdServer = devices[0];
        String wdLow = wdName.toLowerCase();
        for (int i = 1; i < devices.length; i++) {
          if (devices[i].toLowerCase().startsWith(wdLow))
            wdServer = devices[i];

          if (devices[i].equalsIgnoreCase(fecName))
            break;
        }
      }
      // The lambda below needs an effectively final copy of the chosen watchdog server.
      final String hostToUse = wdServer;
      // The dialog is built and shown on the Swing event thread, and control returns its success
      // Message without waiting for the dialog.
      SwingUtilities.invokeLater(() -> {
        final WatchdogDialog gui = new WatchdogDialog(useService ? SERVICE : context, hostToUse, fecName);
        gui.setLocationRelativeTo(owner);
        gui.setVisible(true);
      });
    } else if (os.toLowerCase().startsWith("vxworks") || os.toLowerCase().startsWith("vms")) {
      TelnetDialog telnet = new TelnetDialog();
      telnet.showDialog(hostName);
    } else {
      // search for the name of the TINE winDog server
      String sName = null;
      // Looks for a SERVICE device server named either the bare host or host_WD, both compared in
      // upper case; the first match wins and null entries are skipped.
      String svN = hostName.toUpperCase();
      String serv = (hostName + "_WD").toUpperCase();
      String[] servers = TQuery.getDeviceServers(SERVICE);
      if (servers != null) {
        for (int i = 0; i < servers.length; i++) {
          if (servers[i] == null) continue;
          if (svN.equals(servers[i].toUpperCase()) || serv.equals(servers[i].toUpperCase())) {
            sName = servers[i];
            break;
          }
        }
      }
      // On UNIX the host name is used as server name whatever the search found, so only non-UNIX
      // systems fail when no watchdog server was found.
      if (os.toLowerCase().startsWith("unix"))
        sName = hostName;
      if (!os.toLowerCase().startsWith("unix") && sName == null)
        return new Message("There is no Watchdog running on server '" + deviceServer + "'.", null, null, false);
      WatchDogDialog client = new WatchDogDialog();
      // A non-null string from showDialog is error text and is wrapped into a failed Message.
      String message = client.showDialog(owner, os, context, serverAddress, sName);
      if (message != null)
        return new Message("Error connecting to remote server '" + deviceServer + "'.\n" + message, null, null, false);
    }
    return new Message("Successful", null, null, true);
  }

  // ------------------------------------------------------------------------------------------------------
  private int restartVxWorksServer(String serverAddress) throws IOException {
    // Sends the reboot string once by UDP and waits up to one second for any reply, received into
    // the same packet. It returns 0 when a reply came and -1 on timeout or another receive error;
    // failures in address resolution or sending propagate as IOException.
    int ret = -1;
    try (DatagramSocket sck = new DatagramSocket();) {
      final InetAddress iaddr = InetAddress.getByName(serverAddress);
      InetSocketAddress addr = new InetSocketAddress(iaddr, vxwRebootPort);
      DatagramPacket p = new DatagramPacket(vxwRebootStr.getBytes(), 0, vxwRebootStr.length(), addr);
      sck.send(p);
      try {
        sck.setSoTimeout(1000);
        sck.receive(p);
        ret = 0;
      } catch (Exception any) {
        ret = -1;
      }
    }
    return ret;
  }

  // ------------------------------------------------------------------------------------------------------
  /** Restart the server referenced by the context and the device server */
  public int restartDoocsServer(final String context, String deviceServer, String hostName) {
    int cc = 0;
    // Addresses the DOOCS watchdog entry as /context/HOST.WATCH/SVR.server, e.g. context TEST,
    // host fec1 and server S give /TEST/FEC1.WATCH/SVR.S.
    final String devName = "/" + context + "/" + hostName.toUpperCase() + ".WATCH/SVR." + deviceServer;
    boolean[] bv = { true };

    // STOP and then START are sent, each carrying a single boolean true with a 500 ms timeout; the
    // START result replaces the STOP one in cc, so the START completion code is returned.
    TLink lnk = new TLink(devName, "STOP", null, new TDataType(bv), 3);
    cc = lnk.executeAndClose(500);

    lnk = new TLink(devName, "START", null, new TDataType(bv), 3);
    cc = lnk.executeAndClose(500);
    return cc;
  }

  @Override
  public Message restart(final Component owner, final String os, final String context, final String deviceServer,
      String hostName, final String serverAddress) {
    // Without a resolvable FEC name neither a watchdog process nor a daemon can be addressed, so
    // the restart ends here.
    TSrvEntry tse = new TSrvEntry(deviceServer, context);
    String fecName = tse.getFecName();
    if (fecName == null)
      return new Message("Cannot resolve FEC name for '/" + context + "/" + deviceServer + "'.", null, null, false);

    String wdName = "WD_" + hostName.toUpperCase();
    // A watchdog in SERVICE takes precedence over one in the server's own context.
    boolean service = ProcessController.isWatchdog(SERVICE, wdName, null);
    if (service || ProcessController.isWatchdog(context, wdName, null)) {
      // restart due to winDog
      int handle = ProcessController.restartProcess(service ? SERVICE : context, wdName, fecName);
      // restartProcess returns a completion code: 0 is success, 35 gets a dedicated not-configured
      // message, and any other code is turned into text by TErrorList.
      if (handle == 0)
        return new Message("Restart completed on '" + fecName + "'.", null, null, true);
      if (handle == 35)
        return new Message("The process '" + fecName
            + "' is not configured on this watchdog.\nOpen the watchdog control dialog to see the monitored processes.",
            null, null, false);
      else
        return new Message(
            "Error restarting the process '" + fecName + "': " + TErrorList.toString(handle), null, null, false);
    } else {
      // restart without winDog
      if (os.startsWith("UNIX")) {
        try {
          // DOOCS servers (equipment module DCSEQM) are restarted through their DOOCS watchdog;
          // other UNIX servers through the autoproc daemon on PORT.
          if (tse.getEqmName().compareTo("DCSEQM") == 0) {
            // stop and start the DOOCS server through its watchdog
            int cc;
            if ((cc = restartDoocsServer(context, deviceServer, hostName)) != 0)
              return new Message(
                  "Restart failed on '" + fecName + ": " + TErrorList.toString(cc) + "'.", null, null, false);
            else
              return new Message("Restart completed on '" + fecName + "'.", null, null, true);
          }
          // Sends "restart <fec>" in lower case and drains the reply up to a line holding only "."
          // or the end of the stream. The reply text is not inspected, so any finished exchange
          // counts as success; connection and IO errors reach the catch below.
          try (Socket s = new Socket(serverAddress, PORT);
              BufferedReader rx = new BufferedReader(new InputStreamReader(s.getInputStream()));
              PrintWriter tx = new PrintWriter(s.getOutputStream(), true);) {
            tx.println("restart " + fecName.toLowerCase());
            String rxBuffer;
            // read until the "." terminator or the end of the stream
            do {
              rxBuffer = rx.readLine();
            } while (rxBuffer != null && !rxBuffer.equals("."));
          }
          return new Message("Restart completed on '" + fecName + "'.", null, null, true);
        } catch (Exception e) {
          return new Message("Restart failed on '" + fecName + "'.\n" + e.getMessage(), null, null, false);
        }
      }
      // Only an exception from resolving or sending marks failure here; a missing reply still
      // reports completion.
      if (os.startsWith("VXW")) {
        try {
          restartVxWorksServer(serverAddress);
          return new Message("Restart completed on '" + fecName + "'.", null, null, true);
        } catch (Exception e) {
          return new Message("Restart failed on '" + fecName + "'.\n" + e.getMessage(), null, null, false);
        }
      }

      // no TINE watchdog found, restart the server through the windows watchdog
      // using its process alias
      String devName = null;
      // Any other OS, e.g. WIN, falls through to the Windows watchdog, addressed as
      // /SERVICE/HOST_WD/#0 with the upper-cased host.
      hostName = hostName.toUpperCase();
      devName = "/SERVICE/" + hostName + "_WD/#0";

      TLink lnk;
      int stopEx;
      int startEx;

      try {
        // fecName is replaced by the watchdog's process alias, which may differ from the FEC name
        // when it was found by command line match; a null alias or any exception ends the restart
        // with the same message.
        fecName = getWin32WatchdogAlias(serverAddress, fecName, hostName);
        if (fecName == null)
          return new Message("There is no Windows Watchdog running on server '" + deviceServer + "'.", null, null, false);

        // send STOP command
        lnk = new TLink(devName, "STOP", null, new TDataType(fecName), (short) 2);
      } catch (Exception e) {
        return new Message("There is no Windows Watchdog running on server '" + deviceServer + "'.", null, null, false);
      }
      // Each call uses a 1000 ms timeout, and the last error text is read before close so it
      // belongs to that call; START is sent even when STOP failed.
      stopEx = lnk.execute(1000);
      String sts_stop = lnk.getLastError();
      lnk.close();

      // send START command
      lnk = new TLink(devName, "START", null, new TDataType(fecName), (short) 2);
      startEx = lnk.execute(1000);
      String sts_start = lnk.getLastError();
      lnk.close();

      // The four combinations of the two codes select the message; the alias is reported because
      // that is the name the watchdog was given.
      if (stopEx == 0 && startEx == 0)
        return new Message("'" + deviceServer + "' successfully restarted.", null, null, true);
      else if (stopEx != 0 && startEx == 0)
        return new Message("There was an error when trying to stop the server '" + deviceServer + "' (alias: " + fecName
            + ").\n" + "TINE message: " + sts_stop, null, null, false);
      else if (startEx != 0 && stopEx == 0)
        return new Message("There was an error when trying to start the server '" + deviceServer + "' (alias: " + fecName
            + ").\n" + "TINE message: " + sts_start, null, null, false);
      else
        return new Message("There was an error during restart of the server '" + deviceServer + "' (alias: " + fecName
            + ").\n" + "TINE messages: " + sts_stop + " (STOP); " + sts_start + " (START)", null, null, false);
    }

  }

  @Override
  public Message ping(String os, String context, String deviceServer, String serverAddress, String hostname) {
    TSrvEntry tse = new TSrvEntry(deviceServer, context);
    String fecName = tse.getFecName();
    // The failure text is passed both as message and as error detail.
    if (fecName == null) {
      lastDaemonDescription = "unknown";
      lastDaemonError = "Cannot resolve FEC name for '/" + context + "/" + deviceServer + "'.";
      return new Message(this.lastDaemonError, this.lastDaemonError, this.lastDaemonDescription, false);
    }

    String wdName = "WD_" + hostname.toUpperCase();
    // A watchdog server itself is not pinged; deviceServer must equal WD_HOST exactly, case
    // included.
    if (wdName.equals(deviceServer))
      return new Message("Ping aborted", "none", "is a TINE Watchdog Server", false);

    boolean service = ProcessController.isWatchdog(SERVICE, wdName, null);
    if (service || ProcessController.isWatchdog(context, wdName, null)) {
      // ping due to winDog
      lastDaemonDescription = "Watchdog TINE Server";
      // pingWatchdog sets lastDaemonError only on failure, which is why the success Message passes
      // null as error.
      if (pingWatchdog(service ? SERVICE : context, wdName, fecName))
        return new Message("Ping completed on '" + fecName + "'.", null, lastDaemonDescription, true);
      else
        return new Message("Ping failed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, false);
    } // end if service
    else {
      // ping without winDog
      try {
        // Cleared so that a success Message carries no text from an earlier ping; the helpers
        // overwrite it only on failure.
        lastDaemonError = "";
        if (os.startsWith("VXW")) {
          lastDaemonDescription = "vxworks" + " restart daemon";
          if (pingVxWorks(serverAddress))
            return new Message("Ping completed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, true);
          else
            return new Message("Ping failed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, false);
        } else if (os.startsWith("WIN") || os.startsWith("JAVA")) {
          lastDaemonDescription = "windows watchdog server";
          if (pingWin32(serverAddress, fecName, hostname))
            return new Message("Ping completed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, true);
          else
            return new Message("Ping failed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, false);
        } else if (os.startsWith("UNIX")) {
          if (tse.getEqmName().compareTo("DCSEQM") == 0) {
            // check if the DOOCS server is running on a DOOCS FEC
            lastDaemonDescription = "doocs watchdog server";
            if (pingDoocs(context, deviceServer, fecName, hostname))
              return new Message("Ping completed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, true);
            else
              return new Message("Ping failed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, false);
          } else {
            // check if the autoproc needs to be contacted to get the status
            lastDaemonDescription = "autoproc";
            if (pingUnix(serverAddress, fecName)) {
              return new Message("Ping completed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, true);
            } else
              return new Message("Ping failed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, false);
          }
        } else {
          // Unrecognised OS strings fail without any network contact.
          lastDaemonDescription = "unknown";
          lastDaemonError = "no known daemon for " + fecName + " with OS " + os;
          return new Message("Ping failed on '" + fecName + "'.", lastDaemonError, lastDaemonDescription, false);
        }
      } catch (Exception e) {
        // Exceptions from the helpers, e.g. host resolution or TINE link setup, become a failed
        // Message that keeps the description set before the call.
        lastDaemonError = "Ping failed on '" + fecName + " : " + e.getMessage();
        return new Message("Ping failed on '" + fecName + "'.\n" + e.getMessage(), lastDaemonError, lastDaemonDescription,
            false);
      }
    }
  }

  /**
   * @param serverAddress - the IP address or host name of the device
   * @return - true if the device is alive and in the running state
   */
  private boolean pingVxWorks(final String serverAddress) throws Exception {
    // Sends the ping string by UDP to the daemon port and waits up to one second. The reply lands
    // in the same packet, whose buffer only holds the ping string's length and whose length
    // receive sets to the bytes read; an answer of ok or live in any case means alive.
    try (DatagramSocket sck = new DatagramSocket();) {
      final InetAddress iaddr = InetAddress.getByName(serverAddress);
      InetSocketAddress addr = new InetSocketAddress(iaddr, vxwRebootPort);
      DatagramPacket p = new DatagramPacket(vxwPingStr.getBytes(), 0, vxwPingStr.length(), addr);
      sck.send(p);

      try {
        sck.setSoTimeout(1000);
        sck.receive(p);
        String s = new String(p.getData(), p.getOffset(), p.getLength());
        if (s.equalsIgnoreCase("ok") || s.equalsIgnoreCase("live"))
          return true;
        else {
          lastDaemonError = "no response from daemon at " + serverAddress;
          return false;
        }
      } catch (Exception receiveFailure) {
        // Timeouts end here, with the socket exception text as the error.
        lastDaemonError = receiveFailure.getMessage();
        return false;
      }
    }
  }

  /**
   * A helper method that looks up the windows watchdog alias of the given FEC
   * 
   * @param serverAddress - the IP address or host name of the device
   * @param fecName - the name of the FEC
   * @param hostName - the host name of the normal device server host
   */
  private String getWin32WatchdogAlias(String serverAddress, final String fecName, String hostName) throws Exception {
    String devName = null;
    // Without a host name it comes from reverse lookup of the address, cut before the first dot
    // and upper-cased.
    if (hostName == null) {
      hostName = InetAddress.getByName(serverAddress).getHostName();
      int didx = hostName.indexOf('.');
      hostName = hostName.substring(0, didx);
      hostName = hostName.toUpperCase();
    }
    String serv = hostName + "_WD".toUpperCase();
    devName = "/" + SERVICE + "/" + serv + "/#0";
    // First strategy: read up to 32 aliases from the watchdog; if the FEC name is among them
    // (case-insensitive), it is its own alias. An empty FEC name skips this check.
    NAME64[] fecs = new NAME64[32];
    TLink lnk = new TLink(devName, "ALIASLIST", new TDataType((TCompoundDataObject[]) fecs), null, (short) 1);
    int cc = lnk.executeAndClose(500);
    if (cc == 0 && fecName.length() > 0) {
      for (NAME64 fec : fecs) {
        if (fec.getName().compareToIgnoreCase(fecName) == 0)
          return fecName;
      }
    }
    // Second strategy: read the command line of the first server on the FEC into a 256-char buffer
    // and match it against the watchdog's process list.
    String[] srvs = TQuery.getServersOnFec(fecName);
    char[] cmdlin = new char[256];
    if (srvs == null || srvs.length == 0) {
      lastDaemonError = "no servers found on FEC " + fecName;
      return null;
    }
    TLink plnk = new TLink(srvs[0], "SRVCMDLINE", new TDataType(cmdlin), null, (short) 1);
    cc = plnk.executeAndClose();
    String cmdLine = new String(cmdlin);
    // The whole buffer is turned into a string, so trailing NUL chars stay in cmdLine; trim drops
    // them before the comparison with unknown.
    if (cc == 0 && cmdLine.trim().compareToIgnoreCase("unknown") != 0) {
      // try to match the command line using known winDog aliases
      byte[] proclstbytes = new byte[8192];
      lnk = new TLink(devName, "PROCLIST", new TDataType(proclstbytes), null, (short) 1);
      cc = lnk.executeAndClose(500);
      if (cc != 0) {
        lastDaemonError = TErrorList.toString(cc) + " - watchdog does not have " + fecName
            + " as a process alias and proc list unavailable";
        return null;
      }

      // Splits at the first space into executable and arguments, e.g. "srv.exe -p 5" gives exe
      // "srv.exe" and args "-p 5"; a line with no space gives null args.
      int p = cmdLine.indexOf(' ');
      String exe = (p < 0 ? cmdLine.trim() : cmdLine.substring(0, p).trim());
      String args = (p < 0 ? null : cmdLine.substring(p).trim());
      String proclststr = new String(proclstbytes);
      if (proclststr.length() > 0) {
        // Records are separated by carriage returns and fields by commas; the first field holds
        // the executable and then the arguments between the first and last single quote, and the
        // second field holds the alias. E.g. "srv.exe '-p 5',SRV1" gives pexe srv.exe, pargs -p 5
        // and alias SRV1; records without a quote are skipped.
        String[] procs = proclststr.split("\r");
        for (String s : procs) {
          String[] infs = s.split(",");
          p = infs[0].indexOf('\'');
          if (p < 0)
            continue;
          int pl = infs[0].lastIndexOf('\'');
          String pexe = infs[0].substring(0, p).trim();
          String pargs = infs[0].substring(p + 1, pl).trim();
          // The first record whose executable and arguments both match case-insensitively returns
          // its alias.
          if (pexe.compareToIgnoreCase(exe) == 0) {
            if (pargs == null && args == null)
              return infs[1];
            if ((pargs != null && args == null) || (args != null && pargs == null))
              continue;
            if (args.compareToIgnoreCase(pargs) == 0)
              return infs[1];
          }
        }
      }
      lastDaemonError = "watchdog does not have " + fecName + " as a process alias and there is no matching command line";
      return null;
    } else {
      // cc is the SRVCMDLINE code here, or 0 when the command line read unknown.
      lastDaemonError = TErrorList.toString(cc) + " - watchdog does not have " + fecName
          + " as a process alias and command line unavailable";
      return null;
    }
  }

  /**
   * @param serverAddress - the IP address or host name of the device
   * @param fecName - the name of the FEC
   * @param hostName - the host name of the normal device server host
   * @return - true if the device is alive and in the running state
   */
  private boolean pingWin32(String serverAddress, String fecName, String hostName) throws Exception {
    // Alive here means the watchdog knows an alias for the FEC; the process state itself is not
    // read.
    return (getWin32WatchdogAlias(serverAddress, fecName, hostName) != null);
  }

  /**
   * @param serverAddress - the IP address or host name of the device
   * @param fecName - the name of the FEC
   * @return - true if the device is alive and in the running state
   */
  private boolean pingUnix(String serverAddress, String fecName) throws Exception {
    // Asks autoproc for its list with ls and reads at most 100 lines, stopping at "." or end of
    // stream. A line containing the FEC name as given or in lower case counts as managed, and the
    // socket closes on return with any further lines unread.
    String[] rxProcs = new String[100];
    try {
      try (Socket s = new Socket(serverAddress, PORT);
          BufferedReader rx = new BufferedReader(new InputStreamReader(s.getInputStream()));
          PrintWriter tx = new PrintWriter(s.getOutputStream(), true);) {
        tx.println("ls");

        boolean found = false;
        String lcFecName = fecName.toLowerCase();

        for (int i = 0; i < 100; i++) {
          // read port and search for the fec name
          rxProcs[i] = rx.readLine();
          if ((rxProcs[i] == null) || rxProcs[i].equals("."))
            break;

          if (rxProcs[i].contains(fecName) || rxProcs[i].contains(lcFecName)) {
            found = true;
            break;
          }
        }

        if (!found) {
          lastDaemonError = "autoproc is not managing the process " + fecName;
          return false;
        } else
          return true;

      }
    } catch (Exception e) {
      // Connection and read failures are reported as false rather than thrown.
      lastDaemonError = "could not contact autoproc: " + e.getMessage();
      return false;
    }
  }

  /**
   * A helper method that checks whether the DOOCS watchdog reports a process id
   * for the server
   * 
   * @param context - the context to search at
   * @param deviceServer - the deviceServer to test against
   * @param fecName - the name of the FEC
   * @param hostName - the host name of the normal device server host
   */
  private boolean pingDoocs(final String context, String deviceServer, String fecName, String hostName) {
    final String devName = "/" + context + "/" + hostName.toUpperCase() + ".WATCH/SVR." + deviceServer;

    // A successful read of the PID property means the DOOCS watchdog knows the server; the PID
    // value itself is not checked.
    int[] pid = new int[1];
    TLink lnk = new TLink(devName, "PID", new TDataType(pid), null, (short) 1);
    int cc = lnk.executeAndClose(500);

    if (cc != 0) {
      lastDaemonError = "DOOCS watchdog server and process target" + devName + " : " + TErrorList.toString(cc);
    }

    return (cc == 0);
  }

  /**
   * A helper method that validates whether the process is alive
   * 
   * @param context - the context to search at
   * @param wdServer - the name of the winDog
   * @param process - the name of the process
   */
  private boolean pingWatchdog(String context, String wdServer, String process) {
    // Reads the process Status from /context/watchdog/process with a 1000 ms timeout.
    StringBuilder buiName = new StringBuilder(100);
    String fullName = buiName.append('/').append(context).append('/').append(wdServer).append('/').append(process)
        .toString();
    int[] val = new int[1];
    TLink link = new TLink(fullName, "Status", new TDataType(val), null, (short) 1);
    int handle = link.executeAndClose(1000);

    // Completion code 35 is reported as a process the watchdog does not manage.
    if (handle == 35) {
      lastDaemonError = "Process '" + process + "' is not managed by the watchdog.";
      return false;
    }

    if (handle == 0) {
      // Bit 0 of the status word means running, e.g. status 3 is running and status 2 is not.
      if ((val[0] & 0x0001) == 1)
        return true;
      else {
        lastDaemonError = "Process '" + process + "' is currently not running.";
        return false;
      }
    }

    // Other completion codes are turned into text by TErrorList.
    lastDaemonError = TErrorList.toString(handle);
    return false;
  }

}
