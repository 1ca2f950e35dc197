/*
 * Controls one application run by a remote console daemon, known by an application id, a host and
 * a port, by delegating to the shared DaemonMonitor. Each geometry query, geometry change and kill
 * first reads the monitor's latest controlled-application list for the host and acts on the first
 * entry that isMatching accepts. When no entry matches, nothing happens. Geometry changes are sent
 * as fresh Application objects, and the monitor runs the move later on its background thread. The
 * listener and cleanup methods do nothing.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.event.ActionListener;

public class DaemonAppController implements AppController {
    
    private final String applicationId;
    private final String appPath;
    private final int port;
    private final String host;
    
    /**
     * appPath is applicationId with a trailing "_<port>" removed when present: for id
     * "viewer_5001" and port 5001 the suffix "_5001" is stripped, giving "viewer", while "viewer"
     * stays unchanged; applicationId must not be null, since endsWith is called on it.
     */
    public DaemonAppController(String applicationId, String host, int port){
        this.applicationId = applicationId;
        this.port = port;
        this.host = host;
        String portStr = "_"+String.valueOf(port);
        if( applicationId.endsWith( portStr ) ){
            appPath = applicationId.substring( 0 , applicationId.length() - portStr.length() );
        } else {
            appPath = applicationId;
        }
    }

    @Override
    public void addListener( ActionListener listener ){ }

    @Override
    public void cleanup(){}

    @Override
    public void removeListener( ActionListener listener ){ }

    @Override
    public FrameGeometry[] getFramesGeometry(){
        // Reads the list the monitor caches from its daemon subscription; it stays empty for this
        // host until startMonitoring has received data, and the host lookup is case-insensitive
        // because the monitor uppercases keys.
        for( Application a : DaemonMonitor.getInstance().getControlledApplications( host ) ){
            if( isMatching(a) ) {
                FrameGeometry[] fg = new FrameGeometry[1];
                fg[0] = new FrameGeometry( a.getProcessName() );
                fg[0].height = a.getHeight();
                fg[0].width = a.getWidth();
                fg[0].x = a.getX();
                fg[0].y = a.getY();
                // The window state is carried in FrameGeometry as its enum ordinal, which
                // setFrameGeometry turns back with forValue.
                fg[0].setState(a.getWindowState().ordinal());
                return fg;
            }
        }
        // An empty array, never null, signals that no matching application is currently reported.
        return new FrameGeometry[]{};
    }

    @Override
    public void setFrameGeometry( CAMframeControlProxy proxy, FrameGeometry fg ){
        for( Application a : DaemonMonitor.getInstance().getControlledApplications( host ) ){
            if( isMatching(a) ) {
                // The new Application copies only the identifying process name and app id from the
                // match, plus the requested geometry, so other fields of the matched entry are not
                // sent to the daemon.
                Application app = new Application();
                app.setProcessName( a.getProcessName() );
                app.setAppId( a.getAppId() );
                app.setWidth( fg.width );
                app.setHeight( fg.height );
                app.setX( fg.x );
                app.setY( fg.y );
                app.setWindowState(Application.WindowState.forValue(fg.getState()));
                DaemonMonitor.getInstance().moveApplication( app, host );
                return;
            }
        }
    }

    @Override
    public void setFramesGeometry( FrameGeometry[] fg ){
        // Empty input returns before any daemon lookup is done.
        if( fg.length == 0 ) return;
        for( Application a : DaemonMonitor.getInstance().getControlledApplications( host ) ){
            if( isMatching(a) ) {
                Application app = new Application();
                app.setProcessName( a.getProcessName() );
                app.setAppId( a.getAppId() );
                // Only the last geometry in the array is applied; with three entries, index 2 is
                // used and the others are ignored.
                int idx = fg.length-1;
                app.setWidth( fg[ idx ].width );
                app.setHeight( fg[ idx ].height );
                app.setX( fg[ idx ].x );
                app.setY( fg[ idx ].y );
                app.setWindowState(Application.WindowState.forValue(fg[idx].getState()));
                DaemonMonitor.getInstance().moveApplication( app, host );
                return;
            }
        }
    }

    @Override
    public boolean kill(){
        for( Application a : DaemonMonitor.getInstance().getControlledApplications( host ) ){
            if( isMatching(a) ) {
                // The stop is queued on the monitor's executor, so true means a stop request was
                // queued for a matching application, not that the process has already ended.
                DaemonMonitor.getInstance().stopApplication( host, a );
                return(true);
            }
        }
        return(false);
    }
    
    /**
     * An entry matches only if its app id equals this controller's port, and then if applicationId
     * contains its path, or its parameters contain appPath, or appPath contains its path; e.g.
     * with port 5001 and id "viewer_5001", an entry with app id 5001 and path "viewer" passes the
     * first test.
     */
    private boolean isMatching( Application a ){
        if( a.getAppId() == port ){
            if( applicationId.contains( a.getPath() ) ) return(true);
            if( a.getParameters().contains( appPath ) ) return(true);
            if( appPath.contains( a.getPath() ) ) return(true);
        }
        return(false);
    }

    @Override
    public String getHost(){
        return(host);
    }

    @Override
    public String getApplicationId(){
        return(applicationId);
    }

    @Override
    public int getPort(){
        return(port);
    }

    @Override
    public String toString(){
        return( applicationId+"@port = "+port );
    }
    
}
