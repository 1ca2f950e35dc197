/*
 * Keeps a cascading selection of device context, event context, device server, device and property
 * for an event archive, and reports each change as a property change event. Once both contexts are
 * set, a DeviceServersLoader runs on the engine's executor to list the servers. Choosing a server
 * clears the lists and selections below it and starts a DeviceLoader, which lists devices and
 * properties and can read each device's channel id from the archive header of the selected event.
 * The private setters drop null or empty entries and fire only when the array content differs. A
 * listener on the engine's selector reloads devices for a newly selected event.
 */
package de.pellerio.tine.apps.transrecview;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.eventArchive.DHS;
import de.pellerio.tine.eventArchive.TEventArchive;

import java.util.Arrays;
import java.util.Objects;

/**
 * This class holds the selection of device servers, devices and properties.
 */
public class AdvancedSelector extends PropertyChangeSupportAdapter {
	
	/**
	 * Equality, hash and order use only the device name, so two entries that differ only in
	 * channelId are equal; setDevices therefore fires no change when a reload alters channel ids
	 * but not names.
	 */
	public static class Device implements Comparable<Device>{
		public final String device;
		/*
		 * If not null, the channel id read from the event archive header of the device.
		 */
		public final String channelId;
		
		Device(String device) {
			this(device,null);
		}
		Device(String device,String channelId) {
			this.device = device;
			this.channelId = channelId;
		}
		@Override
		public int compareTo(Device o) {
			return device.compareTo(o.device);
		}
		@Override
		public String toString() {
			// With a channel id the text is the device name, a slash, then the channel id; without
			// one it is the bare name.
			if(channelId!=null) return device + "/" + channelId;
			return device;
		}
		@Override
		public int hashCode() {
			return device.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Device other = (Device) obj;
			return device.equals(other.device);
		}
	}
	/**
	 * Lists the device servers of a device context for an event trigger on a worker thread; any
	 * exception is passed to the engine's reportException.
	 */
	private class DeviceServersLoader implements Runnable {
		
		private final String context;
		private final String trigger;
		
		public DeviceServersLoader(String context,String trigger) {
			super();
			this.context = context;
			this.trigger = trigger;
		}
		@Override
		public void run() {
			try {
				// The list and the selection are cleared before the remote call, so listeners see
				// an empty state while loading; clearing the server selection also clears devices
				// and properties.
				setDeviceServers(null);
				setSelectedDeviceServer(null);
				String[] deviceServers = getConnector().getDeviceServersList(context,trigger);
				setDeviceServers(deviceServers);
			}catch(Exception e) {
				engine.reportException(e);
			}
		}
	}	
	/**
	 * Lists the devices and properties of one device server and builds Device entries, adding
	 * header channel ids when requested.
	 */
	private class DeviceLoader implements Runnable {
		
		private final String context;
		private String deviceServer;
		private final boolean loadDevicesFromHeader;
		private final int event;
		private final String eventTrigger;
		private final String archiveServerContext;
		
		public DeviceLoader(String context,String deviceServer,String eventTrigger,String archiveServerContext,boolean loadDevicesFromHeader,int event) {
			super();
			this.context = context;
			this.deviceServer = deviceServer;
			this.loadDevicesFromHeader = loadDevicesFromHeader;
			this.event = event;
			this.eventTrigger = eventTrigger;
			this.archiveServerContext = archiveServerContext;
		}
		@Override
		public void run() {
			try {
				setDevices(null);
				setSelectedDevice(null);
				String[] devices = getConnector().getDeviceList(context,deviceServer);
				String[] properties = getConnector().getPropertiesList(context,deviceServer);
				Device[] devs;
				// Headers are read only when header loading is on, the event number is positive
				// and there is at least one property, because the lookup needs properties[0].
				if(loadDevicesFromHeader && event>0 && properties.length>0) {
					// Only the part after the last slash is used for the header lookup, so
					// "/CTX/SERVER" becomes "SERVER".
					if(deviceServer.indexOf('/')>=0) deviceServer = deviceServer.substring(deviceServer.lastIndexOf('/')+1);
					devs = Arrays.stream(devices).map(d-> {
						// One header read per device; a null header gives a Device with no channel
						// id.
						DHS hdr = TEventArchive.getArchiveHeader(eventTrigger, archiveServerContext, context, deviceServer, properties[0], d,0, event, 0, 0);
						if(hdr!=null) return new Device(d, hdr.channelID);
						return new Device(d,null);
					}).toArray(Device[]::new);
				} else {
					devs = Arrays.stream(devices).map(Device::new).toArray(Device[]::new);
				}
				// Devices are published before properties.
				setDevices(devs);
				setProperties(properties);
			}catch(Exception e) {
				engine.reportException(e);
			}
		}
	}
	
	private String[] deviceServers;
	private Device[] devices;
	private String[] properties;
	private boolean loadFromHeader;
	private String selectedDeviceServer;
	private Device selectedDevice;
	private String selectedDeviceContext;
	private String selectedEventContext;
	private String selectedProperty;
	
	private EventArchiveConnector connector;
	private TRVEngine engine;
	
	/**
	 * The listener reloads devices on a new event index only when header loading is on and
	 * lastEvent is below 1; a context change sets lastEvent back to -1 so the next event selection
	 * reloads again.
	 */
	AdvancedSelector(TRVEngine engine) {
		super(false);
		this.engine = engine;
		engine.getSelector().addPropertyChangeListener(evt->{
			String propertyName = evt.getPropertyName();
			if("selectedEventIndex".equals(propertyName)) {
				if(lastEvent<1 && loadFromHeader) reloadDevices();
			}else if("selectedContext".equals(propertyName) || "selectedEventContext".equals(propertyName)) {
				lastEvent = -1;
			}
		});
	}
	/**
	 * The connector is created on first use and then reused by every loader.
	 */
	EventArchiveConnector getConnector() {
		if(connector==null) {
			connector = new EventArchiveConnector(engine);
		}
		return connector;
	}
	/**
	 * Null and empty names are filtered out before the comparison, and a real change also clears
	 * devices and properties.
	 */
	private void setDeviceServers(String[] servers) {
		servers = Utilities.stream(servers).filter(s->s!=null && !s.isEmpty()).toArray(String[]::new);
		if(Arrays.equals(deviceServers, servers)) return;
		setDevices(null);
		setProperties(null);
		String[] oldValue = deviceServers;
		deviceServers = servers;
		firePropertyChange("deviceServers", oldValue, deviceServers);
	}
	private void setDevices(Device[] devices) {
		devices = Utilities.stream(devices).filter(s->s!=null && s.device!=null && !s.device.isEmpty()).toArray(Device[]::new);
		if(Arrays.equals(this.devices, devices)) return;
		Device[] oldValue = this.devices;
		this.devices = devices;
		firePropertyChange("devices", oldValue, devices);
	}
	private void setProperties(String[] properties) {
		// Header entries, whose names end in ".hdr" in any case (such as "Beam.HDR"), are never
		// offered as properties.
		properties = Utilities.stream(properties).filter(s->s!=null && !s.isEmpty()).filter(s->!s.toLowerCase().endsWith(".hdr")).toArray(String[]::new);
		if(Arrays.equals(this.properties, properties)) return;
		String[] oldValue = this.properties;
		this.properties = properties;
		firePropertyChange("properties", oldValue, this.properties);
	}

	/**
	 * Order matters: the dependent selections and lists are cleared before the reload is started,
	 * listeners are told next, and the engine's selector is updated last.
	 */
	public void setSelectedDeviceServer(String name) {
		if(Objects.equals(this.selectedDeviceServer, name)) return;
		String oldValue = this.selectedDeviceServer;
		this.selectedDeviceServer = name;
		setSelectedDevice(null);
		setSelectedProperty(null);
		setDevices(null);
		setProperties(null);
		reloadDevices();
		firePropertyChange("selectedDeviceServer", oldValue, this.selectedDeviceServer);
		engine.getSelector().setSelectedDeviceServer(selectedDeviceServer);
	}
	public void setSelectedDevice(Device name) {
		if(Objects.equals(this.selectedDevice, name)) return;
		Device oldValue = this.selectedDevice;
		this.selectedDevice = name;
		firePropertyChange("selectedDevice", oldValue, this.selectedDevice);
	}
	public void setSelectedDeviceContext(String name) {
		if(Objects.equals(this.selectedDeviceContext, name)) return;
		String oldValue = this.selectedDeviceContext;
		this.selectedDeviceContext = name;
		// Servers are loaded only when both contexts are set; otherwise the server selection and
		// list are cleared.
		if(this.selectedDeviceContext!=null && this.selectedEventContext!=null) {
			engine.getExecutorService().execute(new DeviceServersLoader(this.selectedDeviceContext, this.selectedEventContext));
		}else {
			setSelectedDeviceServer(null);
			setDeviceServers(null);
		}
		firePropertyChange("selectedDeviceContext", oldValue, this.selectedDeviceContext);
	}
	public void setSelectedEventContext(String context) {
		if(Objects.equals(this.selectedEventContext, context)) return;
		String oldValue = this.selectedEventContext;
		this.selectedEventContext = context;
		if(this.selectedDeviceContext!=null && this.selectedEventContext!=null) {
			engine.getExecutorService().execute(new DeviceServersLoader(this.selectedDeviceContext, this.selectedEventContext));
		}else {
			setSelectedDeviceServer(null);
			setDeviceServers(null);
		}
		firePropertyChange("selectedEventContext", oldValue, this.selectedEventContext);
	}


	public void setSelectedProperty(String property) {
		if(Objects.equals(this.selectedProperty , property)) return;
		String oldValue = this.selectedProperty;
		this.selectedProperty = property;
		firePropertyChange("selectedProperty", oldValue, this.selectedProperty);
	}
	public String[] getDeviceServers() {
		return deviceServers;
	} 
	public Device[] getDevices() {
		return devices;
	}
	public String[] getProperties() {
		return properties;
	}
	public String getSelectedDeviceContext() {
		return selectedDeviceContext;
	}
	public String getSelectedDeviceServer() {
		return selectedDeviceServer;
	}
	public Device getSelectedDevice() {
		return selectedDevice;
	}
	public String getSelectedProperty() {
		return selectedProperty;
	}
	
	

	/**
	 * The old value for the event is derived as the negation of the new one, which is valid only
	 * because equal values return early; the flag is then saved through the config selector.
	 */
	public void setLoadDevicesFromHeader(boolean loadFromHeader) {
		if(this.loadFromHeader==loadFromHeader) return;
		this.loadFromHeader = loadFromHeader;
		reloadDevices();
		firePropertyChange("loadDevicesFromHeader", !loadFromHeader, loadFromHeader);
		engine.getConfigSelector().saveProperties();
	}
	/**
	 * Nothing is loaded until both a server and a device context are selected; the event context
	 * is passed as the event trigger and the device context serves as both device context and
	 * archive server context.
	 */
	private void reloadDevices() {
		if(selectedDeviceServer!=null && selectedDeviceContext!=null) {
			engine.getExecutorService().execute(new DeviceLoader(selectedDeviceContext,selectedDeviceServer,selectedEventContext,selectedDeviceContext,loadFromHeader,engine.getSelector().getSelectedEvent()));
			// Records the event used so the selector listener can skip later reloads until a
			// context change.
			lastEvent = engine.getSelector().getSelectedEvent();
		}
	}

	/**
	 * -1 means no device load has been recorded since the last context change.
	 */
	private int lastEvent = -1;
	public boolean isLoadDevicesFromHeader() {
		return loadFromHeader;
	}
}
