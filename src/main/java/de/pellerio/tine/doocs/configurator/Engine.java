/*
 * Extends the inherited selection state with filters specific to TINE server setup. Locations can
 * be limited to names ending in "._SVR", and properties are limited to those whose name or alias
 * appears in one of the two descriptor tables. Changing the filter flag fires a property change
 * and re-runs the device selection. Reselecting a location first clears the kill locations, then
 * reads the selected location's watchdog address to rebuild them, either on the shared executor or
 * on the caller's thread. checkTineServer probes a TINE server in the background and reports
 * through the project logger and through dialogs posted back to the Swing event thread.
 */
package de.pellerio.tine.doocs.configurator;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqData;

public class Engine extends PropertySelector {
	/**
	 * Descriptors pass this value or its negation as their editable flag, so read-only entries are
	 * those built with !ALLOW_WRITE.
	 */
	public static final boolean ALLOW_WRITE = true;
	
	public static final String P_KILL = "KILL";

    /**
     * Most settings exist in two spellings, with and without an underscore after TINE. The tables
     * list one spelling as the name and the other as the alias, so filterProperties accepts
     * either.
     */
    public static final String P_HOST_NAME = "SVR.HOST_NAME";
	public static final String P_HOSTNAME = "SVR.HOSTNAME";
	public static final String P_TINE_LOG = "SVR.TINE_LOG";
    public static final String P_TINELOG = "SVR.TINELOG";
    
    public static final String P_TINE_FEC = "SVR.TINE_FEC";
    public static final String P_TINEFEC = "SVR.TINEFEC";
    
    public static final String P_TINE_PREF = "SVR.TINE_PREF";
    public static final String P_TINEPREF = "SVR.TINEPREF";
    
    public static final String P_TINE_SUFF = "SVR.TINE_SUFF";
    public static final String P_TINESUFF = "SVR.TINESUFF";

    public static final String P_TINE_GROUP = "SVR.TINE_GROUP";
    public static final String P_TINEGROUP = "SVR.TINEGROUP";
    
    public static final String P_TINE_PSCHED = "SVR.TINE_PSCHED";
    public static final String P_TINEPSCHED = "SVR.TINEPSCHED";
    
    public static final String P_TINE_VERS = "SVR.TINE_VERS";
    public static final String P_TINEVERS = "SVR.TINEVERS";

    public static final String P_TINE_MTU = "SVR.TINE_MTU";
    public static final String P_TINEMTU = "SVR.TINEMTU";
    
    public static final String P_TINE_CTSZ = "SVR.TINE_CTSZ";
    public static final String P_TINECTSZ = "SVR.TINECTSZ";
    
    public static final String P_TINE_MCTTL = "SVR.TINE_MCTTL";
    public static final String P_TINEMCTTL = "SVR.TINEMCTTL";
    
    public static final String P_TINE_BLIM = "SVR.TINE_BLIM";
    public static final String P_TINEBLIM = "SVR.TINEBLIM";
    
    public static final String P_TINE_CDLY = "SVR.TINE_CDLY";
    public static final String P_TINECDLY = "SVR.TINECDLY";
    
    public static final String P_TINE_RUN = "SVR.TINE_RUN";
    public static final String P_TINERUN = "SVR.TINERUN";
    
    public static final String P_TINE_MCA = "SVR.TINE_MCA";
    public static final String P_TINEMCA = "SVR.TINEMCA";
    
    public static final String P_SAVE = "SVR.SAVE";
    
    /**
     * KillQuery reads this property to learn the address from which kill locations are derived.
     */
    public static final String P_WATCHDOG = "SVR.WDADDR";
    public static final String P_TINE_SUBSYSTEM = "SVR.TINE_SUBSYSTEM";
    public static final String P_TINESUBSYSTEM = "SVR.TINESUBSYSTEM";
    public static final String P_LIBINFO = "SVR.LIBINFO"; 
    
    /**
     * Holds one setting's fixed metadata: editable and visible flags, default text, plain and HTML
     * tooltip text, an XML flag, and an optional second spelling that filterProperties matches
     * alongside the name.
     */
    public static class PropertyDescriptor {
    	public final String name;
    	public final boolean editable;
        public final String defaultValue;
        public final String description;
        public final String htmlDescription;
        public final boolean visible;
        public final boolean isXML;
        public final String alias;
    	PropertyDescriptor(String name, boolean editable, boolean visible,
    			String defaultValue, String description, boolean isXML, String alias) {
    		this.name = name;
    		this.editable = editable;
    		this.defaultValue = defaultValue;
    		this.description = description;
    		this.visible = visible;
    		this.isXML = isXML;
    		this.alias = alias;
    		
    		// An empty description gives a null htmlDescription, and a null description throws
    		// NullPointerException here. Otherwise newlines become <BR> and the text is wrapped,
    		// so "a\nb" becomes "<HTML>a<BR>b</HTML>". Only the parameter is reassigned, so the
    		// description field keeps the original text.
    		if (description.isEmpty()) {
    			htmlDescription = null;
    		} else {
	    		description = description.replaceAll("\n", "<BR>");
	    		htmlDescription = "<HTML>" + description + "</HTML>"; 
    		}
    	}
    }

	/**
	 * The standard settings: SVR.SAVE first and not visible, then four read-only informational
	 * entries, then the editable ones. The two list-valued entries at the end are flagged as XML.
	 */
	public static final PropertyDescriptor[] PROPERTIES = new PropertyDescriptor [] {
		new PropertyDescriptor(P_SAVE, !ALLOW_WRITE, false, "1", "Save Configuration", false, null),
		
		// Read-Only
		new PropertyDescriptor(P_TINEVERS, !ALLOW_WRITE, true, "", "Tine version", false, P_TINE_VERS),
		new PropertyDescriptor(P_LIBINFO, !ALLOW_WRITE, true, "", "DOOCS version", false, null),
		new PropertyDescriptor(P_HOST_NAME, !ALLOW_WRITE, true, "", "Server Host Name", false, P_HOSTNAME),
		new PropertyDescriptor(P_TINERUN, !ALLOW_WRITE, true, "1", "Tine server is running", false, P_TINE_RUN),

		new PropertyDescriptor(P_TINE_LOG, ALLOW_WRITE, true, "1", 
				"A non-zero value indicates that a tine \u010f\u017c\u02ddfec.log\u010f\u017c\u02dd will\n" + 
				"be maintained in the local working directory.", false, P_TINELOG),
		
		new PropertyDescriptor(P_TINE_FEC, ALLOW_WRITE, true, "<FEC_NAME><GROUP>", 
				 "The FEC process name. " +
						 "Limited to 16-characters and must be\n" +
						 "system-wide unique. Not generally visible to control system users.", false, P_TINEFEC),
		
		new PropertyDescriptor(P_TINEPREF, ALLOW_WRITE, true, "", 
				 "A prefix to be added to the registered server name. " +
						 "Please keep short.", false, P_TINE_PREF),
						 
		new PropertyDescriptor(P_TINESUFF, ALLOW_WRITE, true, "", 
						 "A suffix to be added to the registered server name. " +
								 "Please keep short.", false, P_TINE_SUFF),
		
		new PropertyDescriptor(P_TINE_SUBSYSTEM, ALLOW_WRITE, true, "", 
			 "Decoration of the facility.", false, P_TINESUBSYSTEM),

		
		new PropertyDescriptor(P_TINE_GROUP, ALLOW_WRITE, true, "", 
				 "A non-zero value indicates that the tine registered server will also register\n" +
						 "itself as a member of a server group. The server group name will be the given\n" +
						 "doocs server name. The TINE device server name will be the doocs server name\n" +
						 "appended with the given \u010f\u017c\u02ddgroup\u010f\u017c\u02dd number. This group number also serves as a group\n" +
						 "\u010f\u017c\u02ddmetric\u010f\u017c\u02dd whereby the devices registered by this server appear relative to those\n" +
						 "of other members in the order given by the metric.", false, P_TINEGROUP),
		
		new PropertyDescriptor(P_TINE_PSCHED, ALLOW_WRITE, true, "", 
				 "A list of properties which will be scheduled (via the tine scheduler) as tine events.", true, P_TINEPSCHED),
				 
		new PropertyDescriptor(P_TINE_MCA, ALLOW_WRITE, true, "", 
				 "A list of properties which will be used as Multi Channel Array elements.", true, P_TINEMCA),
				 
	};
	
	
	/**
	 * Tuning settings kept in a second table. filterProperties keeps matches from either table, so
	 * separating them matters only to code that reads the tables directly.
	 */
	public static final PropertyDescriptor[] EXPERT_PROPERTIES = new PropertyDescriptor[] {
		new PropertyDescriptor(P_TINE_MTU, ALLOW_WRITE, true, "", 
						 "A non-zero number will establish the packet MTU (maximum\n" +
								 "transport unit) to the value given (default = 1478).", false, P_TINEMTU),
				 
		new PropertyDescriptor(P_TINE_CTSZ, ALLOW_WRITE, true, "", 
						 "A non-zero number will establish the capacity for concurrent contracts (default = 1000).", false, P_TINECTSZ),
				 
		new PropertyDescriptor(P_TINE_MCTTL, ALLOW_WRITE, true, "", 
						 "A non-zero number will establish the multicast time-to-live\n" +
								 "to the value given (default = 16 hops). Do not make use of\n" +
								 "this unless you know what you are doing.", false, P_TINEMCTTL),
		
		new PropertyDescriptor(P_TINE_BLIM, ALLOW_WRITE, true, "", 
				"A non-zero number will establish the packet burst limit to\n" +
						 "the value given (default = 1000 packets). Do not make use\n" +
						 "of this unless you know what you are doing.", false, P_TINEBLIM),
		
		new PropertyDescriptor(P_TINE_CDLY, ALLOW_WRITE, true, "", 
				"A non-zero number will establish the packet cycle delay\n" +
						 "to the value given (default = 20 ticks).  Do not make use\n" +
						 "of this unless you know what you are doing.", false, P_TINECDLY),
	};
	
    private final DOOCSConfigurator application;
    /**
     * Null until the first call to setKillLocations. After that it holds an array sorted by
     * location name.
     */
    private Location[] killLocations;
    /**
     * Starts true, so "._SVR" filtering is on until turned off.
     */
    private boolean applySVRFilter = true;

	public Engine(DOOCSConfigurator application) {
		super();
		this.application = application;
	}
	
	/**
	 * Returns null when there are no locations or no facility or device is selected. Otherwise it
	 * fetches properties through Utilities with one call per location and keeps only known
	 * settings. The map is keyed by location name, and as a HashMap it has no iteration order.
	 */
	public Map<String, Property[]> getPropertiesForAllLocations() {
		String locations[] = getLocations();
		String facility = getSelectedFacility();
		String device = getSelectedDevice();
		if (locations == null || locations.length == 0 || facility == null || device == null) {
			return null;
		}
		
		Map<String, Property[]> properties = new HashMap<String, Property[]>(locations.length);
		for(String loc : locations) {
			Property[] props = Utilities.getProperties(facility, device, loc);
			props = filterProperties(props);
			properties.put(loc, props);
		}
		
		return properties;
	}
	
	/**
	 * Returns early when the value is unchanged, so no event fires and no reselection runs.
	 * Because only real changes get this far, the old value sent with the event is simply the
	 * negation of the new one. The device selection is then re-run so the new flag takes effect.
	 */
	public void setApplySVRFilter(boolean applySVRFilter) {
		if (this.applySVRFilter == applySVRFilter)
			return;
		
		this.applySVRFilter = applySVRFilter;
		firePropertyChange("applySVRFilter", !applySVRFilter, applySVRFilter);
		reselectDevice(true);
	}
	
	public boolean isApplySVRFilter() {
		return applySVRFilter;
	}

	@Override
	protected Property[] filterProperties(Property[] properties) {
		ArrayList<Property> newProp = new ArrayList<Property>();
		for(Property p : properties) {
			boolean done = false;
			String name = p.getName();
			if (name == null)
				continue;
			
			for(PropertyDescriptor s : PROPERTIES) {
				if (name.equals(s.name) || name.equals(s.alias)) {
					newProp.add(p);
					done = true;
					break;
				}
			}

			if (!done) {
				for(PropertyDescriptor s : EXPERT_PROPERTIES) {
					if (name.equals(s.name) || name.equals(s.alias)) {
						newProp.add(p);
						done = true;
						break;
					}
				}
			}
		}
		return newProp.toArray(new Property[newProp.size()]);
	}
	
	@Override
	protected String[] filterLocations(String[] locations) {
		if (applySVRFilter) {
			// Filter out non-SVR locations
			ArrayList<String> newLoc = new ArrayList<String>();
			for(int i = 0; i < locations.length; i++) {
				if (locations[i].endsWith("._SVR")) {
						newLoc.add(locations[i]);
				}
			}
			return newLoc.toArray(new String[newLoc.size()]);
		} else {
			return locations;
		}
	}

	/**
	 * Facility and device are read now, on the calling thread, and the rest runs on the executor
	 * because it sleeps and blocks on network calls. Nothing happens when either selection is
	 * null.
	 */
	public void checkTineServer(final String prefix, final String suffix, final String group) {
		final String context = getSelectedFacility();
		final String server = getSelectedDevice();
		if (server == null || context == null)
			return; // nothing to do

		getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
		        // Builds the name as "/context/" + prefix + server + suffix, adding "." + group
		        // when the group is non-empty. For example, context "FAC", server "SRV", empty
		        // prefix and suffix, and group "2" give "/FAC/SRV.2".
		        String dev = "/" + context + "/" + prefix + server + suffix;
		        if (!group.isEmpty())
		        	dev += "." + group;
		        final String device = dev;
		        
		        Logger logger = Logger.getLogger(DOOCSConfigurator.LOGGER_NAME);
		        try {
		        	
		        	// wait a bit for TINE to become active
		        	logger.log(Level.INFO, "Please wait for TINE server to respond...");
		        	Thread.sleep(5000);
		        	
		        	
		           // Check 1: Server should respond
		            String property = "SRVSTARTTIME";
		            // Reads SRVSTARTTIME from device "#0" into a 32-element output buffer with a
		            // timeout of 1000. A nonzero completion code is treated as no answer, and its
		            // error text is logged and shown.
		            TDataType dataOut = new TDataType(32, (short) 4);
		            TLink tLink = new TLink(device + "/#0", property, dataOut,
		            		new TDataType(), (short) 1);
		            int cc = tLink.executeAndClose(1000);
		            if (cc != 0) {
		                logger.log(Level.SEVERE, "Server " + device + " not responding via TINE.\n" +
		                		TErrorList.toString(cc));
		                
		    			SwingUtilities.invokeLater(new Runnable() {
		    				@Override
		    				public void run() {
				    			JOptionPane.showMessageDialog(application,
				    					"Server " + device + " not responding via TINE.\n" +
				    			                		TErrorList.toString(cc), "Server Not Responding",
				    					JOptionPane.ERROR_MESSAGE);
		    				}
		    			});
		            } else {
		            	
			    		// test for error status
			    		final int linkStatus = tLink.getLinkStatus();
			    		
			    		// The link status is read on the worker thread, while the logging and
			    		// dialog happen on the event thread. Three specific status values are
			    		// reported as a server error, and any other status counts as responding.
			    		SwingUtilities.invokeLater(new Runnable() {
							
							@Override
							public void run() {
								if (linkStatus == 45
										|| linkStatus == 86
										|| linkStatus == 98) {
					                logger.log(Level.SEVERE, "Server " + device + " responded with error " +
					                		TErrorList.toString(linkStatus) + ".");
					                
					    			JOptionPane.showMessageDialog(application,
					    					"Server " + device + " responded with an error " +
					    			                		TErrorList.toString(linkStatus), "Server Response Error",
					    					JOptionPane.ERROR_MESSAGE);
								}
								else {
					                logger.log(Level.INFO, "Server " + device + " responding via TINE.");
					                
					    			JOptionPane.showMessageDialog(application,
					    					"Server " + device + " responding.", "TINE Check",
					    					JOptionPane.INFORMATION_MESSAGE);
					    			
								}
								
			    			}
			    		});
		            }
		                    
		            // Check 2: Check log file
		            dataOut = new TDataType(4000, (short) 4);
		            // This second probe runs whatever the outcome of the first. It reads LOGFILE
		            // from the "*" device into a 4000-element buffer with a timeout of 2000, and
		            // logs the text only on success, staying silent otherwise.
		            tLink = new TLink(device + "/*", "LOGFILE", dataOut, new TDataType(), (short) 1);
		            
		            int ccc = tLink.executeAndClose(2000);
		            if (ccc == 0) {
		            	logger.log(Level.INFO, "TINE Log file for " + device + ":\n" +
		                		dataOut.toString() + "\n" +
		            			"Log file ends.");
		            }

		        } catch (Exception e) {
	                // Any exception from either probe, including an interrupted sleep, is logged
	                // and shown as a not-responding dialog. The message is copied into a final
	                // variable so the event-thread task can use it.
	                logger.log(Level.SEVERE, "Server " + device + " not responding via TINE.\n" + e.getMessage());
	                
	                final String errorMessage = e.getMessage();
	    			SwingUtilities.invokeLater(new Runnable() {
	    				@Override
	    				public void run() {
			    			JOptionPane.showMessageDialog(application,
			    					"Server " + device + " not responding via TINE.\n" + errorMessage, "Server Not Responding",
			    					JOptionPane.ERROR_MESSAGE);
	    				}
	    			});
		        }
			}
		});
	}
	
	@Override
	void reselectLocation(boolean separateThread) {
		super.reselectLocation(separateThread);
		
		final String facility = getSelectedFacility();
		final String device = getSelectedDevice();
		final String location = getSelectedLocation();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				
		    	setKillLocations(new Location[0]);
		    	(new KillQuery(facility, device, location)).run();
		    }
		};
		
		if (separateThread)
			getExecutor().execute(r);
		else
			r.run();
	}

	/**
	 * Reads the watchdog address stored at one location and turns it into kill locations. It takes
	 * the first two slash-separated parts as facility and device, lists every location of that
	 * pair through Utilities, and wraps each as a Location. The busy flag is set for the whole
	 * query and cleared in the finally block, even on early return or exception.
	 */
	private class KillQuery implements Runnable {
		private final String facility;
		private final String device;
		private final String location;
		
		public KillQuery(String facility, String device, String location) {
			super();
			this.facility = facility;
			this.device = device;
			this.location = location;
		}

		@Override
		public void run() {
	    	try {
		    	setBusy(true);
				if (facility == null || device == null || location == null) {
					// No selection: no kill locations
			    	setKillLocations( new Location [0]);
					return;
				}

				EqAdr adr = new EqAdr(facility + "/" + device  + "/" + location + "/" + P_WATCHDOG);
				EqData data = Utilities.getCall().get(adr, new EqData());
				Location[] ret = new Location[0];
				// A null reply leaves the empty array, so the kill list ends up empty.
				if (data != null) {
					String address = data.get_string(0);
					
					// Parse the result
					// FAC/PROGRAM/RESET_LOCATION/LOCATION

					String[] d = address.split("/");
					// An address with fewer than two parts returns without setting anything, so
					// the kill locations stay as they were. When the query starts from
					// reselectLocation, that is the empty array set just before.
					if (d.length < 2)
						return;
					
					// Search for possible locations
					String[] locs = Utilities.getLocations(d[0], d[1]);
					ret = new Location[locs.length];
					for(int i = 0; i < locs.length; i++) {
						ret[i] = new Location(d[0], d[1], locs[i]);
					}
				}
				setKillLocations(ret);
	    	}
	    	finally {
				setBusy(false);
	    	}
		}
	}

	/**
	 * Sorts the given array in place by location name via Location.compareTo. A null array is
	 * stored as is, without sorting. Listeners get both the previous and the new array.
	 */
	private void setKillLocations(Location[] loc) {
		Location[] oldValue = this.killLocations;
		if (loc != null) {
			Arrays.sort(loc);
		}
		this.killLocations = loc;
		firePropertyChange("killLocations", oldValue, this.killLocations);
	}
	
	public Location[] getKillLocations() {
		// The stored array itself is returned, so callers see the sorted order.
		return killLocations;
	}
}
