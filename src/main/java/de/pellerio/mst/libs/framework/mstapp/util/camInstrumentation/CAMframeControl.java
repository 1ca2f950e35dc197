/*
 * Exposes an AWT frame as a JMX MBean so a remote manager can read and change its position, size
 * and extended state, and can receive notifications when these change. Unless daemon properties
 * are set, the constructor registers the MBean on the platform MBean server. The first control in
 * the JVM also starts an RMI registry and JMX connector server on a configured port and announces
 * that port to a remote connection manager. In every case a handshake is then sent to a daemon
 * service on a background thread. Frame listeners cache geometry and emit notifications, while
 * remote setters queue frame changes onto the Swing event thread. Closing the window or JVM
 * shutdown undoes the registration once.
 */
package de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CAMframeControl implements CAMframeControlMBean, NotificationEmitter
{

    /**
     * Read once at class load from the CAMMANAGER_PORT system property, defaulting to 50000. The
     * same number is used both as this process's own port when it is the manager and as the remote
     * manager's port otherwise.
     */
    public final static int CAM_MANAGER_PORT = Integer.parseInt(System.getProperty("CAMMANAGER_PORT", "50000"));
	public final static String CAMPORT = "CAMPORT";
	public final static String CAMHOST = "CAMHOST";

    /**
     * Shared by every instance in the JVM. Its count tells construct whether this control is the
     * first one (count 0), and only that one opens the RMI connection and becomes controllerRoot;
     * later controls copy its notification flag.
     */
    static CAMframeControlManager camFrameControlManager = new CAMframeControlManager();
   

    private final NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
    /**
     * Only advanced through the synchronized getNextSeqNumber, so the notifications of one control
     * carry increasing numbers starting at 0.
     */
    private long seqNumber;

    /**
     * Both timers are single-shot. The notification timer is restarted on every move so bursts
     * collapse into one notification; the close timer delays the synthetic close requested over
     * JMX.
     */
    private Timer delayedNotificationTimer;
    private Timer delayedCloseTimer;


    // frame manipulation state variables
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * The x..state fields cache the last values seen by the frame listeners. They are written by
     * the synchronized store methods on the event thread and read by the synchronized getters from
     * JMX threads. state comes from the WindowEvent rather than from the frame.
     */
    private int state;

    private Frame frame;
    private ComponentListener cl;
    private WindowListener wl;
    private WindowStateListener wsl;

    private MBeanServer mbs;
    private ObjectName mbeanName;
    private String identification;
    private int port;

    /**
     * ownerFrameClosed lets windowClosingAction run its cleanup once, although both the shutdown
     * hook and windowClosing call it. controllerRoot marks the control that opened the RMI
     * connection. connected gates every notify method.
     */
    private boolean ownerFrameClosed;
    private boolean controllerRoot;
    private boolean connected;

    /**
     * Fixed at construction; decides whether invokeLater routes runnables through exec first.
     */
    private final boolean isWebstart;
    private final Executor exec;

    // is hosted by webstart
    public static boolean isWebstart()
    {
        // Walks from the context class loader up through each parent until the bootstrap loader
        // (null), returning true as soon as any loader in the chain is the Web Start JNLP class
        // loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        while (cl != null)
        {
            if (cl.getClass().getName().equals("com.sun.jnlp.JNLPClassLoader")) return true;
            cl = cl.getParent();
        }
        return false;
    }

    // identification is built from the frame class name and title
    public CAMframeControl(Frame frame)
    {    	
    	// For example, a frame of class a.b.MainFrame titled "Main" gives "a.b.MainFrame_Main".
    	// getCanonicalName returns null for anonymous and local classes, which would give
    	// "null_Main".
    	this(frame , frame.getClass().getCanonicalName() + "_" + frame.getTitle());   	
    }
    
    public CAMframeControl(Frame frame, String identification)
    {
        String daemon = System.getProperty("jnlp.daemon");
        String uid = System.getProperty("jnlp.daemon.id");

        // When both daemon properties are present, construct is skipped: no MBean is registered,
        // no frame listeners are attached and frame and identification stay null. Only the
        // handshake below runs.
        boolean registerWithDaemon = daemon != null && uid != null;
        
        if (!registerWithDaemon)
        {
        	// Copies the Web Start style jnlp.CAMPORT into CAMPORT, where getMyPortNumber looks
        	// first.
        	String prop = System.getProperty("jnlp.CAMPORT");
        	
        	if (prop != null)
        	{
        		System.setProperty(CAMPORT, prop);
        	}
        	
            System.setProperty("com.sun.management.jmxremote", "true");
            try
            {
                // The local IP address becomes the RMI server hostname, which register also puts
                // into its own service URL. If the lookup fails, the stack trace is printed and
                // the property keeps its previous value.
                String ip = InetAddress.getLocalHost().getHostAddress();
                System.setProperty("java.rmi.server.hostname", ip);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
           
            // jnlp.CAMHOST is copied the same way, so getCamHost finds it before the environment
            // variable.
            prop = System.getProperty("jnlp.CAMHOST");
        	
        	if (prop != null)
        	{
        		System.setProperty(CAMHOST, prop);
        	}
        	
            construct(frame, identification);
        }

        // The handshake runs on both paths, including when construct was skipped, and always off
        // the caller's thread so its network call does not hold up frame construction.
        isWebstart = isWebstart();
        if (isWebstart)
        {
            // Under Web Start the handshake goes onto the same single-thread executor that
            // invokeLater later uses, so frame changes queued by remote setters run only after the
            // handshake finishes.
            exec = Executors.newSingleThreadExecutor();
            exec.execute(new Runnable()
            {

                @Override
                public void run()
                {
                	doDaemonHandshake(false);
                }
            });
        }
        else
        {
            // Outside Web Start, exec stays null and invokeLater goes straight to Swing; the
            // handshake gets its own thread named "CAM Handshake".
            exec = null;
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                	doDaemonHandshake(false);
                }
            }, "CAM Handshake").start();
        }
    }

    /**
     * The order matters: the shutdown hook is added first. If the JVM is already shutting down,
     * addShutdownHook throws IllegalStateException and construct returns before creating
     * listeners, registering the MBean or counting this control.
     */
    private void construct(Frame frame, String identification)
    {
        this.frame = frame;
        this.identification = identification;

        try
        {
            Runtime.getRuntime().addShutdownHook(new Thread()
            {

                @Override
                public void run()
                {
                    windowClosingAction();
                }
            });
        }
        catch (IllegalStateException e)
        {
            return;
        }

        // create listeners etc.
        delayedNotificationTimer = new Timer(500, new DelayedNotificationActionListener());
        delayedNotificationTimer.setRepeats(false);
        // 100 ms single-shot delay between a remote close() and the synthetic WINDOW_CLOSING
        // event.
        delayedCloseTimer = new Timer(100, new DelayedCloseActionListener());
        delayedCloseTimer.setRepeats(false);
        cl = new ComponentFrameListener();
        wl = new WindowFrameListener();
        wsl = new WindowFrameStateListener();
        // connect listeners
        frame.addComponentListener(cl);
        frame.addWindowListener(wl);
        frame.addWindowStateListener(wsl);

        // register to MBean server
        try
        {
            // The manager's next id is appended to the type so that several frames in one JVM get
            // distinct object names. Registration on the platform MBean server is what the
            // connector server started in register exposes remotely.
            mbeanName = new ObjectName("camAgent:type=FrameController" + camFrameControlManager.getNextId());
            mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(this, mbeanName);

            // A nonzero count means an earlier control has already tried to connect; this control
            // just adopts its notification flag and never becomes controllerRoot.
            if (camFrameControlManager.getCount() != 0)
            { // a subsequently instantiated control can simply follow
                connected = camFrameControlManager.getNotificationsEnabled();
            }
            else
            { // this is the first control -- establish RMI connection
                // If the manager's own register fails, this control is counted and returns without
                // calling register, leaving connected and controllerRoot false.
                connected = camFrameControlManager.register();
                if (connected == false) 
                {
                	camFrameControlManager.increment();
                	return;
                }

                // The result of the JVM-wide registration decides the notification flag that later
                // controls copy and whether the heartbeat runs.
                connected = register();

                // enable heartbeat
                controllerRoot = true; // first controller
                camFrameControlManager.setNotificationsEnabled(connected);
                camFrameControlManager.enableHeartBeatGenerator(connected);
            }
        }
        catch (InstanceAlreadyExistsException ex)
        {
            // Registration failures are only printed. The control still falls through to the count
            // increment below, with connected left false.
            ex.printStackTrace();
        }
        catch (MBeanRegistrationException ex)
        {
            ex.printStackTrace();
        }
        catch (NotCompliantMBeanException ex)
        {
            ex.printStackTrace();
        }
        catch (MalformedObjectNameException ex)
        {
            ex.printStackTrace();
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }
        // Reached on every path except the two early returns, and the return at 235 increments by
        // itself, so each constructed control is counted exactly once unless construct stopped at
        // the shutdown hook.
        camFrameControlManager.increment(); // count this control in
    }

	private int getMyPortNumber() 
	{
		// In the manager process itself, the port is always CAM_MANAGER_PORT.
		boolean isFrameManager  = Boolean.parseBoolean(System.getProperty("isCamManager", "false"));
		
		if (isFrameManager)
		{
			return CAM_MANAGER_PORT;
		}
		else
		{
			// The system property wins over the environment variable, and a missing or empty value
			// yields -1, which register treats as unmanaged.
			String portStr = System.getProperty(CAMPORT);
			
        	if (portStr == null)
        	{
            	portStr = System.getenv(CAMPORT);
        	}

        	if (portStr == null)
        	{
        		return -1;
        	}
        	else if (portStr.isEmpty() == true)
        	{
        		return -1;
        	}
        	else
        	{
        		int port  = Integer.parseInt (portStr);
        		
        		// isFrameManager is always false at this point, because the true case returned
        		// above. A client configured with the manager's own port therefore gets -1: with
        		// the defaults, CAMPORT=50000 leaves the application unmanaged.
        		if (port == CAM_MANAGER_PORT && isFrameManager == false)
        		{
                   return -1;
        		}
        		else
        		{        		 	
        			return port;
        		}
        	}
		}
	}

	private String getCamHost() 
	{
		// Lookup order: system property, then environment variable, then "localhost".
		String host = System.getProperty(CAMHOST);
		
		if(host == null)
		{
			host = System.getenv(CAMHOST);
		}
		
		// default
		if (host == null)
		{ 
			host = "localhost";
		}
		
		return host;
	}
	
	private boolean register() 
	{
		int myport = getMyPortNumber();
		
		try 
		{			
			if (myport < 0)
			{
				System.out.println("-WARNING: no valid port specified, application remains unmanaged.");
				return false;
			}
			// createRegistry throws if the port cannot be bound; that lands in the catch below and
			// the method returns false.
			LocateRegistry.createRegistry(myport);	
			String localhost = System.getProperty("java.rmi.server.hostname");		
			
			JMXServiceURL myServiceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + localhost + ":" + myport + "/jmxrmi");
			JMXConnectorServer connectorSerever = JMXConnectorServerFactory.newJMXConnectorServer
					  (myServiceURL, null, mbs);
			
			connectorSerever.start();			
                        
		} 
		catch (Exception ex)
		{			
            System.out.println("-WARNING: exception: " + ex + ", no connection to CAM.");
            return false;
		}

		// The manager process skips the announcement and reports success once its own connector
		// server runs.
		if (myport != CAM_MANAGER_PORT)
		{
			try 
			{
				String camhost = getCamHost();
				JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + camhost + ":" + CAM_MANAGER_PORT + "/jmxrmi");
				try (JMXConnector jmxc = JMXConnectorFactory.connect(serviceURL, null)) {
				MBeanServerConnection remoteServerConnection = jmxc.getMBeanServerConnection();
				// Calls getPort(identification, myport) on the remote cam:type=ConnectionManager
				// and stores the answer in the port field, which unregister later sends back with
				// disconnect. Only an answer equal to the requested port counts as success. The
				// try-with-resources closes the JMX connection on every path.
				ObjectName connectorManager = new ObjectName("cam:type=ConnectionManager");
				
				final Object args[] = new Object[2];		
				args[0] = identification; 
				args[1] = myport;
				final String signature[] = new String[] { String.class.getName(), int.class.getName() };
                port = ((Integer) remoteServerConnection.invoke(connectorManager, "getPort", args, signature)).intValue();
                if (myport == port)
                {
                       return true;
                }
                else
                {
                	System.out.println("-WARNING: currently dynamic port setting is not handled. Application remains unmanaged.");
                	unregister();
                	return false;
                }
				}
                
			} 
			catch (Exception ex)
			{
				System.out.println("-WARNING: no connection to CAM.");
				return false;
			}
		}
		return true;
	}

    // notify listeners of changes
    private void delayedNotifyMoved()
    {
        // restart resets the countdown. For example, moves at 0, 200 and 400 ms produce one
        // notification at about 900 ms.
        delayedNotificationTimer.restart();
    }

    /**
     * Does nothing while not connected. The user data is the frame's bounds when the timer fires,
     * not the cached x and y.
     */
    private void notifyMoved()
    {
        if (connected == false)
        {
        	return;
        }
        Notification notification = new Notification(AttributeChangeNotification.ATTRIBUTE_CHANGE, this, getNextSeqNumber(), "window moved");

        notification.setUserData(frame.getBounds());
        broadcaster.sendNotification(notification);
    }

    private void notifyResized()
    {
        if (connected == false)
        {
        	return;
        }

        // Unlike moves, each resize event is sent at once, without a timer.
        Notification notification = new Notification(AttributeChangeNotification.ATTRIBUTE_CHANGE, this, getNextSeqNumber(), "window resized");

        notification.setUserData(frame.getBounds());
        broadcaster.sendNotification(notification);
    }

    private void notifyStateChanged()
    {
        if (connected == false)
        {
        	return;
        }

        Notification notification = new Notification(AttributeChangeNotification.ATTRIBUTE_CHANGE, this, getNextSeqNumber(), "window state changed");

        // The state notification carries the frame's extended state read at send time, boxed as an
        // Integer.
        notification.setUserData(frame.getExtendedState());
        broadcaster.sendNotification(notification);
    }

    /**
     * Listener management is delegated to the broadcaster, through which remote JMX clients
     * subscribe to the notifications.
     */
    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException
    {
        broadcaster.addNotificationListener(listener, filter, handback);
    }

    /**
     * Advertises one notification type, ATTRIBUTE_CHANGE, which is the type all three notify
     * methods send.
     */
    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        return new MBeanNotificationInfo[]
        {
            new MBeanNotificationInfo(new String[]
            {
                AttributeChangeNotification.ATTRIBUTE_CHANGE
            }, AttributeChangeNotification.class.getName(), "Window moved")
        };
    }

    @Override
    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException
    {
        broadcaster.removeNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException
    {
        broadcaster.removeNotificationListener(listener, filter, handback);
    }

    public synchronized long getNextSeqNumber()
    {
        // Post-increment under the lock: the first call returns 0, and two threads never get the
        // same number.
        return seqNumber++;
    }

    private void unregister()
    {
        // The heartbeat is switched off on every call, before the connected check.
        camFrameControlManager.enableHeartBeatGenerator(false);
        if (connected == false)
        {
            return; // nothing to do
        }
        
        // The manager process never calls disconnect on itself.
        if (Boolean.parseBoolean(System.getProperty("isCamManager", "false")))
		{
			return; // don't unregister from itself
		}

        try
        {
			// Opens a fresh connection to the manager at getCamHost() and CAM_MANAGER_PORT, and
			// calls disconnect(identification, port) with the port the manager returned in
			// register. A nonzero result is only printed.
			String camhost = getCamHost();
	        JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + camhost + ":" + CAM_MANAGER_PORT + "/jmxrmi");
            try (JMXConnector jmxc = JMXConnectorFactory.connect(serviceURL, null)) {
            MBeanServerConnection remoteServerConnection = jmxc.getMBeanServerConnection();
            
            ObjectName connectorManager = new ObjectName("cam:type=ConnectionManager");
            final Object args[] = new Object[2];
            args[0] = identification; 
            args[1] = port;
            final String signature[] = new String[] { String.class.getName(), int.class.getName()};
            int result = ((Integer) remoteServerConnection.invoke(connectorManager, "disconnect", args, signature)).intValue();
            if (result != 0)
            {
                System.out.println("-WARNING: can not disconnect from CAM");
            }
            }
        }
        catch (Exception ex)
        {
            System.out.println("-WARNING: can not unregister. CAM not present.");
        }
    }

    /**
     * Synchronized and guarded by ownerFrameClosed, so the shutdown hook and windowClosing
     * together decrement the count and unregister the MBean at most once. Only the root controller
     * disconnects from the manager; other controls just drop their own MBean.
     */
    private synchronized void windowClosingAction()
    {
        if (ownerFrameClosed)
        {
            return;
        }

        camFrameControlManager.decrement();

        //unregister MBBean      
        try
        {
            mbs.unregisterMBean(mbeanName);
        }
        catch (InstanceNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (MBeanRegistrationException ex)
        {
            ex.printStackTrace();
        }

        // disconnect
        if (controllerRoot)
        {
            unregister();
        }

        ownerFrameClosed = true;
    }

    private class WindowFrameStateListener implements WindowStateListener
    {

        @Override
        public void windowStateChanged(WindowEvent e)
        {
            // The cached state comes from the event, while the notification re-reads the frame.
            storeState(e.getNewState());
            notifyStateChanged();
        }
    }

    private class WindowFrameListener implements WindowListener
    {

        @Override
        public void windowOpened(WindowEvent e)
        {
            //nothing to do
        }

        @Override
        public void windowClosing(WindowEvent e)
        {
            // Also reached through closeFrame, whose synthetic WINDOW_CLOSING event arrives here
            // like a user close.
            windowClosingAction();
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
            // nothing to do
        }

        @Override
        public void windowIconified(WindowEvent e)
        {
            // nothing to do - is handled by stateChange analysis
        }

        @Override
        public void windowDeiconified(WindowEvent e)
        {
            // nothing to do - is handled by stateChange analysis
        }

        @Override
        public void windowActivated(WindowEvent e)
        {
            // nothing to do
        }

        @Override
        public void windowDeactivated(WindowEvent e)
        {
            // nothing to do
        }
    }

    private class ComponentFrameListener implements ComponentListener
    {

        @Override
        public void componentResized(ComponentEvent e)
        {
            // Width and height are cached before the notification is sent.
            storeWidth();
            storeHeight();
            notifyResized();
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
            // Position is cached immediately, but the notification waits for the move timer.
            storeX();
            storeY();
            delayedNotifyMoved();
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
            //nothing to do 
        }

        @Override
        public void componentHidden(ComponentEvent e)
        {
            //nothing to do 
        }

    }

    /**
     * The getters share the store methods' lock, so a JMX thread sees the latest value written on
     * the event thread.
     */
    @Override
    public synchronized int getX()
    {
        return x;
    }

    private synchronized void storeX()
    {
        this.x = frame.getX();
    }

    private synchronized void storeY()
    {
        y = frame.getY();
    }

    private synchronized void storeHeight()
    {
        this.height = frame.getHeight();
    }

    private synchronized void storeWidth()
    {
        this.width = frame.getWidth();
    }

    private synchronized void storeState(int newState)
    {
        state = newState;
    }

    /**
     * The frame's current y is read when the runnable runs, not when setX is called.
     */
    @Override
    public void setX(final int value)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                frame.setLocation(value, frame.getY());
            }
        });
    }

    @Override
    public synchronized int getY()
    {
        return y;
    }

    @Override
    public void setY(final int value)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                frame.setLocation(frame.getX(), value);
            }
        });
    }

    @Override
    public synchronized int getWidth()
    {
        return width;
    }

    @Override
    public void setWidth(final int value)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                frame.setSize(value, frame.getHeight());
            }
        });
    }

    @Override
    public synchronized int getHeight()
    {
        return height;
    }

    @Override
    public void setHeight(final int value)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                frame.setSize(frame.getWidth(), value);
            }
        });
    }

    @Override
    public synchronized int getState()
    {
        return state;
    }

    @Override
    public void setState(final int value)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                frame.setExtendedState(value);
            }
        });
    }

    @Override
    public void move(int newX, int newY)
    {
        // Both runnables are queued in order, through the single executor and then the event
        // queue, so setY's runnable reads the x that setX's runnable has already applied.
        setX(newX);
        setY(newY);
    }

    @Override
    public void resize(int newWidth, int newHeight)
    {
        setWidth(newWidth);
        setHeight(newHeight);
    }

    @Override
    public void close()
    {
        // Not immediate: the close timer is started on the event thread, and 100 ms later
        // closeFrame posts WINDOW_CLOSING. The frame's own listeners, including this class's
        // cleanup, then run as for a user close.
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                delayedCloseTimer.start();
            }
        });
    }

    private void closeFrame()
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                // Dispatching a WINDOW_CLOSING event, instead of disposing the frame, lets the
                // application's own close handling decide what happens.
                WindowEvent e = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
                frame.dispatchEvent(e);
            }
        });
    }

    @Override
    public String getId()
    {
        // Returns null when construct was skipped because of the daemon properties.
        return identification;
    }

    private class DelayedNotificationActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Runs on the event thread once the 500 ms move timer expires.
            notifyMoved();
        }

    }

    private class DelayedCloseActionListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            closeFrame();
        }

    }

    @Override
    public void setGeometry(final int x, final int y, final int width, final int height)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                // A single setBounds call changes position and size together, unlike move followed
                // by resize.
                frame.setBounds(x, y, width, height);
            }
        });
    }

    @Override
    public void windowState(final int windowState)
    {
        invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                // Same effect as setState.
                frame.setExtendedState(windowState);
            }
        });
    }

    public void invokeLater(final Runnable runnable)
    {
        // Under Web Start each runnable first passes through the single-thread executor, so it
        // queues behind the handshake before reaching the Swing event queue. Otherwise it goes to
        // Swing directly.
        if (isWebstart)
        {
            exec.execute(new Runnable()
            {

				@Override
                public void run()
                {
                    SwingUtilities.invokeLater(runnable);
                }
            });
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }
    
    /**
     * Matches names such as "app-123.jnlp": at least one character, a hyphen, digits, one more
     * character, then "jnlp".
     */
    private static final Pattern JNLPPATTERN = Pattern.compile(".+-[0-9]+.jnlp");
    
    /**
     * Static, so it can run without a frame. With the daemon properties set, it sends the daemon
     * id and no path. Otherwise it derives a launch path and a daemon name from the local host.
     * Any exception along the way only prints a message.
     */
    public static void doDaemonHandshake(boolean lookForChildProcesses) {
    	try {
    	String daemon = System.getProperty("jnlp.daemon");
        String uid = System.getProperty("jnlp.daemon.id");
        String name = ManagementFactory.getRuntimeMXBean().getName();
        
        // if we are running in webstart mode, 'javaws' shall be
        // supplied as the app name instead of 'javaw'
        String appName = isWebstart() ? "javaws" : "javaw";
        
        // The runtime name has the form pid@host, so "4321@host" gives 4321.
        int pid = Integer.parseInt(name.split("\\@")[0]);
        
        if (daemon != null && uid != null) {
        	// send handshake with daemon server
        	Handshake handshake = new Handshake(appName, null, Integer.parseInt(uid), pid, lookForChildProcesses);
        	TDataType din = new TDataType(handshake);
        	TLink link = new TLink(daemon + "/#0", "Handshake", null, din, (short) 2);
        	// Completion code 0 is success. 45 gets its own message, and any other nonzero code is
        	// printed through TErrorList.
        	int cc = link.executeAndClose();
        	if (cc == 45) {
        		System.out.println("Daemon server " + daemon + " not running on this host.");
        	} else if (cc != 0) {
        		System.out.println("Error during handshake with the daemon server: " + daemon + " UID: " + uid + " Error: " + TErrorList.toString(cc));
        	}
        } else {
        	// no indication that we should communicate with the daemon server, send other handshake
        	
        	// if we are running in webstart mode, get the URL from the BasicService stub
        	// otherwise use the command line
			String path = null;
	        if (isWebstart()) {
	        	try {
	        		// Reached through reflection, so the class only has to exist at runtime under
	        		// Web Start. A codebase without a trailing slash gets one so the href can be
	        		// appended as a child.
	        		Class<?> cl = Class.forName("com.sun.jnlp.BasicServiceImpl");
					Object obj = cl.getMethod("getInstance").invoke(null);
	        		URL url = (URL) cl.getMethod("getCodeBase").invoke(obj);
	        		path = url.toString();
	        		
	        		if (path.charAt(path.length() - 1) != '/') {
	        			path += '/';
	        		}
	        		
	        		// When jnlp.href is missing, jnlpx.origFilenameArg is used instead. If that
	        		// names an existing file, the href attribute of its first jnlp element is
	        		// taken. Otherwise a name matching JNLPPATTERN is trimmed:
	        		// "C:\tmp\app-123.jnlp" becomes "C:/tmp/app-123.jnlp", then "app-123", then
	        		// "app.jnlp".
	        		String href = System.getProperty("jnlp.href");
	        		if (href == null) {
		        		// fall back to the original file name argument when the href property is missing
		        		href = System.getProperty("jnlpx.origFilenameArg");
		        		
		        		File file = new File(href != null ? href : "");
		        		if (file.exists()) {
		        			try (FileInputStream fis = new FileInputStream(file)) {
		        				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        				// External general and parameter entities, external DTD loading
		        				// and entity expansion are all turned off before the descriptor is
		        				// parsed.
		        				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        				dbf.setExpandEntityReferences(false);
		        				DocumentBuilder db = dbf.newDocumentBuilder();
		        				// Only IOException is caught here. Other parse failures go to the
		        				// catch at 952, which prints a message; path then keeps the
		        				// codebase and the handshake is still sent.
		        				Document document = db.parse(fis);        				
		        				document.getElementsByTagName("jnlp");
		        				Node node = document.getElementsByTagName("jnlp").item(0);
		        				NamedNodeMap map = node.getAttributes();
		        				href = map.getNamedItem("href").getTextContent();
		        			} catch (IOException e) {
		        				// ignore...
		        			}
		        		} else if (href != null && JNLPPATTERN.matcher(href).matches()) {
		        			href = href.replace('\\', '/');		        			
		        			href = href.substring(href.lastIndexOf('/') + 1, href.length() - 5);
		        			href = href.substring(0, href.lastIndexOf('-')) + ".jnlp";
		        		}
	        		}
	        		
	        		if (href != null && !href.isEmpty()) {
	        			// A leading slash is dropped so it does not double the slash already
	        			// ending the codebase.
	        			if (href.charAt(0) == '/') {
	        				href = href.substring(1);
	        			}
	        			
	        			path += href;
	        		}
	        	} catch (Exception e) {
	        		System.out.println("Cannot perform handshake with the console manager: " + e.getMessage());
	        	}
	        } else {
	        	// Outside Web Start, the path is the launch command line the JVM reports in
	        	// sun.java.command.
	        	path = System.getProperty("sun.java.command");
	        }
	        
	        // configuration data read, send the handshake
	        try {
	        	// The daemon name is built from the local host name. If the lookup fails, only a
	        	// message is printed and the handshake below is still attempted.
	        	daemon = "/SERVICE/DMN_" + InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				System.out.println("Cannot perform handshake with the console manager: " + e.getMessage());
			}
	        	
        	// A uid of -1 is sent when there is no daemon id; path may be null if the Web Start
        	// lookup failed early.
        	Handshake handshake = new Handshake(appName, path, -1, pid, lookForChildProcesses);
        	TDataType din = new TDataType(handshake);
        	TLink link = new TLink(daemon + "/#0", "Handshake", null, din, (short) 2);
        	int cc = link.executeAndClose();
        	if (cc == 45) {
        		System.out.println("Daemon server " + daemon + " not running on this host.");
        	} else if (cc != 0) {
        		System.out.println("Error during handshake with the daemon server: " + daemon + " UID: " + uid + " Error: " + TErrorList.toString(cc));
        	}
        }
    	}
    	catch (Exception e) {
    		// Failures here never reach the constructor; only this message is printed.
    		System.out.println("No connection to remote CAM.");
    	}
    }
}
