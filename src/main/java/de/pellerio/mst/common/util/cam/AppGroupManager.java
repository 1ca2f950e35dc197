/*
 * Holds an ordered list of application groups, builds it from the group elements of a DOM node
 * list, and saves the groups in order through an IndentFileWriter. It also keeps a selected-group
 * index for callers. Once setControllers and setConnectionManager have been called, each
 * connection event is first matched to a controller. The group entries are then updated in a task
 * queued through ConnectionManager.invokeLater. On connect, matching entries get that controller
 * and are marked running; on disconnect or timeout, entries with the event's port are marked
 * stopped.
 */
package de.pellerio.mst.common.util.cam;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class AppGroupManager {

	/**
	 * Groups in insertion order. The index returned by add, the index taken by getGroup and
	 * remove, and the selected index all refer to positions in this list.
	 */
	private final LinkedList<AppGroup> appGroups;
	private String configFileName;
	private ConnectionManager connectionManager;
	private AppControllersCollection appControllers;
	/**
	 * Position in appGroups, 0 until set. Adding or removing groups does not adjust it.
	 */
	private int selectedGroupIndex;
	

	public AppGroupManager() {
		configFileName = "";
		appGroups = new LinkedList<AppGroup>();
	}
	
	/**
	 * Sets this manager as the owner before appending, then returns the new position, e.g. 0 for
	 * the first group added.
	 */
	public int add(AppGroup appGroup) {
		appGroup.setOwner(this);
		this.appGroups.add(appGroup);
		return this.appGroups.size() - 1;
	}

	public int size() {
		return this.appGroups.size();
	}

	public AppGroup getGroup(int index) {
		return this.appGroups.get(index);
	}

	/**
	 * Case-insensitive linear search that returns the first match, or null if there is none. With
	 * duplicate names, later groups are never found by name.
	 */
	public AppGroup getGroup(String name) {
		for (int i = 0; i < this.appGroups.size(); i++) {
			if (getGroup(i).getName().equalsIgnoreCase(name))
				return getGroup(i);
		}
		return null;
	}

	/**
	 * Sums the running counts of the groups, giving 0 when there are no groups.
	 */
	int getRunningApplicationCount() {
		int cnt = 0;
		for (int i = 0; i < this.size(); i++) {
			cnt += this.getGroup(i).getRunningApplicationCount();
		}
		return cnt;
	}

	public String getConfigFileName() {
		return this.configFileName;
	}

	void save(IndentFileWriter ifw) {
		for (int i = 0; i < this.size(); i++) {
			this.getGroup(i).save(ifw);
		}
	}

	/**
	 * Clears the existing groups first, then adds one group for each child element tagged group
	 * (in any case), in document order. Text nodes and other elements are skipped.
	 */
	void load(NodeList children) {
		this.appGroups.clear();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element el = (Element) node;
				if (el.getTagName().equalsIgnoreCase("group"))
					createGroup(el);
			}
		}
	}

	void remove(int selectedIndex) {
		this.appGroups.remove(selectedIndex);
	}

	void setSelectedGroupIndex(int selectedIndex ){
		this.selectedGroupIndex = selectedIndex;
	}
	
	int getSelectedGroupIndex() {
		return this.selectedGroupIndex;
	}
	
	/**
	 * Returns null only for an empty list. Otherwise the stored index must still lie inside the
	 * list, since LinkedList.get throws for positions outside it.
	 */
	AppGroup getSelectedGroup() {
		if(this.size() < 1)
			return null;
		return getGroup(this.selectedGroupIndex);
	}
	
	/**
	 * For daemon localhost, a controller is matched by port alone, e.g. the first controller on
	 * port 5001. For any other daemon, both the application id and the host must be equal. Returns
	 * null when nothing matches.
	 */
	private AppController findController(String daemon, String id, int port) {
		if("localhost".equals(daemon)) {
			for(int i=0; i<this.appControllers.size(); i++) {
				AppController c = this.appControllers.get(i);
				if(c.getPort() == port)
					return c;
			}
			return null;
		}
		for(int i=0; i<this.appControllers.size(); i++) {
			AppController c = this.appControllers.get(i);
			if(c.getApplicationId().equals(id) && c.getHost().equals(daemon))
				return c;
		}
		return null;
	}

	void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		// Each call registers another listener. The queued tasks read appGroups when they run, not
		// when the event arrives.
		connectionManager.addMapplConnectionListener(new MapplConnectionListener() {
			@Override
			public void connected(MapplConnectionEvent e) {
				String id = e.getId();
				String daemon = e.getDaemon();
				int port = e.getPort();
				// The controller is looked up at once, but the group entries are only updated
				// later in the queued task.
				final AppController c = findController(daemon, id, port);
				if(c == null) {
					System.out.println("--ERROR: controller for: " + id + " not found.");
					return;
				}
				ConnectionManager.invokeLater(() -> {
					for(int i=0; i<appGroups.size(); i++) {
						final AppGroup gr = appGroups.get(i);
						for(int j=0; j<gr.size(); j++) {
							final McsAppInfo a = gr.get(j);
							// Local entries are matched by port. A TcpIpController also receives
							// the entry's first stored frame geometry.
							if("localhost".equals(daemon)) {
								if(port == a.getPort()) {
									a.setController(c);
									a.setRunningStatus(McsAppInfo.Info.RUN);
									if(c instanceof TcpIpController && a.getStoredFramesConfiguration().size() > 0) {
										FrameGeometry fg = (FrameGeometry) a.getStoredFramesConfiguration().get(0);
										c.setFrameGeometry(null, fg);
									}
								}
							} else {
								// Remote entries match when the event id contains the entry's path
								// and the daemon names are equal, so one event can mark several
								// entries.
								if(id.contains(a.getPath()) && daemon.equals(a.getDaemon())) {
									a.setController(c);
									a.setRunningStatus(McsAppInfo.Info.RUN);
								}
							}
						}
					}
				});
			}

			@Override
			public void disconnected(MapplConnectionEvent e) {
				handleDisconnect(e);
			}

			@Override
			public void timeouted(MapplConnectionEvent e) {
				System.out.println("-Connection timeout: application: " + e.getId() + " launched, but not connected.");
				handleDisconnect(e);
			}
			
			// Used for both disconnect and timeout. It resets every entry in every group whose
			// port equals the event port, remote entries included: the controller and running info
			// are cleared and the status is set to stopped.
			private void handleDisconnect(MapplConnectionEvent e) {
				final int port = e.getPort();
				ConnectionManager.invokeLater(new Runnable() {
					@Override
					public void run() {
						for(int i=0; i<appGroups.size(); i++) {
							final AppGroup gr = appGroups.get(i);
							for(int j=0; j<gr.size(); j++) {
								final McsAppInfo a = gr.get(j);
								if(a.getPort() == port) {
									a.setController(null);
									a.setRunningInfo(null, -1); 										
									a.setRunningStatus(McsAppInfo.Info.STOPPED);
								}
							}
						}
					}
				});
			}
		});
	}

	public ConnectionManager getConnectionManager() {
		return this.connectionManager;
	}

	void setControllers(AppControllersCollection appControllers) {
		this.appControllers = appControllers;
	}

	private void createGroup(Element el) {
		AppGroup gr = new AppGroup(el);
		this.add(gr);
	}

	@Override
	public String toString() {
		return "AppGroupmanager(" + this.configFileName+")";
	}

	/**
	 * Returns the live list, so changes made by callers act on this manager directly.
	 */
	LinkedList<AppGroup> getGroups() {
		return this.appGroups;
	}
	
}
