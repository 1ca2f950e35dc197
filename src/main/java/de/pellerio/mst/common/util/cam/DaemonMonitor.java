/*
 * A single shared instance talks to console daemon servers over TINE links. It subscribes to each
 * daemon's list of controlled applications and caches that list under the uppercased daemon name.
 * It reports changes as property-change events named by the property, ":" and the daemon name. The
 * command methods (start, stop, stop-all, move) each build a one-shot TLink and run it on one
 * background thread, so requests reach daemons in the order they were submitted and callers never
 * block on them. startMonitoring must run for a daemon before getControlledApplications returns
 * anything for it, and forgetEverything closes all links and empties the caches.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DaemonMonitor {
    
    /**
     * TINE context under which daemon devices are addressed, as built by getDaemonDevice.
     */
    public static final String CONTEXT = "SERVICE";
    /**
     * Property names understood by the daemon device; the two controlled-application names also
     * serve as prefixes of the change events fired here.
     */
    public static final String STOPALL = "StopAll";
    public static final String STOP_ALL_EXCEPT = "StopAllExcept";
    public static final String N_CONTROLLED_APPLICATIONS = "NControlledApplications";
    public static final String CONTROLLED_APPLICATIONS = "ControlledApplications";
    public static final String START = "Start";
    public static final String FRAME_GEOMETRY = "FrameGeometry";
    public static final String STOP = "Stop";

    /**
     * One worker thread serializes every outgoing command, so a stop queued before a start reaches
     * the daemon first.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final DaemonMonitor INSTANCE = new DaemonMonitor();

    public static DaemonMonitor getInstance(){
        return( INSTANCE );
    }

    private DaemonMonitor() { }

    /**
     * Subscription links keyed by the daemon name as the caller gave it, not uppercased; a null
     * value marks a daemon whose link could not be created.
     */
    private Map<String,TLink> daemonControlledAppsLinks = new HashMap<String,TLink>();
    /**
     * Links opened by the deprecated startMonitoringN, closed together with the others by
     * forgetEverything.
     */
    private Map<String,TLink> daemonLinks = new HashMap<String,TLink>();
    private PropertyChangeSupport pcSupport = new PropertyChangeSupport( this );
    // map<deamon-name, array of applications>
    private Map<String,Application[]> allApps = Collections.synchronizedMap(new HashMap<String,Application[]>());
    // map<deamon-name, array of accepted applications> (applications that have been detected by CAM and are controlled there)
    private Map<String,Application[]> acceptedApps = Collections.synchronizedMap(new HashMap<String,Application[]>());

    /**
     * Comparing by identity keeps the same listener instance from being registered twice as a
     * global listener.
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ){
        for( PropertyChangeListener l:pcSupport.getPropertyChangeListeners() ){
            if( l == listener ) return; // do not add the same listener twice!!!
        }
        pcSupport.addPropertyChangeListener( listener );
    }

    public void removePropertyChangeListener( PropertyChangeListener listener ){
        pcSupport.removePropertyChangeListener(listener );
    }

    /**
     * Refuses a listener already registered globally or for this property, so it cannot receive
     * one event twice; null or empty property names are ignored.
     */
    public void addPropertyChangeListener( String property, PropertyChangeListener listener ){
        if( property == null || property.isEmpty() ) return;
        for( PropertyChangeListener l:pcSupport.getPropertyChangeListeners() ){
            if( l == listener ) return; // do not add the same listener twice!!!
        }
        for( PropertyChangeListener l:pcSupport.getPropertyChangeListeners( property ) ){
            if( l == listener ) return; // do not add the same listener twice!!!
        }
        pcSupport.addPropertyChangeListener( property, listener );
    }

    public void removePropertyChangeListener( String property, PropertyChangeListener listener ){
        if( property == null || property.isEmpty() ) return;
        pcSupport.removePropertyChangeListener( property, listener );
    }

    @Deprecated
    public void startMonitoringN( final String daemon ){
        if( daemon == null ) return;
        try{
            TLink link = daemonLinks.get( daemon );
            if( link == null ){
                // A one-element int buffer receives the number of applications the daemon
                // controls.
                TDataType dout = new TDataType( new int[1]);
                link = new TLink( getDaemonDevice(daemon), N_CONTROLLED_APPLICATIONS, dout, null, (short) 1 );
                // The callback fires an event only when the count differs from the previous one,
                // starting from 0, so a first count of 0 produces no event.
                int cc = link.attach( (short) 2, new TCallback(){
                    int lastValue = 0;
                    @Override
                    public void callback( int LinkIndex, int LinkStatus ){
                        int newValue = ((int[])dout.getDataObject() )[0];
                        if( lastValue != newValue ){
                            int oldValue = lastValue;
                            lastValue = newValue;
                            pcSupport.firePropertyChange(N_CONTROLLED_APPLICATIONS+":"+daemon, oldValue, newValue );
                        }
                    }
                }, 200 );
                // A negative return is only logged; the link is still stored, so later calls for
                // this daemon do not retry.
                if( cc < 0 ) System.err.println("Cannot connect to daemon server: "+daemon+". "+TErrorList.toString( link.getLinkStatus() ) );
                daemonLinks.put( daemon, link );
            }
        } catch( Exception e ){
            System.err.println("Could not start the monitor for daemon server "+daemon+". "+e.getMessage() );
        }
    }
    
    /**
     * Skips null, the name "localhost" in any letter case, and daemons already in the link map,
     * including ones whose earlier attempt stored null.
     */
    public void startMonitoring( final String daemon ){
        if( daemon == null ) return;
        if( daemon.equalsIgnoreCase( "localhost" ) ) return;
        if( daemonControlledAppsLinks.containsKey( daemon )) return;
        try{
            TLink link = daemonControlledAppsLinks.get( daemon );
            if( link == null ){
                // Output buffer of 40 preallocated Application slots that the link fills on each
                // update.
                final Application [] apps = new Application[40];
                for( int i=0; i<apps.length; i++ ){
                    apps[i] = new Application();
                }
                TDataType dout = new TDataType( apps );
                link = new TLink( getDaemonDevice(daemon), CONTROLLED_APPLICATIONS, dout, null, (short) 1 );
                int cc = link.attach( (short) 3, new TLinkCallback() {

                    @Override
                    public void callback( TLink theLink ){
                        // Updates with a non-zero link status are ignored, so the cache keeps its
                        // last good list.
                        if( theLink.getLinkStatus() != 0 ) return;
                        TDataType ddout = theLink.getOutputDataObject();
                        List<Application> retVal = new ArrayList<Application>(ddout.getCompletionLength());
                        // Reads only the first completion-length slots and skips those with an
                        // empty path; a new Application is built from each kept slot, so the
                        // cached array does not share the slot objects that the next update
                        // refills.
                        for( int i=0; i<ddout.getCompletionLength(); i++ ){
                            if( !apps[i].getPath().isEmpty() ){
                                retVal.add( new Application( apps[i] ) );
                            }
                        }
                        // The cache key is uppercased, so "hostA" is stored under "HOSTA" and
                        // later lookups ignore case.
                        String ddaemon = daemon.toUpperCase();
                        Application [] oldValue = allApps.get( ddaemon );
                        Application [] newValue = retVal.toArray(new Application[retVal.size()]);
                        allApps.put( ddaemon, newValue);
                        // Arrays.equals returns false when the old value is null, so the first
                        // update fires an event even when it holds no applications; later updates
                        // fire only on a change.
                        if( !Arrays.equals( oldValue, newValue )){
                            pcSupport.firePropertyChange( CONTROLLED_APPLICATIONS+":"+ddaemon, oldValue, newValue );
                        }
                    }
                }, 3000 );
                if( cc < 0 ) System.err.println("Cannot connect to daemon server: "+daemon+". "+TErrorList.toString( link.getLinkStatus() ) );
                daemonControlledAppsLinks.put( daemon, link );
            }
        } catch( Exception e ){
            System.err.println("Could not start the monitor for daemon server "+daemon+". "+e.getMessage() );
            // Recording null marks the daemon as tried, so startMonitoring will not try it again
            // until forgetEverything clears the map.
            daemonControlledAppsLinks.put( daemon, null );
        }
    }
    
    /**
     * Returns a copy taken while holding the synchronized map's lock, so callback updates do not
     * disturb iteration; the arrays inside are the cached ones.
     */
    public Map<String,Application[]> getControlledApplications(){
        synchronized( allApps ){
            return(new HashMap<>(allApps));
        }
    }
    
    /**
     * Returns the cached array itself, or an empty array for an unknown daemon; daemon must not be
     * null.
     */
    public Application[] getControlledApplications( String daemon ){
        Application[] apps = allApps.get(daemon.toUpperCase());
        return( (null==apps) ? new Application[]{} : apps );
    }
    
    public Application[] getAcceptedApplications( String daemon ){
        Application[] apps = acceptedApps.get(daemon.toUpperCase());
        return( (null==apps) ? new Application[]{} : apps );
    }

    /**
     * Kept apart from the monitored lists; nothing in this class fills it from subscription data.
     */
    public void setAcceptedApplications( String daemon, Application[] applications ){
        acceptedApps.put(daemon.toUpperCase(), applications );
    }

    /**
     * Sends a one-element array to FRAME_GEOMETRY with a timeout of 1000; a failure is only
     * logged.
     */
    public void moveApplication( final Application a, final String daemon ){
        executor.execute( new Runnable(){

            @Override
            public void run(){
                TDataType din = new TDataType( new Application [] {a} );
                TLink link = new TLink( getDaemonDevice(daemon), FRAME_GEOMETRY, null, din, (short) 2 );
                int c = link.executeAndClose( 1000 );
                if( c != 0 ) System.err.println("Error moving application "+a.getParameters()+": "+TErrorList.toString(c) );
            }

        });
    }
    
    /**
     * Empty varargs return without queuing anything.
     */
    public void stopApplication( final String daemon, final Application...applications ){
        if( applications.length == 0 ) return;
        executor.execute( new Runnable(){

            @Override
            public void run(){
                TDataType din = new TDataType( applications );
                TLink link = new TLink( getDaemonDevice(daemon), STOP, null, din, (short) 2 );
                int c = link.executeAndClose( 3000 );
                if( c != 0 ) System.err.println("Error stoping applications on  "+daemon+": "+TErrorList.toString(c) );
            }

        });
    }

    /** Stop all applications (at the given host) except the given ones.
     * @param daemon Host name (as its used in the TINE network) of the daemon.
     * @param applications Array of {@link Application}s that should not be stopped. */
    public void stopAllApplicationsExceptGiven( final String daemon, final Application...applications ){
        // With no exceptions given, the method returns and nothing is stopped.
        if( applications.length == 0 ) return;
        executor.execute( new Runnable(){

            @Override
            public void run(){
                // When the daemon is this host, this CAM process is added to the exception list
                // with app id 0 and its pid, so the stop spares the running program.
                Optional<Integer> pid = getThisPidIfLocalhost( daemon );
                TDataType din;
                if (pid.isPresent()){
                    // add an exception for the current application for the local host
                    Application app = new Application();
                    app.setPath( "java " + JFrame_cam.class.getName() );
                    app.setProcessName("CAM");
                    app.setAppId(0);
                    app.setPid( pid.get() );
                    List<Application> l = new ArrayList<Application>( Arrays.asList( applications ));
                    l.add( app );
                    din = new TDataType( l.toArray( new Application[l.size()]) );
                } else {
                    din = new TDataType( applications );
                }
                TLink link = new TLink( getDaemonDevice(daemon), STOP_ALL_EXCEPT, null, din, (short) 2 );
                int c = link.executeAndClose( 3000 );
                if( c != 0 ) System.err.println("Error stoping applications on  "+daemon+": "+TErrorList.toString(c) );
            }

        });
    }
    
    /** Retrieves the PID of this CAM instance if the given host is the local host.
     * If that is not the case or there was a problem retrieving the PID, it will return an empty value.
     * @param daemon Daemon service ID that identifies the host.
     * @return Pid of this CAM instance, if the daemon service ID matches the local host name.*/
    private static Optional<Integer> getThisPidIfLocalhost( String daemon ){
        try {
            if (daemon.equalsIgnoreCase( CAMMainForm.HOSTNAME )){
                String name = ManagementFactory.getRuntimeMXBean().getName();
                // The runtime name normally has the form "pid@hostname", so "12345@hostA" yields
                // 12345; another format makes parseInt throw, which is caught and gives an empty
                // result.
                int pid = Integer.parseInt(name.split("\\@")[0]);
                return(Optional.<Integer>of( pid ));
            }
        } catch (Exception e) {
            System.err.println("Error when trying to retrieve process ID of this CAM.");
        }
        return(Optional.<Integer>empty());
    }

    public void stopAll( final String daemon ){
        executor.execute( new Runnable(){
            @Override
            public void run(){
                // if this is the localhost, pass the pid of this CAM so that it is not killed
                TDataType din = getThisPidIfLocalhost( daemon )
                        .map( i->new TDataType(new int[]{i}) )
                        .orElse( null );
                // din is null for other hosts, so there the STOPALL call carries no input.
                TLink link = new TLink( getDaemonDevice(daemon), STOPALL, null, din, (short) 2 );
                int c = link.executeAndClose( );
                if( c != 0 ) System.err.println("Error stoping applications on  "+daemon+": "+TErrorList.toString(c) );
            }

        });
    }

    public void startApplication( final String daemon, final Application ... a ){
        if( a.length == 0 ) return;
        executor.execute( new Runnable(){

            @Override
            public void run(){
                TDataType din = new TDataType( a );
                TLink link = new TLink( getDaemonDevice(daemon), START, null, din, (short) 2 );
                int cc = link.executeAndClose( 3000 );
                if( cc != 0 ){
                    System.err.println("Error starting applications on "+daemon+": "+TErrorList.toString( cc ) );
                    // Code 45 also marks each application's associated McsAppInfo, when there is
                    // one, as ERROR; other non-zero codes are only logged.
                    if( cc == 45 ){
                        for( Application app : a){
                            McsAppInfo info = app.getAssociate();
                            if(info != null) info.setRunningStatus( McsAppInfo.Info.ERROR );
                        }
                    }
                }
            }

        });
    }

    /**
     * Closes both kinds of links and clears all four maps, so a later startMonitoring for the same
     * daemon opens a new subscription; registered listeners are kept.
     */
    public void forgetEverything( ){
        for( TLink l : daemonControlledAppsLinks.values() ){
            if( l != null ) l.close();
        }
        for( TLink l : daemonLinks.values() ){
            if( l != null ) l.close();
        }
        daemonControlledAppsLinks.clear();
        daemonLinks.clear();
        allApps.clear();
        acceptedApps.clear();
    }

    /**
     * For daemon "HOSTA" this gives "/SERVICE/DMN_HOSTA/#0".
     */
    public static String getDaemonDevice( String daemon ){
        return( "/"+ DaemonMonitor.CONTEXT+"/DMN_"+daemon+"/#0" );
    }
    
    /**
     * Lists the servers in the SERVICE context and asks the user to pick one, with this host
     * preselected; returns null when none are registered, when the dialog is cancelled or when
     * showing it throws.
     */
    public static String getDaemonName( final Component parent ){
        String [] servers = TQuery.getDeviceServers( DaemonMonitor.CONTEXT );
        // if we have a null here then something is definitely wrong!
        if( servers == null ){
            JOptionPane.showMessageDialog(parent, "There are no console deamons registered with your ENS.", "No Console Daemon", JOptionPane.ERROR_MESSAGE);
            return( null );
        }
        // if we have an empty here (list of servers is not null but is empty, then we just do not know the daemon server names!
        final List<String> daemons = new ArrayList<String>();
        for( String s : servers ){
            // A server "DMN_hostA" becomes "HOSTA"; servers without the prefix are dropped.
            if( s.startsWith("DMN_"))
                daemons.add(s.substring(4).toUpperCase());
        }
        Collections.sort(daemons);
        // A one-element array lets the anonymous Runnable hand the selection back to the calling
        // thread.
        final String [] retValue = new String[1];
        try{
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run(){
                    retValue[0] = (String)JOptionPane.showInputDialog(parent, "Select the Daemon Server to add", "Select Daemon", JOptionPane.QUESTION_MESSAGE, null, daemons.toArray(new String[daemons.size()]), CAMMainForm.HOSTNAME );
                }
            });
        } catch( Exception e ){
        }

        return(retValue[0]);
    }
    
}
