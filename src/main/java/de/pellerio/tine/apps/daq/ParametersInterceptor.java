package de.pellerio.tine.apps.daq;

import com.cosylab.util.DateSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Used to setup and shutdown the parameters interceptor, a mechanism used by other programs to supply the DAQ
 * browser with parameters without the user's interaction.
 *
 */
public class ParametersInterceptor {
    private final DAQService service;
    private final ListenerThread listener;

    /**
     * Daemon thread, so it does not keep the JVM alive on exit.
     */
    public class ListenerThread extends Thread {
        protected ServerSocket serverSocket;
        private boolean keepRunning = true;

        public ListenerThread(ServerSocket serverSocket) {
            super("Parameters Interceptor");
            this.serverSocket = serverSocket;
            this.setDaemon(true);
        }

        /**
         * Waits for clients to connect and reads a line of parameters from each.
         */
        @Override
        public void run() {
            // The loop ends after shutdown(): closing the socket makes accept() throw
            // SocketException, and the flag is then false.
            while (keepRunning) {
                try {
                    Socket clientSocket = serverSocket.accept();
                    // Closing the reader closes the socket's input stream and thereby the client
                    // socket, also on the continue below.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket
                            .getInputStream()))) {
                        // readLine() returns null if the client closes without sending a line;
                        // trim() then throws, and the exception is reported below.
                        String line = in.readLine().trim();
                        if (line.length() == 0) {
                            continue;
                        }
                        // expected format: channel1,channel2,...[|second argument[|timestamp]]
                        String[] lines = line.split("[|]");
                        if (lines.length > 1) {
                            if (lines.length > 2) {
                                try {
                                    long t = Long.parseLong(lines[2]);
                                    // Selects a window of 15 seconds either side of the
                                    // millisecond timestamp: t = 100000 gives 85000 to 115000.
                                    service.setSelectedDateSpan(new DateSpan(new Date(t - 15000l), new Date(t + 15000l)));
                                } catch (NumberFormatException ex) {
                                }
                            }
                            // A timestamp that is not a number is ignored, but the channels are
                            // still added.
                            service.addChannels(lines[0].split(","), true, lines[1]);
                        } else {
                            service.addChannels(lines[0].split(","), true, null);
                        }
                    } catch (Exception e) {
                        service.reportException(e);
                    }
                } catch (SocketException ex) {
                    // means that serverSocket has been closed:
                } catch (Exception ex) {
                    // Other failures are reported and the loop keeps accepting.
                    service.reportException(ex);
                }
            }
        }

        /**
         * Shutdown this listener
         */
        synchronized void shutdown() {
            // Cleared before closing, so the loop exits once accept() fails.
            keepRunning = false;
            try {
                serverSocket.close();
            } catch (IOException ioex) {
            }

        }
    }

    /**
     * Creates a new instance of ParametersInterceptor and starts listening.
     * 
     * @param port
     *            the port to listen
     * @param service
     *            the service to where the call-backs go
     * @throws IOException
     *             if the interceptor cannot be started
     */
    public ParametersInterceptor(int port, DAQService service) throws IOException {
        this.service = service;
        // Bound to the loopback address only, so only local processes can connect; fails with
        // IOException if the port is taken.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener = new ListenerThread(server);
        listener.start();
    }

    /**
     * Shut the interceptor and the thread.
     */
    public void shutDown() {
        listener.shutdown();
    }
}
