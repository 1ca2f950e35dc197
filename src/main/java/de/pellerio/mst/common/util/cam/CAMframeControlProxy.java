/*
 * Wraps a JMX proxy for a remote frame-control MBean named by an ObjectName string. Setters, move
 * and resize are sent straight to the remote side. The geometry getters read a local FrameGeometry
 * cache that changes only when the remote side sends notifications. FrameChangeListener applies
 * those notifications to the cache and passes them on as ActionEvents to listeners registered
 * through addListener. The constructor connects, subscribes and reads the frame id, so a proxy is
 * bound to one remote frame for its whole life.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation.CAMframeControlMBean;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.swing.event.EventListenerList;

public class CAMframeControlProxy {
    private final String proxyName;
    private final MBeanServerConnection mbsc;
    private CAMframeControlMBean mbproxy; //nullable
    private final StandardAppController controller;
    private final EventListenerList listenerList;
    /**
     * Local copy of the frame bounds and state, written only by FrameChangeListener.
     */
    private final FrameGeometry geometry;
    private final String frameId;
    
    public void addListener(ActionListener l)
    {
    	listenerList.add(ActionListener.class, l);
    }
    
    public void removeListener(ActionListener l)
    {
    	listenerList.remove(ActionListener.class, l);
    }
    
    String getFrameId()
    {
    	return frameId;
    }
    
    void setBounds(int x, int y, int width, int height)
    {
    	// Does not touch the cached geometry. The cache catches up when the remote frame reports
    	// the move or resize.
    	mbproxy.setGeometry( x, y, width, height );
    }
    
    void setState(int windowState)
    {
    	// A JMX proxy wraps undeclared checked exceptions from the remote call in
    	// UndeclaredThrowableException. That is caught here, and only a warning is logged.
    	try {
			mbproxy.setState( windowState );
		} catch (UndeclaredThrowableException ute) {
			System.out.println( "-WARNING: setState not implemenetd for the CAMframeControl: " + getFrameId() );
		}
    }
    
    private void fireEvent( int id, String message )
    {
    	ActionEvent ae = new ActionEvent(this, id, message);
    	// getListeners returns a fresh array, so listeners added or removed during dispatch do not
    	// affect this loop. Listeners are called in turn on the thread that delivers the
    	// notification.
    	Object[] listeners = listenerList.getListeners(ActionListener.class);
    	for(int i=0;i<listeners.length;i++)
    		((ActionListener) listeners[i]).actionPerformed(ae);
    }
    
	public FrameGeometry getGeometry() {
		return geometry;
	}

	public void move( int x, int y )
	{
		mbproxy.move( x, y );
	}

	public void resize( int width, int height )
	{
		mbproxy.resize( width, height );
	}

	public int getFrameHeight( )
	{
		return geometry.height;
	}

	public int getFrameWidth( )
	{
		return geometry.width;
	}

	public int getFrameX( )
	{
		return geometry.x;
	}

	public int getFrameY( )
	{
		return geometry.y;
	}

	public int getState( )
	{
		try {
			// Reads the state from the remote side, not from the cache. If the call throws
			// UndeclaredThrowableException, it returns 0.
			return mbproxy.getState();
		} catch (UndeclaredThrowableException ute) {
			System.out.println( "-WARNING: getState not implemenetd for the CAMframeControl: " + getFrameId() );
			return 0;
		}
	}

	public void setFrameHeight( int height )
	{
		mbproxy.setHeight( height );
	}

	public void setFrameWidth( int width )
	{
		mbproxy.setWidth( width );
	}

	public void setFrameX( int x )
	{
		mbproxy.setX( x );
	}

	public void setFrameY( int y )
	{
		mbproxy.setY( y );
	}

	public void setFrameState( int state )
	{
		try {
			mbproxy.setState( state );
		} catch (UndeclaredThrowableException ute) {
			System.out.println( "-WARNING: setState not implemenetd for the CAMframeControl: " + getFrameId() );
		}
	}

	public CAMframeControlProxy( MBeanServerConnection mbsc, String name, StandardAppController controller )
	{
		System.out.println( "CAMframeControlProxy:  " + name );        
		this.mbsc = mbsc;
        proxyName = name;
        this.controller = controller;
        listenerList = new EventListenerList();
        try {
			// A malformed name throws MalformedObjectNameException and a null name throws
			// NullPointerException. Both are rethrown below as IllegalArgumentException.
			ObjectName on = new ObjectName( name ); //##throws checked exception
			
			// Passing true makes the proxy also implement NotificationEmitter.
			mbproxy = JMX.newMBeanProxy( this.mbsc, on, CAMframeControlMBean.class, true );
			// Subscribes on the connection with no filter and no handback, so every notification
			// from this MBean reaches FrameChangeListener.
			this.mbsc.addNotificationListener(on, new FrameChangeListener(), null, null);
		} 
        catch (MalformedObjectNameException ex) {
			throw new IllegalArgumentException( "Invalid CAMframeControl name: " + name, ex );
		}
        catch (NullPointerException ex) {
			throw new IllegalArgumentException( "Invalid CAMframeControl name: " + name, ex );
		} catch (InstanceNotFoundException ex) {
			throw new IllegalStateException( "CAMframeControl not registered: " + name, ex );
		} catch (IOException ex) {
			ex.printStackTrace();
		}
        // Reads the frame id once and reuses it for the geometry cache and for warnings. toString
        // asks the remote side for the id again on each call.
        frameId = mbproxy.getId();
        geometry = new FrameGeometry( frameId );
	}

    //JMX operation
	boolean kill() {
		// Any exception from close is logged and reported as false.
		try {
			mbproxy.close();
			return true;
		}
		catch( Exception e ) {
			System.out.println( "-WARNING: killing " + frameId + " failed. Exception: " + e.getMessage() );
			return false;
		}
	}

	public String getProxyName() {
		return proxyName;
	}
	
	@Override
	public String toString()
	{
		return proxyName + "("+ mbproxy.getId() + ")";
	}

	public StandardAppController getController() {
		return controller;
	}
	
	private class FrameChangeListener implements NotificationListener {
		
		@Override
		public void handleNotification(Notification notification, Object handback) {
			String message = notification.getMessage(); 
				
			// Only these three exact messages are handled. Any other notification is ignored.
			if( message.equals( "window moved" ) || message.equals( "window resized" ) ) {
				// Move and resize notifications must carry a Rectangle as user data, or the cast
				// throws ClassCastException.
				Rectangle r = (Rectangle)notification.getUserData();
				geometry.setBounds( r );
				String gstr = "[" + Integer.toString( geometry.x ) + ',' + Integer.toString( geometry.y ) + ',' +
					Integer.toString( geometry.width ) + ',' + Integer.toString( geometry.height ) + ']';
				
				System.out.println( "<" + controller.getApplicationId() + ',' + controller.getPort() + "> new geometry: " + gstr );
				// event id 0: geometry changed
				fireEvent( 0, "new frame geometry" );
			}
			else if( message.equals( "window state changed" ) ) {
				// The state user data is unboxed from an Integer. Any other type throws
				// ClassCastException.
				int state = (int) notification.getUserData();
				geometry.setState( state );
				System.out.println( "<" + controller.getApplicationId() + ',' + controller.getPort() + "> new window state: " + geometry.getState() );
				// event id 1: window state changed
				fireEvent( 1, "new frame state" );
			}
	    }

	}

}
