/*
 * Places a persistent access lock on LxSineServer in the TEST context through the link factory,
 * passing 60 as the last argument, then keeps the process running in one-second sleeps until it
 * exits; the callback does nothing.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.client.TLinkFactory;

public class AccessLockLinkTest implements TLinkCallback {

	int[] outputBuffer = new int[1];
	private static final int ARRAY_SIZE = 1;

	/**
	 * The main method: sets a persistent access lock on TEST - LxSineServer
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {

		TLinkFactory.debugLevel = 2;

		TLinkFactory.setAccessLock("TEST", "LxSineServer", TLinkFactory.AccessLockType.LOCK_PERSISTENT, 60);
		int i = 0;
		try {
			// The check reads i before incrementing it, so the values 0 to 999 each sleep once and
			// the loop breaks at 1000, about 1000 seconds in all.
			while (true) {
				if (i++ >= 1000) {
					break;
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}

		System.exit(0);
	}

	@Override
	public void callback(TLink link) {

	}
}
