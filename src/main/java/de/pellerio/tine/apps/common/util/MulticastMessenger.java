/*
 * Listens on a UDP port for multicast datagrams and hands each one to every registered
 * ActionListener, as an ActionEvent whose command string is the packet text. The constructor and
 * setPort call createServer, which opens the socket, joins a group address derived from the local
 * host address and starts a receiving thread bound to that socket. Closing the socket in setPort
 * makes the old thread's receive fail; seeing the socket closed, that thread returns while a new
 * thread serves the new socket. Listeners are called on the receiving thread.
 */
package de.pellerio.tine.apps.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives multicast messages and passes them to the registered action
 * listeners.
 * 
 * 
 * 
 */
public class MulticastMessenger {

	private static final int MAX_CONNECTION_BUFFER = 2048;

	private MulticastSocket socket; /* Multicast Socket */
	private int port;
	private LinkedList<ActionListener> listeners;

	/**
	 * 
	 */
	public MulticastMessenger(int port) {

		this.port = port;
		this.listeners = new LinkedList<ActionListener>();

		this.createServer(port);

	}

	/**
	 * 
	 * @param port
	 */
	void setPort(int port) {
		this.socket.close();
		this.port = port;
		this.createServer(port);
	}

	/**
	 * 
	 * @return
	 */
	int getPort() {
		return this.port;
	}

	/**
	 * Creates the multicast socket, joins the group and starts the receiving
	 * thread.
	 * 
	 * @param port
	 */
	private void createServer(int port) {
		try {
			this.socket = new MulticastSocket(port);
			try {
				// The two constants replace the first two bytes of the local host address; the
				// remaining bytes are kept.
				this.socket.joinGroup(this.buildLocalMulticastAddress((byte) 0xeb, (byte) 0x01));
			}
			catch (IOException ex) {
				// The socket is closed before rethrowing, so no receiving thread is started for
				// it; the exception reaches one of the handlers below.
				this.socket.close();
				throw ex;
			}
			this.handleConnection();
		}
		catch (SocketException ex) {
			System.out.println(ex);
		}
		catch (UnknownHostException ex) {
			System.out.println(ex);
		}
		catch (IOException ex) {
			Logger.getLogger(MulticastMessenger.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Builds a multicast address from the local host address by replacing its
	 * first two bytes.
	 * 
	 * @return
	 */
	private InetAddress buildLocalMulticastAddress(byte multicastAddressSegment4, byte multicastAddressSegment3) {
		try {
			InetAddress ina = InetAddress.getLocalHost();

			byte[] inabytes = ina.getAddress();

			inabytes[0] = (byte) multicastAddressSegment4;
			inabytes[1] = (byte) multicastAddressSegment3;

			return InetAddress.getByAddress(inabytes);
		}
		catch (UnknownHostException ex) {
			System.out.println("buildLocalMulticastAddress(): " + ex);
			return null;
		}
	}

	/**
	 * Starts a thread with an infinite loop receiving packets and passing
	 * their content to the listeners.
	 */
	private void handleConnection() {

		// Captured so the thread keeps reading the socket it was started for even after setPort
		// replaces the field.
		final MulticastSocket s = socket;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				byte[] buffer = new byte[MAX_CONNECTION_BUFFER];

				while (true) {

					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

					try {
						s.receive(packet);

						// Only getLength bytes are decoded with the platform default charset, so
						// leftovers of an earlier, longer packet in the reused buffer are ignored;
						// a datagram longer than the 2048-byte buffer is cut off.
						MulticastMessenger.this.fire(new String(packet.getData(), 0, packet.getLength()));

					}
					catch (IOException ex) {
						// A closed socket ends the thread; other receive errors are printed and
						// the loop continues.
						if (s.isClosed()) {
							return;
						}
						System.out.println("handleConnection(): " + ex);
					}
				}
			}
		}, "Connection Handler");

		t.start();
	}

	/**
	 * 
	 * @param msg
	 */
	private void fire(String msg) {
		ActionEvent ae = new ActionEvent(this, 12345678, msg);

		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during dispatch without disturbing this loop.
		LinkedList<ActionListener> copy;
		synchronized (this.listeners) {
			copy = new LinkedList<ActionListener>(this.listeners);
		}
		for (ActionListener l : copy) {
			l.actionPerformed(ae);
		}
	}

	/**
	 * 
	 * @param actionListener
	 */
	public void addActionListener(ActionListener actionListener) {
		synchronized (this.listeners) {
			this.listeners.add(actionListener);
		}
	}

	/**
	 * 
	 * @param actionListener
	 */
	public void removeActionListener(ActionListener actionListener) {
		synchronized (this.listeners) {
			this.listeners.remove(actionListener);
		}

	}

}
