/*
 * Wraps the event archive queries used by the post mortem viewer and turns their results into
 * arrays, strings or data objects. The list of archive servers comes from the configuration
 * handler and is cached as an array on the first call. When sim is true, the query methods return
 * generated names or a fixed header instead of contacting the archive, and most of them first
 * pause for 300 ms. Otherwise they call TEventArchive, print any RuntimeException and return null.
 * Header and data reads first fetch the device's event list, then use eventNumber as a position in
 * that list to get the archive's event number.
 */
package de.pellerio.tine.apps.postmortem;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventArchive.DHS;
import de.pellerio.tine.eventArchive.TEventArchive;

import java.util.ArrayList;

public class TINEConnector
{
	/**
	 * When true, the query methods return generated names instead of contacting the archive.
	 */
	private boolean sim = false;

	private PMConfiguration[] configurationList = null;

	private PostMortemConifgHandler configHandler = null;

	public TINEConnector()
	{
		configHandler = new PostMortemConifgHandler();
	}

	public PMConfiguration[] getEventArchiveServers()
	{
		// The handler's list is converted once, and later calls return the same array object.
		// Changes a caller makes to the array are seen by every later caller.
		if ( configurationList == null ) {
			ArrayList<PMConfiguration> conf = configHandler.getConfigurationList();
			configurationList = conf.toArray( new PMConfiguration[conf.size()] );
		}
		return configurationList;
	}

	public String[] getDeviceServersList( final String archiveServer ) throws Exception
	{
		String[] newDeviceServers;
		if ( sim ) {
			try {
				Thread.sleep( 300 );
			}
			catch ( InterruptedException e ) {

				e.printStackTrace();
			}
			// For example, archiveServer "X" yields the names "X:DS0" through "X:DS14".
			newDeviceServers = new String[15];
			for ( int i = 0; i < newDeviceServers.length; i++ ) {
				newDeviceServers[i] = archiveServer + ":DS" + i;
			}
			return newDeviceServers;
		}
		try {
			newDeviceServers = TEventArchive.getDeviceServersAsString( archiveServer );
		}
		catch ( RuntimeException e ) {
			e.printStackTrace();
			return null;
		}
		return newDeviceServers;
	}

	public String[] getDeviceList( final String archiveServer, final String deviceServer ) throws Exception
	{
		String[] newDeviceServers;
		if ( sim ) {
			try {
				Thread.sleep( 300 );
			}
			catch ( InterruptedException e ) {

				e.printStackTrace();
			}
			// Each simulated device name is built from deviceServer, so deviceServer "S" gives
			// "S:D0" through "S:D4".
			newDeviceServers = new String[5];
			for ( int i = 0; i < newDeviceServers.length; i++ ) {
				newDeviceServers[i] = deviceServer + ":D" + i;
			}
			return newDeviceServers;
		}
		try {
			newDeviceServers = TEventArchive.getDevicesAsString( archiveServer, deviceServer );
		}
		catch ( RuntimeException e ) {
			e.printStackTrace();
			return null;
		}
		return newDeviceServers;
	}

	public String[] getPropertiesList( final String archiveServer, final String archiveContext, final String deviceServer, final String device )
	throws Exception
	{
		String[] newProperties;
		if ( sim ) {
			try {
				Thread.sleep( 300 );
			}
			catch ( InterruptedException e ) {
				e.printStackTrace();
			}
			newProperties = new String[5];
			for ( int i = 0; i < newProperties.length; i++ ) {
				newProperties[i] = "P" + i;
			}
			return newProperties;
		}
		try {
			newProperties = TEventArchive.getPropertiesAsString( archiveServer, archiveContext, deviceServer, device );
		}
		catch ( RuntimeException e ) {
			e.printStackTrace();
			return null;
		}
		return newProperties;
	}

	public String[] getEventList( final String archiveServerContext, final String deviceServer, final String device, final int start,
		final int stop ) throws Exception
	{
		String[] newEvents;
		// Unlike the other simulated branches, this one returns at once without pausing.
		if ( sim ) {
			newEvents = new String[5];
			for ( int i = 0; i < newEvents.length; i++ ) {
				newEvents[i] = ":E" + i;
			}
			return newEvents;
		}
		try {
			newEvents = TEventArchive.getArchivedDeviceEventListAsString( archiveServerContext, deviceServer, device, start, stop );
		}
		catch ( RuntimeException e ) {
			e.printStackTrace();
			return null;
		}
		return newEvents;
	}

	public String getHeaderInformation( final String archiveServerContext, final String deviceServer, final String deviceProperty,
		final String deviceName, final int eventNumber, final int start, final int stop ) throws Exception
	{
		if ( sim ) {
			try {
				Thread.sleep( 300 );
			}
			catch ( InterruptedException e ) {
				e.printStackTrace();
			}
			return new String( "Simulated header" );
		}
		try {
			// el lists event numbers, and eventNumber picks a position in it. For example, with el
			// {1200, 1350} and eventNumber 1, evn becomes 1350. A position outside the list throws
			// ArrayIndexOutOfBoundsException, which the RuntimeException handler below catches, so
			// the method returns null.
			int[] el = TEventArchive.getArchivedDeviceEventList( archiveServerContext, deviceServer, start, stop );
			if ( el == null ) return null;
			int evn = el[eventNumber];
			DHS hdr = TEventArchive.getArchiveHeader( archiveServerContext, deviceServer, deviceProperty, deviceName, evn, start, stop );
			// A missing header gives readable text rather than null, so the caller can tell it
			// apart from a failed lookup.
			if ( hdr == null ) return "Header does not exist";
			String headerInformation = hdr.toString();
			return headerInformation;
		}
		catch ( RuntimeException re ) {
			re.printStackTrace();
			return null;
		}
	}

	public String[] getContextsList( final String archiveServerContext ) throws Exception
	{
		if ( sim ) {
			try {
				Thread.sleep( 300 );
			}
			catch ( InterruptedException e ) {
				e.printStackTrace();
			}
			String[] newContexts = new String[5];
			for ( int i = 0; i < newContexts.length; i++ ) {
				newContexts[i] = ":C" + i;
			}
			return newContexts;
		}
		try {
			String[] newContexts = TEventArchive.getArchiveContexts( archiveServerContext );
			return newContexts;
		}
		catch ( RuntimeException re ) {
			re.printStackTrace();
			return null;
		}
	}

	/**
	 * There is no simulation branch here, so this always contacts the archive. Failures are
	 * printed and then passed on to the caller.
	 */
	public void sendHeaderComment( final String archiveServerContext, final String archiveContext, final int eventNumber, final String comment )
	throws Exception
	{
		try {
			int cc = TEventArchive.sendComment( archiveServerContext, archiveContext, eventNumber, comment );
			// A nonzero completion code becomes a checked Exception carrying the TErrorList text.
			// The RuntimeException handler does not catch it, so it reaches the caller without
			// being printed.
			if ( cc != 0 ) throw new Exception( TErrorList.getErrorString( cc ) );
		}
		catch ( RuntimeException re ) {
			re.printStackTrace();
			throw re;
		}
	}

	public void sendTrigger( final String archiveServerContext, final String archiveContext, final String comment ) throws Exception
	{
		try {
			// Any result of the call is ignored, so only a RuntimeException shows a failure. That
			// exception is printed and not passed on to the caller.
			TEventArchive.sendTrigger( archiveServerContext, archiveContext, comment );
		}
		catch ( RuntimeException re ) {
			re.printStackTrace();
		}
	}

	public TDataType getArchiveData( final String archiveContext, final String archiveServerContext, final String deviceServer,
		final String deviceProperty, final String deviceName, final int eventNumber, final int start, final int stop ) throws Exception
	{
		try {
			int[] el = TEventArchive.getArchivedDeviceEventList( archiveServerContext, deviceServer, start, stop );
			if ( el == null ) return null;

			// The event list is resolved the same way as in getHeaderInformation, so eventNumber
			// is a position in the list and not an archive event number.
			int evn = el[eventNumber];
			DHS hdr = TEventArchive.getArchiveHeader( archiveServerContext, deviceServer, deviceProperty, deviceName, evn, start, stop );

			TDataType d = null;
			// Only these header data types are read into a double array.
			if ( hdr == null || ( hdr.datatype != 11 && hdr.datatype != 33 && hdr.datatype != 2 && hdr.datatype != 0
				&& hdr.datatype != 5 && hdr.datatype != 3 && hdr.datatype != 1 && hdr.datatype != 17 ) ) {
				return null;
			}
			// The buffer size comes from the header's arraysize, and getArchiveData below fills
			// this TDataType in place, so the header must be read before the data.
			double[] data = new double[hdr.arraysize];
			d = new TDataType( data );
			TEventArchive.getArchiveData( archiveContext, archiveServerContext, archiveServerContext, deviceServer, deviceProperty, deviceName, 0, evn,
				start, stop, d );
			return d;
		}
		catch ( RuntimeException re ) {
			re.printStackTrace();
			return null;
		}
	}

	public String getArchiveComment( final String archiveEventServer, final String archiveContext, int eventNumber )
	{
		try {
			// On failure the caller gets an empty string rather than null, so the result can be
			// shown directly.
			return TEventArchive.getArchiveComment( archiveEventServer, archiveContext, eventNumber );
		}
		catch ( RuntimeException re ) {
			re.printStackTrace();
			return "";
		}
	}

}
