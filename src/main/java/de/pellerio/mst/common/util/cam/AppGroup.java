/*
 * Keeps a named, ordered list of McsAppInfo entries and starts, stops and saves them as a unit.
 * The list is built empty or from an XML group element, and save writes it back as a group
 * element. Local applications are launched one at a time through AppLauncher. Remote ones are
 * gathered per daemon and handed to DaemonMonitor as one batch. Ports and connection waits go
 * through the owning AppGroupManager's ConnectionManager, and owner is read on those paths without
 * a null check, so setOwner has to be called first.
 */
package de.pellerio.mst.common.util.cam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.pellerio.mst.common.util.cam.McsAppInfo.Info;

public class AppGroup {

	private String name;
	/**
	 * Entries keep the order of the XML children or of add calls, and the index-based get and
	 * removal loops rely on that order.
	 */
	private Vector<McsAppInfo> appList;

	private AppGroupManager owner;

	public AppGroup(String name) {
		this.name = name;
		appList = new Vector<McsAppInfo>();
	}
	/**
	 * Only direct child elements tagged "application", in any letter case, become entries; text
	 * nodes and other tags are skipped.
	 */
	public AppGroup(Element groupElement) {
		name = groupElement.getAttribute("name");
		appList = new Vector<McsAppInfo>();

		NodeList children = groupElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.getTagName().equalsIgnoreCase("application")) {
					createApplication(childElement);
				}
			}
		}
	}

	/**
	 * Adds an appliction to this group.
	 */
	public void add(McsAppInfo ai) {
		appList.add(ai);
	}


	public McsAppInfo get(int indx) {
		return appList.get(indx);
	}


	/**
	 * This method returns the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * This method sets the name.
	 * 
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}



	/**
	 * Returns a number of applications in this group.
	 */
	public int size(){
		return appList.size();
	}



	/**
	 * Applies default settings to this group.
	 */
	void applyDefaultSettings() {
		for(int i=0;i<size();++i) { 
			get(i).applyDefaultSettings();
		}
	}

	/**
	 * Removes the info from the list
	 */
	void remove(McsAppInfo mscAppInfo) {
		// Vector.remove(Object) drops only the first element equal to the argument.
		appList.remove(mscAppInfo);
	}
	/**
	 * Removes all the applications of the daemon from the list
	 */
	void removeDaemon(String daemon) {
		if(daemon != null) {
			int i = 0;
			// The index advances only when an entry is kept, because removal shifts the next entry
			// into slot i; for daemons [A, A, B] and removing A, slot 0 is removed twice and B
			// then ends the loop at i=1.
			while (i < size()) {
				if(daemon.equals(appList.get(i).getDaemon())) {
					appList.remove(i);
				} else {
					++i;
				}
			}
		}
	}

	void removeSelected() {
		int i = 0;
		while (i < size()) {
			if (appList.get(i).isSelected()) {
				appList.remove(i);
			} else {
				++i;
			}
		}

	}

	/**
	 * Returns a number of running applications in this group.
	 */
	int getRunningApplicationCount(){
		int i=0;
		int cnt=0;
		for(i=0;i<size();++i){
			// Status is compared by reference against the Info.RUN constant.
			if (get(i).getRunningStatus() == Info.RUN){
				++cnt;
			}
		}
		return cnt;
	}

	/**
	 * Writes this group to the stream.
	 */
	void save(IndentFileWriter fw){
		try {
			// Children are written between the group tags with one more indent level; on
			// IOException the trace is printed and output may stop midway.
			fw.write(new String("<group name=\"" + escapeXml(getName()) + "\">\r\n"));
			fw.indentInc();
			for(int i=0;i<size();++i){
				get(i).save(fw);
			}
			fw.indentDec();
			fw.write(new String("</group>\r\n"));
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Escapes the characters that are not allowed in an XML attribute value.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again.
		// For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}



	/**
	 * Sets the owner to this group of applications.
	 */
	void setOwner(AppGroupManager appGroupmanager) {
		owner = appGroupmanager;
	}


	/**
	 * Only runnable entries whose daemon equals the argument are started, so a null daemon throws
	 * here; local ones launch at once and the rest are collected for one batch.
	 */
	void start(String daemon) {
		List<McsAppInfo> apps = new ArrayList<McsAppInfo>();
		for (int i = 0; i < size(); i++) {
			McsAppInfo app = get(i);
			if (app.getRunningStatus().isRunnable() && daemon.equals(app.getDaemon())) {
				if (app.isLocal()) {
					start(app);
				} else {
					apps.add(app);
				}
			}
		}
		// The batch call runs even when nothing was collected, passing DaemonMonitor an empty
		// array.
		start(apps, daemon);
	}

	/**
	 * Entries whose status is not runnable and that belong to this daemon are passed to kill.
	 */
	void stop(String daemon) {
		for (int i = 0; i < size(); i++) {
			McsAppInfo app = get(i);
			if (!app.getRunningStatus().isRunnable() && daemon.equals(app.getDaemon())) {
				kill(app);
			}
		}
	}

	/**
	 * Starts one application.
	 */
	void start(McsAppInfo mcsAppInfo){


		// A value of -1 means no port; only JNLP and exe types get one, reserved from
		// PortNumberDistributor for "localhost" or taken from getNextAppId for other daemons.
		int port = -1;
		if(mcsAppInfo.isJnlpType() || mcsAppInfo.isExeType()) {
			if("localhost".equalsIgnoreCase(mcsAppInfo.getDaemon())) {
				PortNumberDistributor pnd = owner.getConnectionManager().getPnd();
				port = pnd.reserve();
			} else {
				ConnectionManager connectionManager = owner.getConnectionManager();
				port =connectionManager.getNextAppId();
			}
			System.out.println("STARTING app: " + mcsAppInfo + " with port number = " + port);
		} else {
			System.out.println("STARTING app: " + mcsAppInfo + ", file type unsupported, no window geometry control");
		}

		AppLauncher al = new AppLauncher(mcsAppInfo, port);
		RunningAppInfo ri = al.launch();
		mcsAppInfo.setRunningInfo(ri);


		// Success is judged by the launched port; on failure a port reserved for "localhost" is
		// returned with unget so it is not lost, and the entry is marked STOPPED.
		if(ri.getPort() > -1) {
			mcsAppInfo.setRunningStatus(Info.LAUNCHED);
			ConnectionManager connectionManager = owner.getConnectionManager();
			connectionManager.await(mcsAppInfo, port);
		} else {
			if(port > -1 && "localhost".equalsIgnoreCase(mcsAppInfo.getDaemon())) {
				owner.getConnectionManager().getPnd().unget(port);
			}
			mcsAppInfo.setRunningStatus(Info.STOPPED);
		}

	}
	/**
	 * Unlike the single start, each entry is only prepared, not launched, and its status depends
	 * on the chosen port alone because no launch result exists yet.
	 */
	private void start(List<McsAppInfo> infos, String daemon) {


		List<Application> apps = new ArrayList<Application>(infos.size());
		for(McsAppInfo mcsAppInfo:infos) {
			int port = -1;
			if(mcsAppInfo.isJnlpType() || mcsAppInfo.isExeType()) {
				if("localhost".equalsIgnoreCase(mcsAppInfo.getDaemon())) {
					PortNumberDistributor pnd = owner.getConnectionManager().getPnd();
					port = pnd.reserve();
				} else {
					ConnectionManager connectionManager = owner.getConnectionManager();
					port =connectionManager.getNextAppId();
				}
				System.out.println("STARTING app: " + mcsAppInfo + " with port number = " + port);
			} else {
				System.out.println("STARTING app: " + mcsAppInfo + ", file type unsupported, no window geometry control");
			}

			AppLauncher al = new AppLauncher(mcsAppInfo, port);
			apps.add(al.prepareForLaunch());
			mcsAppInfo.setRunningInfo(null, port);
			

			if(port > -1) {
				mcsAppInfo.setRunningStatus(Info.LAUNCHED);
				ConnectionManager connectionManager = owner.getConnectionManager();
				connectionManager.await(mcsAppInfo, port);
			} else {
				mcsAppInfo.setRunningStatus(Info.STOPPED);
			}
		}

		// Every prepared Application is sent, including those with port -1.
		DaemonMonitor.getInstance().startApplication(daemon, apps.toArray(new Application[apps.size()]));
	}

	/**
	 * With no controller, or when the controller's kill returns false, the entry is reset through
	 * cleanupAfterKillFailed.
	 */
	void kill(McsAppInfo mcsAppInfo) {
		System.out.println("KILLING app: " + mcsAppInfo);

		AppController c = mcsAppInfo.getController();
		if( c == null ){
			System.out.println( "-WARNING: no associated controller with application: " + mcsAppInfo.getTitle() );
			cleanupAfterKillFailed( mcsAppInfo );
		}
		else{
			if (!c.kill()) {
				cleanupAfterKillFailed( mcsAppInfo );
			}
		}
	}


	void startAll() {

		Map<String, List<McsAppInfo>> apps = new HashMap<String, List<McsAppInfo>>();
		for (int i = 0; i < size(); i++) {
			McsAppInfo app = get(i);
			if (app.getRunningStatus().isRunnable()) {
				String daemon = app.getDaemon();
				// Local applications start one at a time. The rest are
				// grouped so each daemon receives one batch. Map iteration order decides which
				// daemon goes first.
				if(app.isLocal()) {
					start(app);
				} else {
					List<McsAppInfo> list = apps.get(daemon);
					if(list == null) {
						list = new ArrayList<McsAppInfo>();
						apps.put(daemon, list);
					}
					list.add(app);
				}

			}
		}
		// Each daemon receives its runnable remote entries in one startApplication call.
		for(Entry<String, List<McsAppInfo>> e:apps.entrySet()) {
			start(e.getValue(), e.getKey());
		}
	}

	/**
	 * Differs from kill by destroying the entry's Process directly when there is no controller,
	 * before the cleanup.
	 */
	void stop(McsAppInfo a) {
		AppController c = a.getController();
		if( c != null ){
			if (!c.kill()) {
				cleanupAfterKillFailed(a);
			}
		} else {
			// No associated controller: destroy the process directly if there is one.
			System.out.println( "-WARNING: no associated controller for application: " + a.getTitle() );
			Process p = a.getProcess();
			if(p != null) {
				p.destroy();
			}
			cleanupAfterKillFailed(a);

		}
	}

	/**
	 * Does cleanup after request have failed.
	 */
	private void cleanupAfterKillFailed(McsAppInfo a){
		// Any port above -1 is returned to PortNumberDistributor, whatever the daemon; the running
		// info is then cleared and the status set to STOPPED.
		int port = a.getPort();
		if(port > -1) {
			ConnectionManager connectionManager = owner.getConnectionManager();
			PortNumberDistributor pnd = connectionManager.getPnd();
			pnd.unget(port);
		}
		a.setRunningInfo(null, -1);
		a.setRunningStatus( Info.STOPPED );
	}

	/**
	 * Local entries are killed one by one. Remote daemons are stopped wholesale when killOnRemote
	 * is true. Otherwise each daemon is told to stop the applications DaemonMonitor reports as
	 * accepted, and the collected lists only supply the daemon keys.
	 */
	void stopAll(boolean killOnRemote) {

		Set<String> daemons = new HashSet<String>();
		Map<String, List<McsAppInfo>> stops = new HashMap<String, List<McsAppInfo>>();
		for (McsAppInfo info:appList) {
			if(!info.isLocal()) {
				String d = info.getDaemon();
				daemons.add(d);
				List<McsAppInfo> list = stops.get(d);
				if(list == null) {
					list = new ArrayList<McsAppInfo>();
					stops.put(d, list);
				}
				list.add(info);
			} else {
				kill(info);
			}
		}
		if(killOnRemote) {
			for(String s:daemons) {
				DaemonMonitor.getInstance().stopAll(s);
			}
		} else {
			for(Entry<String, List<McsAppInfo>> e:stops.entrySet()) {
				Application[] apps = DaemonMonitor.getInstance().getAcceptedApplications(e.getKey());
				DaemonMonitor.getInstance().stopApplication(e.getKey(), apps);	
			}
		}
	}

	/**
	 * Remote daemons first drop every application except those they report as accepted, then
	 * defaults are reapplied and startAll relaunches the runnable entries; this order lets the
	 * restart see the reset settings.
	 */
	void reset() {
		Map<String, List<McsAppInfo>> stops = new HashMap<String, List<McsAppInfo>>();
		for (McsAppInfo info:appList) {
			if(!info.isLocal()) {
				String d = info.getDaemon();
				List<McsAppInfo> list = stops.get(d);
				if(list == null) {
					list = new ArrayList<McsAppInfo>();
					stops.put(d, list);
				}
				list.add(info);
			}
		}
		for(Entry<String, List<McsAppInfo>> e:stops.entrySet()) {
			Application[] apps = DaemonMonitor.getInstance().getAcceptedApplications(e.getKey());
			DaemonMonitor.getInstance().stopAllApplicationsExceptGiven(e.getKey(), apps);
		}
		applyDefaultSettings();
		startAll();
	}


	/**
	 * Only the exact type "MscAppInfo" yields a plain McsAppInfo; any other value, including a
	 * missing attribute, yields McsConsoleAppInfo.
	 */
	private void createApplication(Element element) {
		McsAppInfo ai;
		String type = element.getAttribute("type");
		if("MscAppInfo".equals(type)) {
			ai = new McsAppInfo(element);
		} else {
			ai = new McsConsoleAppInfo(element);
		}
		add(ai);
	}

	/**
	 * This method returns the string representation of the object.
	*/
	@Override
	public String toString(){
		return name;
	}
	/**
	 * This method returns the owner.
	 * @return the owner
	 */
	AppGroupManager getOwner() {
		return owner;
	}

}
