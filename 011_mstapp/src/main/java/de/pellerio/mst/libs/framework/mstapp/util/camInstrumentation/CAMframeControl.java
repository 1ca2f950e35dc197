/*
 * Exposes an AWT Frame as a JMX MBean so that a remote manager can read and set the frame's
 * position, size and extended state, and can close it. The constructor attaches component, window
 * and window-state listeners to the frame. It then registers the MBean on the platform server
 * under a name numbered by the shared static manager. Only the first controller also registers the
 * manager and asks the remote connection manager whether this JVM's JMX port matches. Frame events
 * update cached geometry fields and send attribute-change notifications only while connected, and
 * moves are coalesced through a one-shot timer. Closing the window, or the exit hook for
 * MstFrameMain frames, unregisters the MBean once, and the root controller also disconnects from
 * the remote side.
 */
package de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation;

import de.pellerio.mst.libs.framework.mstapp.IOnExit;
import de.pellerio.mst.libs.framework.mstapp.Main;
import de.pellerio.mst.libs.framework.mstapp.MstFrameMain;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.lang.management.ManagementFactory;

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
import javax.management.remote.JMXServiceURL;
import javax.swing.Timer;

public class CAMframeControl implements CAMframeControlMBean,NotificationEmitter
{

    /**
     * Shared by every instance in the JVM. It hands out the id used in each MBean name and counts
     * live controllers, and its notification flag decides whether controllers created after the
     * first one are connected.
     */
    static CAMframeControlManager camFrameControlManager=new CAMframeControlManager();
    private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
    /**
     * Sequence numbers for outgoing notifications; read and advanced only through the synchronized
     * getNextSeqNumber.
     */
    private long seqNumber;
    private Timer delayedNotificationTimer;
    private Timer delayedCloseTimer;
    /**
     * These cached values come from frame events, and the getters return them rather than the live
     * frame values. They therefore stay 0 until the first resize, move or state event arrives.
     */
    private int x,y,width,height,state;
    private Frame frame;
    private ComponentListener cl;
    private WindowListener wl;
    private WindowStateListener wsl;
    private MBeanServerConnection mbsc;
    private MBeanServer mbs;
    private ObjectName mbeanName;
    private String identification;
    /**
     * Port reported by the remote getPort call; the disconnect call passes it back together with
     * the identification.
     */
    private int port;
    /**
     * True only for the controller that registered the manager and performed the remote handshake;
     * only that controller disconnects from the remote side at close.
     */
    private boolean controllerRoot;
    private boolean connected;
    /**
     * Makes windowClosingAction run once, because both the WINDOW_CLOSING event and the exit hook
     * can call it.
     */
    private boolean closed;

    public CAMframeControl(Frame frame, String identification){
        construct(frame, identification);
    }
    
    public CAMframeControl(Frame frame){
        // The default identification joins the frame class's canonical name and the title with an
        // underscore, e.g. class a.b.MainFrame titled "Orders" gives "a.b.MainFrame_Orders".
        construct(frame, frame.getClass().getCanonicalName()+"_"+frame.getTitle());
    }
    
    private void construct(Frame frame, String identification){
        this.frame=frame;
        this.identification=identification;
        // One-shot timer; delayedNotifyMoved restarts it on every move, so only the position after
        // 500 ms of quiet is announced.
        delayedNotificationTimer=new Timer(500,new DelayedNotificationActionListener());
        this.delayedNotificationTimer.setRepeats(false);

        // One-shot 100 ms delay, so close() returns before closeFrame posts the synthetic
        // WINDOW_CLOSING event.
        delayedCloseTimer=new Timer(100,new DelayedCloseActionListener());
        this.delayedCloseTimer.setRepeats(false);

        this.cl=new ComponentFrameListener();
        this.wl=new WindowFrameListener();
        this.wsl=new WindowFrameStateListener();
        frame.addComponentListener(cl);
        frame.addWindowListener(wl);
        frame.addWindowStateListener(wsl);
        // For MstFrameMain frames the close action is also registered as an exit hook; the closed
        // flag turns whichever call comes second into a no-op.
        if(frame instanceof MstFrameMain){
            Main.registerForOnExit(new IOnExit() {

                @Override
                public void onExit() {
                    windowClosingAction();}
            });
        }

        try {
            // getNextId pre-increments, so the first controller is named FrameController1, the
            // second FrameController2, and so on.
            this.mbeanName=new ObjectName("camAgent:type=FrameController"+camFrameControlManager.getNextId());
            this.mbs=ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(this,mbeanName);

            // The count becomes nonzero as soon as any earlier constructor reaches increment, so
            // only the first controller takes the else branch. Later controllers copy the
            // connection status that the first one stored in the manager.
            if(camFrameControlManager.getCount()!=0){
                connected=camFrameControlManager.getNotificationsEnabled();
            } else {
                //first controller: register the manager and connect to CAM
                if(!camFrameControlManager.register()){
                    // If the manager cannot be registered, this controller stays unconnected. It
                    // still increments before the early return, so the count matches the normal
                    // path.
                    connected=false;
                    camFrameControlManager.increment();
                    return;
                }
                connected=register();
                controllerRoot=true;
                // Storing the handshake result lets later controllers reuse it, and it gates the
                // manager's count notifications and heartbeats.
                camFrameControlManager.setNotificationsEnabled(connected);
                camFrameControlManager.enableHeartBeatGenerator(connected);
            }


        }
        catch (InstanceAlreadyExistsException ex) {
            ex.printStackTrace();
        }
        catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        }
        catch (NotCompliantMBeanException ex) {
            ex.printStackTrace();
        }
        catch (MalformedObjectNameException ex) {
            ex.printStackTrace();
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // Reached after any of the caught exceptions too, so every constructed controller is
        // counted once and is matched by the single decrement in windowClosingAction.
        camFrameControlManager.increment();

    }

    private int getMyPortNumber() {
        String portStr=System.getProperty("com.sun.management.jmxremote.port");

        // Gives -1 when the JMX remote port property is missing or empty.
        if(portStr==null||portStr.isEmpty()){
            return -1;
        }
        // A non-numeric property makes Integer.parseInt throw NumberFormatException; inside
        // register the general catch reports this as "no connection".
        return Integer.parseInt(portStr);
    }

    /**
     * Opens a short-lived JMX connection and calls getPort with the identification and the local
     * port. It accepts only if the remote side returns the same port: local 9010 with remote 9010
     * gives true, while remote 9011 gives a warning, a disconnect and false.
     */
    private boolean register() {

        JMXConnector jmxc = null;
        try {
            JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:50000/jmxrmi");

            jmxc = JMXConnectorFactory.connect(serviceURL, null);

            MBeanServerConnection remoteServerConnection = jmxc.getMBeanServerConnection();

            ObjectName connectorManager = new ObjectName("cam:type=ConnectionManager");
            //Ablauf: 1. Port holen und prfen, ob der Port, mit dem man sich verbunden hat, der richtige ist
            //Falls nicht, generischen Fehler ausgeben,. Fertig

            //Der Identifikator muss so aufgebaut sein, dass man einen passenden Eintrag in der CAM-Config
            //finden knnen muss. Besonders gilt dies im Fall, wenn ein Port >1 angegeben wurde.
            Object[] params = new Object[]{identification,getMyPortNumber()};
            // The returned port is kept in the field so that unregister can send the same port
            // back.
            port=(Integer)remoteServerConnection.invoke(connectorManager, "getPort", params, new String[]{"java.lang.String","int"});

            if(getMyPortNumber()==port){
                return true;
            } else { System.out.println("-WARNING: currently dynamic port setting is not handled. Application remains unmanaged." );
                // On a mismatch, the disconnect releases the remote entry, and unregister also
                // stops the manager's heartbeat.
                unregister();
                return false;}

        }
        catch (Exception ex) {
            System.out.println("-WARNING: no connection to CAM.");
            return false;
        }
        finally {
            // The connection is closed on every path, and failures while closing are ignored.
            if(jmxc!=null)try{jmxc.close();}catch(Exception e){}
        }

    }

    private void delayedNotifyMoved() {
        // restart resets the 500 ms countdown: a drag that moves the frame every 20 ms produces
        // one notification, sent 500 ms after the last move.
        this.delayedNotificationTimer.restart();
    }

    private void notifyMoved() {
        if(!connected)return;
        Notification notification= new Notification(
                AttributeChangeNotification.ATTRIBUTE_CHANGE, //notification type
                this, //mbean Source
                getNextSeqNumber(), //sequence number
                "window moved");
        // The bounds are read when the timer fires, not when the move happened, so the
        // notification carries the final position.
        notification.setUserData(frame.getBounds());
        broadcaster.sendNotification(notification);

    }

    private void notifyResized() {
        if(!connected)return;
        Notification notification= new Notification(
                AttributeChangeNotification.ATTRIBUTE_CHANGE, //notification type
                this, //mbean Source
                getNextSeqNumber(), //sequence number
                "window resized");
        // Resizes are sent at once with the current bounds, unlike moves, which are delayed.
        notification.setUserData(frame.getBounds());
        broadcaster.sendNotification(notification);
    }

    private void notifyStateChanged() {
        if(!connected)return;
        Notification notification= new Notification(
        AttributeChangeNotification.ATTRIBUTE_CHANGE, //notification type
        this, //mbean Source
        getNextSeqNumber(), //sequence number
        "window state changed");
        // The user data is the frame's extended-state int, not its bounds.
        notification.setUserData(frame.getExtendedState());
        broadcaster.sendNotification(notification);
        
    }

    @Override
    public void addNotificationListener(
            NotificationListener listener,
            NotificationFilter filter,
            Object handback) throws IllegalArgumentException{
        broadcaster.addNotificationListener(listener, filter, handback);
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[] {
                new MBeanNotificationInfo(
                new String[] {AttributeChangeNotification.ATTRIBUTE_CHANGE},
                //notification types
                AttributeChangeNotification.class.getName(), //notification class
                "Window moved") }; //description
    }

    @Override
    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        broadcaster.removeNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
        broadcaster.removeNotificationListener(listener, filter, handback);
    }


    /**
     * Post-increment returns 0 for the first notification, then 1, 2 and so on; synchronized so
     * that two concurrent callers never get the same number.
     */
    public synchronized long getNextSeqNumber(){
        return seqNumber++;
    }





    /**
     * Stops the heartbeat first, then calls the remote disconnect with the identification and the
     * port stored by register; a nonzero result is only reported as a warning.
     */
    private void unregister() {
        camFrameControlManager.enableHeartBeatGenerator(false);

        JMXConnector jmxc = null;
        try {
            JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:50000/jmxrmi");

            jmxc = JMXConnectorFactory.connect(serviceURL, null);

            MBeanServerConnection remoteServerConnection = jmxc.getMBeanServerConnection();

            ObjectName connectorManager = new ObjectName("cam:type=ConnectionManager");
            Object[] params = new Object[]{identification,port};
            int i=(Integer)remoteServerConnection.invoke(connectorManager, "disconnect", params, new String[]{"java.lang.String","int"});
            if(i!=0)System.out.println("-WARNING: can not disconnect from CAM");

        }
        catch (Exception ex) {
            System.out.println("-WARNING: can not unregister. CAM not present.");
        }
        finally {
            if(jmxc!=null)try{jmxc.close();}catch(Exception e){}
        }

    }
        private void windowClosingAction(){
            if(closed)return;
            closed=true;
            // Decrementing before unregistering lets the manager send its count-change
            // notification while notifications are still enabled.
            camFrameControlManager.decrement();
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
            // Only the root controller does the remote disconnect; other controllers just remove
            // their own MBean.
            if(controllerRoot)unregister();
        }




    private class WindowFrameStateListener implements WindowStateListener {

        @Override
        public void windowStateChanged(WindowEvent e) {
            // The cached state is taken from the event's new state, so it equals the value that
            // notifyStateChanged reads from the frame.
            state=e.getNewState();
            notifyStateChanged();
        }
        
    }

    private class WindowFrameListener implements WindowListener {

        @Override
        public void windowOpened(WindowEvent e) {
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Runs for a user close and for the synthetic event posted by closeFrame, so both take
            // the same teardown path.
            windowClosingAction();
        }

        @Override
        public void windowClosed(WindowEvent e) {
           
        }

        @Override
        public void windowIconified(WindowEvent e) {
        }

        @Override
        public void windowDeiconified(WindowEvent e) {
        }

        @Override
        public void windowActivated(WindowEvent e) {
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
        }
        
    }

    private class ComponentFrameListener implements ComponentListener {

        @Override
        public void componentResized(ComponentEvent e) {
            // The size is cached from the frame at event time, and the resize notification goes
            // out without delay.
            width=frame.getWidth();
            height=frame.getHeight();
            notifyResized();
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            // The position is cached at once, but the notification waits for the move timer.
            x=frame.getX();
            y=frame.getY();
            delayedNotifyMoved();
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }
        
    }

    @Override
    public int getX() {
        return(x);
    }

    @Override
    public void setX(int value) {
        // Setters only change the frame; the cached field follows once the resulting component
        // event arrives, so getX may briefly return the old value.
        frame.setLocation(value, frame.getY());
    }

    @Override
    public int getY() {
        return(y);
    }

    @Override
    public void setY(int value) {
        frame.setLocation(frame.getX(), value);
    }

    @Override
    public int getWidth() {
        return(width);
    }

    @Override
    public void setWidth(int value) {
        frame.setSize(value,frame.getHeight());
    }

    @Override
    public int getHeight() {
        return(height);
    }

    @Override
    public void setHeight(int value) {
        frame.setSize(frame.getWidth(), value);
    }

    @Override
    public int getState() {
        return(state);
    }

    @Override
    public void setState(int value) {
        frame.setExtendedState(value);
    }

    @Override
    public void move(int x, int y) {
        // Calls setLocation twice; the move timer folds the resulting move events into one
        // notification.
        setX(x);
        setY(y);
    }

    @Override
    public void resize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void close() {
        try {
            mbsc.unregisterMBean(mbeanName);
        }catch(Exception ex){ex.printStackTrace();}
        // The delayed close still starts after any printed exception from the unregister attempt.
        delayedCloseTimer.start();
        
    }

    private class DelayedNotificationActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            notifyMoved();
        }
    }

    private class DelayedCloseActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeFrame();
        }
    }

    private void closeFrame() {
        // dispatchEvent delivers the event to the frame's listeners as a user close would,
        // including this class's WindowFrameListener.
        WindowEvent e=new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
        frame.dispatchEvent(e);
        }

    @Override
    public String getId() {
        return this.identification;
    }

    @Override
    public void setGeometry(int x, int y, int width, int height) {
        // One setBounds call instead of separate move and resize, so the frame changes in a single
        // step.
        frame.setBounds(x, y, width, height);
    }

    @Override
    public void windowState(int windowState) {
        frame.setExtendedState(windowState);
    }

}
