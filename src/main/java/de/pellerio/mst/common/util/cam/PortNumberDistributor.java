package de.pellerio.mst.common.util.cam;

/**
 * Hands out the port numbers first .. first+count-1 to the managed applications. A port is
 * reserved for a launch and assigned when the application connects; unget frees it again.
 */
public class PortNumberDistributor {

	private static final int FREE = 0;
	private static final int RESERVED = 1;
	private static final int ASSIGNED = 2;

	private final int first;
	private final int[] states;

	public PortNumberDistributor(int first, int count) {
		this.first = first;
		this.states = new int[count];
	}

	/**
	 * @return the lowest free port, now reserved, or -1 if none is left.
	 */
	public synchronized int reserve() {
		return take(RESERVED);
	}

	/**
	 * Assigns the preferred port if it lies in the range and no connected application holds it (a
	 * reserved port is taken over). Otherwise the lowest free port is assigned.
	 * 
	 * @return the assigned port, or -1 if none is left.
	 */
	public synchronized int assign(int preferred) {
		if (inRange(preferred) && states[preferred - first] != ASSIGNED) {
			states[preferred - first] = ASSIGNED;
			return preferred;
		}
		return take(ASSIGNED);
	}

	/**
	 * Frees a port; ports outside the range are ignored.
	 */
	public synchronized void unget(int port) {
		if (inRange(port)) {
			states[port - first] = FREE;
		}
	}

	public synchronized void clear() {
		for (int i = 0; i < states.length; i++) {
			states[i] = FREE;
		}
	}

	private boolean inRange(int port) {
		return port >= first && port < first + states.length;
	}

	private int take(int newState) {
		for (int i = 0; i < states.length; i++) {
			if (states[i] == FREE) {
				states[i] = newState;
				return first + i;
			}
		}
		return -1;
	}
}
