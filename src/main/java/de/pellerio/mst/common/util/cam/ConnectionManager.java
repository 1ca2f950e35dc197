/*
 * Tracks which applications are connected, awaited or running on daemons, gives out ports through
 * pnd, and reports connect, disconnect and timeout events both as JMX notifications and to
 * MapplConnectionListener objects. Clients connect through getPort and disconnect, which also send
 * notifications, or through getPortForTcpIpConnection and disconnectTcpIpClient, which only call
 * the internal listeners. Both paths go through handleConnection and handleDisconnect, which keep
 * connectedApps and the port pool in step. await registers a ConnectionTimeoutController whose
 * timer ends in timeout unless a matching connection stops it. DaemonMonitor pushes application
 * arrays into propertyChange, and doCheckDaemonApps reconciles them on a single worker thread,
 * serialised by a ReentrantLock, while synchronized blocks on this object guard the lists.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationInfo;
import de.pellerio.mst.common.util.applicationRepository.ConsoleApplicationRepository;
import de.pellerio.mst.common.util.cam.tcpIpSupport.TcpIpConnector;
import de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation.CAMframeControl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.AttributeChangeNotification;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A connection manager for the central application manager
 *
 */
public class ConnectionManager implements ConnectionManagerMBean, NotificationEmitter, PropertyChangeListener {
	/**
	 * Internal listeners, called directly in registration order by the notify helpers and by the
	 * TcpIp connect and disconnect methods.
	 */
	private final LinkedList<MapplConnectionListener> listeners = new LinkedList<>();
	/**
	 * Holds the JMX listeners; the add and remove methods below delegate to it, and the notify
	 * helpers send through it.
	 */
	private final NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	/**
	 * Supplies notification sequence numbers; the first call to getNextSeqNumber returns 1.
	 */
	private final AtomicLong seqNumber;
	private final TcpIpConnector tcpIpConnector;
	
	private final PortNumberDistributor pnd;
	
	/**
	 * Base for generated application ids. doCheckDaemonApps raises it to the highest id a daemon
	 * reports, so later getNextAppId values are above any id already seen.
	 */
	private final AtomicInteger appId = new AtomicInteger(100000000);
	
	/**
	 * One entry per live connection, searched by id in handleDisconnect and by host, port and path
	 * in the daemon checks.
	 */
	private final LinkedList<ConnectedAppInfo> connectedApps; 
	/**
	 * Controllers of applications that were started and are expected to connect; an entry leaves
	 * the list once a matching connection or daemon application is found.
	 */
	private final LinkedList<ConnectionTimeoutController> awaitedApps; 
	/**
	 * Per daemon, the parameter strings of applications the user chose not to attach; matching
	 * applications are skipped in later checks until forgetEverything clears the map.
	 */
	private final Map<String, List<String>> blacklistedApps = new HashMap<>();
	
	
	
    /**
     * Runs the doCheckDaemonApps tasks one at a time on a single worker thread, so two checks
     * never reconcile the lists at once.
     */
    private ExecutorService executor = new ThreadPoolExecutor (1, 1, 0L, TimeUnit.SECONDS, new DismissableBlockingQueue (2)) {
        /* (non-Javadoc)
         * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable, java.lang.Throwable)
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Tasks are passed to execute, so an exception thrown by a daemon check arrives here
            // as t and is printed rather than lost.
            if(t != null)
                t.printStackTrace();
        }
    };
	
	
	
	/**
	 * Registering with the DaemonMonitor singleton is what routes daemon application changes into
	 * propertyChange.
	 */
	public ConnectionManager() {		
		pnd = new PortNumberDistributor(50002, 3000);
		
		connectedApps = new LinkedList<>();
		awaitedApps = new LinkedList<>();
		
		tcpIpConnector = new TcpIpConnector(this);
		
		seqNumber = new AtomicLong(0);
		DaemonMonitor.getInstance().addPropertyChangeListener(this);
	}
	
	/**
	 * Resets all tracked state, including the port pool and the DaemonMonitor's own records, so
	 * the next daemon check treats every running application as new.
	 */
	public synchronized void forgetEverything() {
	    connectedApps.clear();
	    awaitedApps.clear();
	    blacklistedApps.clear();
	    pnd.clear();
	    DaemonMonitor.getInstance().forgetEverything();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the TcpIpConnector created in the constructor when the instance is collected.
		tcpIpConnector.close();
		
		super.finalize();
	}
	
	
	public PortNumberDistributor getPnd() {
		return pnd;
	}
	
	public int getNextAppId() {
	    // restart from the initial value once the counter overflows
	    int id = appId.incrementAndGet(); 
	    // When the int wraps, for example from 2147483647 to -2147483648, the counter is set back
	    // to 100000000 and 100000001 is returned.
	    if(id < 0) {
	        appId.set(100000000);
	        id = appId.incrementAndGet(); 
	    }
	    return id;
	}

    /**
     * gets port number for a socket connection 
     */
	@Override
	public int getPort(String applicationId, String host, int preferedPortNo) {	
	    // A negative port means pnd had nothing to give; it is passed back without any
	    // notification.
	    int port = handleConnection(applicationId, host, preferedPortNo);
	    if (port < 0) {
	        return port;
	    }
	    
	    // The last argument true marks the event as coming through the JMX getPort path.
	    connectedNotifyListeners(applicationId, host, port, true);
        
	    return port;
	}
	
    @Override
    public int getPort(String applicationId, int preferedPortNo) {  
        // Applications that give no host are recorded under "localhost".
        return getPort(applicationId, "localhost", preferedPortNo);
    }
	
	/**
	 * Registers the connection and, if an awaited controller uses the same port, has it stopped. A
	 * negative result from pnd.assign becomes -1 and nothing is recorded.
	 */
	private synchronized int handleConnection(String applicationId, String host, int preferedPortNo) {
        final int port = pnd.assign(preferedPortNo);
        if (port < 0) {
            return -1;
        }
        final ConnectedAppInfo cai = new ConnectedAppInfo(port, host, applicationId);
        connectedApps.add(cai);
        
        checkAwaitedApps(cai);
        
        return port;
    }
	
	/**
	 * gets port number for socket connection and handles connection event over CAM-internal listener
	 * @param applicationId
	 * @param host
	 * @param preferedPortNo
	 * @return
	 */
	public synchronized  int getPortForTcpIpConnection(String applicationId, String host, int preferedPortNo) {	    
		System.out.println("getPortForTcpIpConnection() , preferred port = " + preferedPortNo);
		
		final int port = handleConnection(applicationId, host, preferedPortNo);
		if (port < 0) {
			return port;
		}
		
		// Unlike getPort, this path sends no JMX notification and calls the listeners while
		// holding this object's monitor.
		final MapplConnectionEvent e = new MapplConnectionEvent(applicationId, port, host, true);
		for (final MapplConnectionListener listener : listeners) {
			listener.connected(e);
		}
		return port;
	}

	
	@Override
	public int getConnectionsNumber() {
		// Reads the list size without taking the monitor.
		return connectedApps.size();
	}

	/* (non-Javadoc)
     * @see de.pellerio.mst.common.util.cam.ConnectionManagerMBean#disconnect(java.lang.String, int)
     */
    /**
     * returns port number back to pnd
     */
	@Override
	public int disconnect(String applicationId, int port) {     
	    // Uses the same "localhost" default as getPort, so both calls address the same host.
	    return disconnect(applicationId, "localhost", port);
	}
	@Override
	public int disconnect(String applicationId, String host, int port) {
		// Listeners and JMX clients are told before the entry is looked up, so they are notified
		// even when handleDisconnect then returns -1.
		disconnectedNotifyListeners(applicationId, host, port);
		
		return handleDisconnect(applicationId, port);
	}
	
	/**
	 * returns port number back to pnd and handles disconnection event over CAM-internal listener
	 * @param applicationId
	 * @param host
	 * @param port
	 * @return
	 */
	public synchronized int disconnectTcpIpClient(String applicationId, String host, int port) {
		// Only the internal listeners are told; no JMX notification is sent on this path.
		final MapplConnectionEvent e = new MapplConnectionEvent(applicationId, port, host, false);
		for (final MapplConnectionListener listener : listeners) {
			listener.disconnected(e);
		}		
		return handleDisconnect(applicationId, port);
	}
	
	/**
	 * removes the first connected application with the given id and returns the port to pnd
	 * @param applicationId
	 * @param port
	 * @return 0 on success, -1 if no such application is connected
	 */
	private synchronized int handleDisconnect(String applicationId, int port) {
	    // Removing from the list inside the for-each loop works only because the method returns
	    // right after. The port argument, not the entry's own port, is what goes back to pnd.
	    for (final ConnectedAppInfo cai : connectedApps) {
	        if (cai.getId().equals(applicationId)) {
	            connectedApps.remove(cai);
	            pnd.unget(port); 
	            return 0;
	        }
	    }
	    return -1;
    }

	
	public void addMapplConnectionListener(MapplConnectionListener l) {
		listeners.add(l);
	}
	
	public void removeMapplConnectionListener(MapplConnectionListener l) {
		listeners.remove(l);
	}
	
	@Override
	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		broadcaster.addNotificationListener(listener, filter, handback);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Describes three notification kinds for JMX clients; the first and third entries list no
		// type strings.
		return new MBeanNotificationInfo[] {
				new MBeanNotificationInfo(new String[] { }, 
										  Notification.class.getName(),
										  "New connection"),
		        new MBeanNotificationInfo(new String[] { AttributeChangeNotification.ATTRIBUTE_CHANGE },
		                                  AttributeChangeNotification.class.getName(),
		                                  "Number of connected applications has changed"),
		        new MBeanNotificationInfo(new String[] { },
		                                  Notification.class.getName(),
		                                  "Disconnection")
		};
	}

	@Override
	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		broadcaster.removeNotificationListener(listener);
	}

	@Override	
	public void removeNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		broadcaster.removeNotificationListener(listener, filter, handback);
	}
	
	/**
	 * The AtomicLong already makes the increment atomic; the monitor adds ordering with the other
	 * synchronized methods.
	 */
	public synchronized long getNextSeqNumber() {
		return seqNumber.incrementAndGet();
	}
	
	/**
	 * The timeout controller starts counting as soon as it is created. For a remote daemon, its
	 * current applications are checked at once; local applications connect themselves.
	 */
	synchronized void await(final McsAppInfo mcsAppInfo, final int port) {
		// The controller's five-minute timer starts inside its constructor. Its port is the value
		// that daemon checks compare with Application.getAppId.
		awaitedApps.add(new ConnectionTimeoutController(this, mcsAppInfo, port));
		
		String daemon = mcsAppInfo.getDaemon();
		if(!mcsAppInfo.isLocal()) {
		    // Uses the daemon's current application list so a remote application that is already
		    // running is matched without waiting for the next change event.
		    Application [] apps = DaemonMonitor.getInstance().getControlledApplications(daemon);
		    checkDaemonApps(daemon, apps);
		}
	}


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // daemon applications changed, check array here 
        // evt.newValue = copy of new array of Applications

        String [] daemonInfo = evt.getPropertyName().split(":");
        // The property name must contain a colon; for example "apps:hostA" yields the daemon name
        // "hostA", and a name without a colon throws ArrayIndexOutOfBoundsException.
        String daemon = daemonInfo[1]; // the daemon name string
        
        // A null array is passed on, and doCheckDaemonApps then returns at once.
        Application [] apps = (Application[]) evt.getNewValue();
        checkDaemonApps(daemon, apps);
    }

    /**
     * Held for the whole of a daemon check, including the confirmation dialog, so checkDaemonApps
     * can tell that a check is in progress.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Set when a daemon update arrives while a check holds the lock. After a YES answer the
     * running check then returns and leaves the attaching to the queued one.
     */
    private AtomicBoolean haveNewApplications = new AtomicBoolean(false);
    
    //static = shared by all the ConnectionManager objects
    private static Executor exec; 
    static {
        // Only under Webstart does invokeLater pass through this shared single-thread executor
        // before reaching the Swing queue.
        if(CAMframeControl.isWebstart()) {
            exec = Executors.newSingleThreadExecutor();
        } else {
            exec = null;
        }
    }
    
    
    private void checkDaemonApps(String daemon, Application[] apps) {
        boolean b = false;
        // isLocked is only a snapshot. When a check is running, the queued task gets
        // noQuestionsAsked true, which skips the dialog and attaches the remaining new
        // applications directly.
        if(lock.isLocked()) { // do not resolve lock issue - but avoid direct calling following function!
            haveNewApplications.set(true);
            b = true;
        }
        final boolean noQuestionsAsked = b;
        
        
        // Runs later on the worker thread, in arrival order behind any checks already queued.
        executor.execute(() -> doCheckDaemonApps(daemon, apps, noQuestionsAsked));
        
    }

    private void doCheckDaemonApps(String daemon, Application[] apps, boolean noQuestionsAsked) {
        if(apps == null)
            return;
        
        /*
         * 1. Check the list of connected apps (awaited)
         * 2. Check other applications (not yet connected). 
         */
        
        lock.lock();
        
        // Collects every application that counts as handled; the finally block reports them to
        // DaemonMonitor even after an early return or an exception.
        Set<Application> acceptedApplications = new HashSet<>();
        try {           
            List<ConnectionTimeoutController> await = new ArrayList<>();
            List<ConnectedAppInfo> conne = new ArrayList<>();
            
            // Copies the lists under the monitor, so the rest of the check walks snapshots while
            // other threads keep changing the real lists.
            synchronized (this) {
                // get lists in sync-block as another method working with these lists is also
                // declared to be sync
                await.addAll(awaitedApps);
                conne.addAll(connectedApps);
            }
        
            // An awaited controller matches when its daemon is this daemon, its path equals the
            // application's path or appears in its parameters, and its port equals the appId. For
            // example, path /opt/x with port 100000005 matches an application whose parameters
            // contain /opt/x and whose appId is 100000005.
            if(apps.length > 0) {           
                Iterator<ConnectionTimeoutController> it = await.iterator();
                List<ConnectionTimeoutController> toRemove = new ArrayList<>();
                while(it.hasNext()) {
                    ConnectionTimeoutController controller = it.next();
                    McsAppInfo info = controller.getMcsAppInfo();
                    if(daemon.equals(info.getDaemon())) {
                        int id = controller.getPort();
                        String path = info.getPath();
                        
                        for(Application application : apps) {
                            if((application.getPath().equals(path) || application.getParameters().contains(path)) &&
                                    application.getAppId() == id) 
                            {
                                toRemove.add(controller);
                                break;
                            }
                        }
                    }
                }
                
                // Promotes each match to a connection: stops the timer, reserves the port again,
                // and builds an id of the form path_port, for example /opt/x_100000005. These
                // controllers are still in the await snapshot, so the loop below counts their
                // applications as found.
                synchronized (this) {
                    for(ConnectionTimeoutController controller : toRemove) {
                        controller.stop();
                        awaitedApps.remove(controller);
                        
                        String appId = controller.getMcsAppInfo().getPath()+"_"+controller.getPort();
                        pnd.assign(controller.getPort());
                        ConnectedAppInfo cai = new ConnectedAppInfo(controller.getPort(), daemon, appId, controller.getMcsAppInfo());
                        connectedApps.add(cai);
                        connectedNotifyListeners(appId, daemon, controller.getPort(), false);
                    }
                }
            }
            
            // look for disconnected applications 
            Iterator<ConnectedAppInfo> conn = conne.iterator();
            // A connection on this daemon is dropped when no reported application has the same
            // port and path. An entry whose getInfo() is null never matches, and an empty array
            // drops every entry for the daemon.
            List<ConnectedAppInfo> disc = new ArrayList<>();
            while(conn.hasNext()) {
                ConnectedAppInfo cai = conn.next();
                if(cai.getHost().equals(daemon)) {
                    boolean found = false;
            
                    String cPath = cai.getInfo() != null ? cai.getInfo().getPath() : null;

                    for(Application application : apps) {
                        if(cai.getPort() == application.getAppId() && cPath != null &&
                                (cPath.equals(application.getPath()) || application.getParameters().contains(cPath))) {
                            found = true;
                            break;
                        }
                    }
                    if(found == false) {
                        disc.add(cai);
                    }
                }
            }

            for(ConnectedAppInfo cai : disc) {
                // Listeners hear about the disconnect before the entry is removed, the same order
                // as in disconnect.
                disconnectedNotifyListeners(cai.getId(), cai.getHost(), cai.getPort());
                handleDisconnect(cai.getId(), cai.getPort());
            }

            List<String> blacks = blacklistedApps.get(daemon);
            // The blacklist for a daemon is created on first use; it is read and changed only
            // while the lock is held, apart from forgetEverything.
            if(blacks == null) {
                blacks = new ArrayList<>();
                blacklistedApps.put(daemon, blacks);
            }
            
            Map<Application, ConsoleApplicationInfo> appsToAssign = new HashMap<>();
            for(Application application : apps) {
                String apath = application.getPath();
                // Skips the CAM frame itself, whether it appears as the main class or inside the
                // parameters.
                if(apath.equals(JFrame_cam.class.getName()) ||
                        application.getParameters().contains(JFrame_cam.class.getName()))
                {
                    continue; // skip CAM itself
                }
                
                // Runs before the blacklist check, so blacklisted applications still raise the id
                // counter.
                if(application.getAppId() > appId.get()) {
                    appId.set(application.getAppId());
                }
                // A blacklist entry matches only the whole, identical parameters string.
                if(blacks.contains(application.getParameters())) {
                    continue;
                }

                /* Go through connected apps first. 
                 * It is possible that an application is connected and it is a console application
                 * It is possible that another application belonging to the same console application is running
                 * but was not activated using the console
                 * This portion of the code prevents auto assignment of such an app to a ll.
                 */
                boolean found = false;
                // Matches on path alone and ignores the port, so a second instance of a connected
                // console application is neither attached automatically nor offered to the user.
                for(ConnectedAppInfo c : conne) {
                    if(!c.getHost().equals(daemon)) continue;
                    if(c.getInfo() == null) continue;
                    if(c.getInfo().getPath().equals(apath) ||
                            application.getParameters().contains(c.getInfo().getPath()))
                    {
                        found = true;
                        break;
                    }
                }
                /* The next block of code deals with the case when:
                 * 1.  The application is running on an external console (as appears in the daemon) but has not yet connected to CAM. 
                 * 2.  The application is running on CAM (console or internal) and the CAM client has not yet connected to it.
                 */
                for(ConnectionTimeoutController controller : await) {
                    // Unlike the matching above, this compares path and port with controllers of
                    // every daemon, not only this one.
                    if((controller.getMcsAppInfo().getPath().equals(apath) ||
                            application.getParameters().contains(controller.getMcsAppInfo().getPath())) &&
                            controller.getPort() == application.getAppId())
                    {
                        /*
                         * We check for the port, rather than comparing the parameters themselves.
                         */
                        found = true;
                        break;
                    }
                }
                if(found) {
                    // already connected or awaited application
                    acceptedApplications.add(application);
                } else {
                    // An application found here is unknown but can be attached. Applications the
                    // repository does not know are neither accepted nor blacklisted, so they come
                    // up again in the next check.
                    ConsoleApplicationRepository repo = CAMMainForm.mainForm.getRepository();
                    ConsoleApplicationInfo info = repo.findAppInfo(apath);
                    if(info == null) {
                       // try including jnlp application
                       String parameters = application.getParameters();
                       int urlStart = parameters.lastIndexOf("http://");
                       if(parameters.toLowerCase().endsWith(".jnlp") && urlStart >= 0)
                           info = repo.findAppInfo(parameters.substring(urlStart));
                    }
                        
                    if(info != null) {
                        appsToAssign.put(application, info);
                    }
                }
            }
            // First pass: tries to attach each new application silently, using information the
            // application group displayers already hold.
            boolean assignIds = !appsToAssign.isEmpty();
            if(assignIds) {
                Map<Application, ConsoleApplicationInfo> newAppsToAssign = new HashMap<>();
                for(Map.Entry<Application, ConsoleApplicationInfo> entry : appsToAssign.entrySet()) {
                    McsAppInfo mai = new McsConsoleAppInfo(entry.getValue());
                    mai.setDaemon(daemon);
                    
                    AppGroupDisplayer agd = CAMMainForm.mainForm.getActiveAppGroupDisplayer();
                    // With no active displayer the entry is dropped for this check; it is not
                    // attached, asked about or blacklisted.
                    if(agd == null)
                        continue;
                    
                    boolean selectedGroup = false;
                    
                    // if the active app group displayer does not know the programm location,
                    // go for other app group displayers if any
                    if(!agd.getAvailableHosts().contains(daemon)) {
                        // The first displayer that lists the daemon and returns information wins.
                        // If none does, mai becomes null while selectedGroup stays false, so the
                        // entry is dropped without a question.
                        List<AppGroupDisplayer> displayers = CAMMainForm.mainForm.getAllAppGroupDisplayers();
                        McsAppInfo temp = mai;
                        boolean found = false;
                        for(AppGroupDisplayer displayer : displayers) {
                            if(displayer.getAvailableHosts().contains(daemon)) {
                                temp = displayer.getInfo(temp);
                                if(temp != null) {
                                    found = true;
                                    break;
                                }
                                // reset so we do not change mai
                                temp = mai;
                            }
                        }
                        mai = found ? temp : null;
                    } else {
                        // continue with active agd
                        mai = agd.getInfo(mai);
                        selectedGroup = true;                        
                    }
                    
                    // Only applications whose daemon the active group knows, but which it holds no
                    // information for, go on to the user question.
                    if(mai == null && selectedGroup) {
                        // no information in the active app group, ask now
                        newAppsToAssign.put(entry.getKey(), entry.getValue());
                        continue;
                    }
                    
                    if(mai != null) {
                        // The daemon's appId serves as the port, so this entry matches the same
                        // application in the disconnect check of later runs.
                        int port = entry.getKey().getAppId();
                        mai.setRunningInfo(null, port);
                        mai.setRunningStatus(McsAppInfo.Info.RUN);
                        String appId = mai.getPath()+"_"+port;
                        ConnectedAppInfo cai = new ConnectedAppInfo(port, daemon, appId, mai);
                        synchronized (this) {
                            connectedApps.add(cai);
                        }
                        connectedNotifyListeners(appId, daemon, port, false);
                        acceptedApplications.add(entry.getKey());
                    }
                }
                // From here on appsToAssign holds only the applications that still need a
                // decision.
                appsToAssign = newAppsToAssign;
                assignIds = !appsToAssign.isEmpty();
            }
            
            if(!appsToAssign.isEmpty() && noQuestionsAsked == false) {
                // Shown on the worker thread while the lock is held, so later daemon updates queue
                // behind the answer and are marked noQuestionsAsked.
                final int ans = JOptionPane.showConfirmDialog(CAMMainForm.mainForm,
                        "Host "+daemon+" is running some new applications which are not controlled "+
                        "\nby this CAM instance. Would you like to add them to the current group?",
                        "Attach to Existing Applications",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                                
                if(ans == JOptionPane.YES_OPTION) {
                    assignIds = true;
                    // we have picked an action, but there are new awaiting decisions, give them a chance
                    if(haveNewApplications.get()) {
                        // Returning attaches nothing here. The finally block still reports the
                        // accepted applications and clears the flag, and the queued check, which
                        // skips the dialog, attaches what is still unassigned.
                        return;
                    }
                } else if(ans == JOptionPane.NO_OPTION) {
                    // Closing the dialog without picking either option leaves assignIds true, so
                    // the applications are attached.
                    assignIds = false;
                }
            }
            
            if(assignIds) {                
                for(Map.Entry<Application, ConsoleApplicationInfo> entry : appsToAssign.entrySet()) {
                    McsAppInfo mai = new McsConsoleAppInfo(entry.getValue());
                    mai.setDaemon(daemon);
                    
                    AppGroupDisplayer agd = CAMMainForm.mainForm.getActiveAppGroupDisplayer();
                    if(agd != null) {
                        // With an active displayer the application is also added to its group;
                        // otherwise the fresh McsConsoleAppInfo is used as it is.
                        mai = agd.addInfo(mai, null, false);
                    }
                        
                    int port = entry.getKey().getAppId();
                    mai.setRunningInfo(null, port);
                    mai.setRunningStatus(McsAppInfo.Info.RUN);
                    String appId = mai.getPath()+"_"+port;
                    ConnectedAppInfo cai = new ConnectedAppInfo(port, daemon, appId, mai);
                    synchronized (this) {
                        connectedApps.add(cai);
                    }
                    connectedNotifyListeners(appId, daemon, port, false);
                    acceptedApplications.add(entry.getKey());
                }
            } else {
                // rejected! add blacklist names
                for(Map.Entry<Application, ConsoleApplicationInfo> entry : appsToAssign.entrySet()) {                    
                    // Also reached when appsToAssign is empty, in which case nothing is added.
                    blacks.add(entry.getKey().getParameters());
                }
            }
        } finally {
            // set accepted application marks this application as done            
            DaemonMonitor.getInstance().setAcceptedApplications(daemon, 
                    acceptedApplications.toArray(new Application[acceptedApplications.size()]));
            // Cleared on every exit so that one late update affects only the check that was
            // running when it arrived.
            haveNewApplications.set(false);
            lock.unlock();
        }
    }

    /**
     * Called from the controller's Swing timer; it gives the port back and reports the timeout,
     * with the daemon as host.
     */
    void timeout(String applicationId, String daemon, int port) {
		pnd.unget(port);
		
		timeoutNotifyListeners(applicationId, daemon, port);
	}
    
	/**
	 * Matches by port only and handles the first match. Stopping the timer and removing the
	 * controller are deferred through invokeLater; the method returns true when a match was found
	 * and false otherwise.
	 */
	private synchronized boolean checkAwaitedApps(final ConnectedAppInfo cai) {
	    Iterator<ConnectionTimeoutController> it = awaitedApps.iterator();
	    while(it.hasNext()) {
	        final ConnectionTimeoutController controller = it.next();
	        if(cai.getPort() == controller.getPort()) {
	            return invokeLater(() -> {
	                controller.stop();
                    synchronized (ConnectionManager.this) {
                        awaitedApps.remove(controller);
                    }
                });
	        }
	    }
	    return false;
	}


	/**
	 * Each helper sends a JMX notification whose message is the id and the port separated by a
	 * space, then calls the internal listeners with the daemon as host.
	 */
	private void timeoutNotifyListeners(String applicationId, String daemon, int port) {
		System.out.println("Sending TIMEOUT notifictaion, , application id = >" +applicationId+"<, port = "+ port);
		
		final Notification n = new Notification(
				"TIMEOUT", 
				this, 
				getNextSeqNumber(), 
				System.currentTimeMillis(),
				applicationId+" "+port);
		broadcaster.sendNotification(n);
		
		final MapplConnectionEvent e = new MapplConnectionEvent(applicationId, port, daemon, false);
		for (final MapplConnectionListener listener : listeners) {
			listener.timeouted(e);
		}	
	}
	
	private void connectedNotifyListeners(String applicationId, String daemon, int port, boolean jmx) {
		System.out.println("Sending CONNECT notifictaion, , application id = >" +applicationId+"<, port = "+ port);
		
		final Notification n = new Notification(
				"CONNECT", 
				this, 
				getNextSeqNumber(), 
				System.currentTimeMillis(),
				applicationId+" "+port);
		broadcaster.sendNotification(n);
		
		// jmx is true only for calls from getPort; connections found through daemon checks pass
		// false.
		final MapplConnectionEvent e = new MapplConnectionEvent(applicationId, port, daemon, false, jmx);
		for (final MapplConnectionListener listener : listeners) {
			listener.connected(e);
		}		
	}
	
	private void disconnectedNotifyListeners(String applicationId, String daemon, int port) {
		System.out.println("Sending DISCONNECT notifictaion, application id = >" +applicationId+"<, port = "+ port);

		final Notification n = new Notification(
				"DISCONNECT", 
				this, 
				getNextSeqNumber(), 
				System.currentTimeMillis(),
				applicationId+" "+port);
		broadcaster.sendNotification(n);
		
		final MapplConnectionEvent e = new MapplConnectionEvent(applicationId, port, daemon, false);
		for (final MapplConnectionListener listener : listeners) {
			listener.disconnected(e);
		}			
	}


    /**
     * Under Webstart the task first goes through the shared executor and only then to the Swing
     * event queue; the result is true in both cases.
     */
    public static boolean invokeLater(Runnable runnable) {
        if(exec == null) {
            SwingUtilities.invokeLater(runnable);
        }
        else {
            exec.execute(() -> SwingUtilities.invokeLater(runnable));
        }
        return true;
    }
}
