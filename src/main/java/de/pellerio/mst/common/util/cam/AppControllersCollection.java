package de.pellerio.mst.common.util.cam;

import java.util.ArrayList;
import java.util.List;

/**
 * The controllers of all connected applications.
 */
public class AppControllersCollection {

	private final List<AppController> controllers = new ArrayList<AppController>();

	public synchronized void add(AppController controller) {
		controllers.add(controller);
	}

	public synchronized AppController get(int index) {
		return controllers.get(index);
	}

	public synchronized int size() {
		return controllers.size();
	}

	/**
	 * Removes and cleans up the controllers of the application with this id and port.
	 */
	public synchronized void remove(String id, int port) {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			AppController c = controllers.get(i);
			if (c.getPort() == port && c.getApplicationId().equals(id)) {
				controllers.remove(i);
				c.cleanup();
			}
		}
	}

	public synchronized void clear() {
		for (AppController c : controllers) {
			c.cleanup();
		}
		controllers.clear();
	}
}
