package de.pellerio.mst.libs.framework.mstapp;

import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;
import de.pellerio.mst.libs.framework.mstapp.mode.MaschineMgr;

/**
 * <p>
 * An object or static class extracting the System ApplicationName from 
 * the given parameters.
 * 
 * <p>This has been designed for the MstFrameMain Framework prevails
 * (when ever and where ever possible).
 * 
 */
public class ParamDecoder {

	/**
	 * argument 0 should be and is expected to be the name of an desendant class of
	 * MstFrameMain
	 */
	public final static int MAIN_FRAME_POSITION = 0;

	/**
	 * argument 1 is the (optional) name of the System ApplicationConfig file
	 * to load
	 */
	public final static int APPNAME_POSITION = 1;
	
	/**
	 * argument 2 is the (optional) name of the Machine to use by default
	 */
	public final static int MASCHINE_NAME_POSITION = 2;

	/** 
	 * reserverd positions for paremetrisation of the MstFrameMain derivation.
	 */
	public final static int RESERVED_PARAMETER_COUNT = 3;

	/**
	 * The frame-main name exactly as passed to the constructor; it may be null.
	 */
	public final String originalString;
	/**
	 * The argument array exactly as passed; it may be null even though the constructor works on an
	 * empty array instead.
	 */
	public final String[] originalAppParams;
	
	public final boolean helpNeeded;
	public final String mstFrameMainName;
	public final String appName;
	public final MaschineMgr maschineMgr;
	public final ApplicationInfo applicationInfo;
	
	private final String[] parameter;
	
	private boolean parameterAppNameWasSupplied = true;
	private boolean parameterMaschineWasSupplied = true;
	/**
	 * The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final static String TINE_SERVICE_NAME = 
		"Tine";
	/**
	 * The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final static String TINE_VERZEICHNIS_NAME = 
		"Database";
	/**
	 * The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final static String TINE_DATABASE_SRV_HOME__KEY = 
		"tine.home";
	/**
	 * The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final static String TINE_DEBUG_LEVEL__KEY = 
		"debug.level";

	/**
	 * The arguments that a static main(String[]) method gets as input
	 * 
	 * @param args
	 * 			Argumente aus main(String[]) 
	 */
	public ParamDecoder( String[] args ) {
		// A null name makes args[0] serve as the MstFrameMain class name.
		this( null,  args );
	}

	/**
	 * The arguments that a main(String[]) method gets as input + an optional
	 * MaindFrame class name ( args[0]
	 * 
	 * @param args
	 * 			Argumente aus main(String[]) 
	 */
	public ParamDecoder( String mstFrameMainName,  String ... args ) {
		super();

		this.originalString = mstFrameMainName;
		this.originalAppParams = args;
		
		// From here on args is never null, while originalAppParams still keeps the null.
		if ( args == null ) {
			args = new String[0]; // WARNING THIS SHADOWS the parameterlist
		}
		// This must run first, because extractParameter, internalHelpIsNeeded and
		// extractMstAppName all read this.mstFrameMainName.
		this.mstFrameMainName = extractMstFrameMainName(mstFrameMainName, args);
		
		parameter = extractParameter(args);
		// In help mode appName is empty and maschineMgr stays null, but applicationInfo is still
		// built.
		if ( internalHelpIsNeeded() ) {
			helpNeeded = true;
			parameterAppNameWasSupplied = false;
			appName = "";
			maschineMgr = null;
		} else {
			helpNeeded = false;
			appName = extractMstAppName(this.mstFrameMainName, args);
			
			final String maschine = extractMaschinenName();
			
			// extractMaschinenName has to run before this line, because it sets the flag read
			// here.
			maschineMgr = new MaschineMgr( maschine, getParameterMaschineWasSupplied() );
		}
		applicationInfo = new ApplicationInfo(this.mstFrameMainName, appName);
	}

	/**
	 * A complete and detailed description of the parameters have been moved to this method.
	 * 
	 * @return	The message that should be displayed if proper parameteranzahl have not been
	 * supplied.
	 */
	public String helpText() {
		final String text = 
			new String("Please supply the name of the MstFrameMain Class.\n") +
			"For example 'de.pellerio.mst.mstapp.MstFrameMain' (application run duration constant).\n" + 
			"An ApplicationName ist optional (application run duration constant).\n" +
			"The third Argument is the optional MaschineName to start with " +
			"(might be changed during the run of the application).\n"+
			"In Eclipse this is part of 'debug ...' or 'run ...' (x)=Arguments.";
		return text;
	}

	/**
	 * Gibt den i-ten User-Parameter (ohne die reservierten Programmargumente, Index beginnt bei 0) zurück.
	 * @param i (0-n)
	 * @return String oder null wenn diese dieser i-te Parameter nicht existiert.
	 */
	public String userParameter( final int i ) {
		// Index 0 is the first argument after the reserved ones. Out-of-range indexes give null
		// instead of throwing.
		if ( ( i >= 0 ) && ( i < parameter.length ) ) {
			return parameter[ i ];
		} else {
			return null;
		}
	}
	
	private String extractMstFrameMainName(
			String mstFrameMainName, 
			String[] args) {
		String localMstFrameMainName = null;

		// A name passed explicitly takes precedence over args[0]. The result is null when none is
		// passed and args is empty.
		if ( mstFrameMainName != null ) {
			localMstFrameMainName = mstFrameMainName;
		} else if ( args.length > 0 ) {
			localMstFrameMainName = args[MAIN_FRAME_POSITION];
		}
		return localMstFrameMainName;
	}
	
	private String extractMstAppName(
			String mstFrameMainName, 
			String[] args) {
		String retval = null;
		final String xmlSuffix = ".XML";
		int appNamePosition = APPNAME_POSITION;
		
		// The != compares references. When the name was taken from args[0], it is the same object
		// and the app name stays at index 1. When the name was passed separately, args holds no
		// class name, so the app name is at index 0.
		if ( args.length > 0 && args[MAIN_FRAME_POSITION] != mstFrameMainName) {
			-- appNamePosition;
		}
		
		if ( args.length > appNamePosition ) {
			final String nameFromArguments = args[ appNamePosition ];
			// A null or empty argument counts as not supplied, and the name falls back to the
			// class name.
			if ( nameFromArguments == null || nameFromArguments.length() == 0) {
				retval = extractAppNameFromClassName(mstFrameMainName);
			} else if ( nameFromArguments.toUpperCase().endsWith(xmlSuffix) ){
				retval = 
					nameFromArguments.substring(
							0, nameFromArguments.length() - xmlSuffix.length() );
			} else {
				retval = nameFromArguments;
			}
		} else 	{ // there are no more parameters
			retval = extractAppNameFromClassName(mstFrameMainName);
		}
		return retval;
	}
	
	/**
	 * Get the name of the default Machine from the 2 parameter.
	 * 
	 * @return
	 * 		The name of the machine to use by default.
	 */
	private String extractMaschinenName( ) {
		String retval = null;
		
		if ( originalAppParams != null && originalAppParams.length > 0) {
			// This uses the same reference test as extractMstAppName, so the machine name is read
			// from index 2, or from index 1 when the frame-main name was passed separately.
			int offset = ( originalAppParams[ 0 ] != mstFrameMainName ) ? 1 : 0;
			final int correctedMaschinePosition = 2 - offset;
			if ( originalAppParams.length > correctedMaschinePosition ) {
				retval = originalAppParams[ correctedMaschinePosition ];
				parameterMaschineWasSupplied  = true;
				return retval;
			}
		}
		parameterMaschineWasSupplied  = false;
		retval = Maschine.getDefaultMaschine().getLangenNamen();

		return retval;
	}

	
	/**
	 * The name is the part after the last dot, so "de.pellerio.mst.mstapp.MstFrameMain" gives
	 * "MstFrameMain". A name without dots is returned whole. Calling this marks the app name as
	 * not supplied.
	 */
	private String extractAppNameFromClassName(String mstFrameMainName) {
		String retval;
		parameterAppNameWasSupplied = false;
		final String regex = "[.]";
		final String[] strings = mstFrameMainName.split(regex);
		retval = strings[strings.length - 1];
		return retval;
	}
	
	private String[] extractParameter(String[] args) {
		String[] retval;

		// The reserved arguments are skipped: 3 when args[0] is the frame-main name, 2 (app and
		// machine) when the name came separately. Fewer than 3 args always yields no user
		// parameters.
		if ( args.length < 3) {
			retval = new String[0];
		} else if ( args[0] != mstFrameMainName) {
			retval = tailOfArgs( args, 2 );
		} else {
			retval = tailOfArgs( args, 3 );
		}
		return retval;
	}


	private String[] tailOfArgs(String[] args, int numberOfIndexesToRemove) {
		String[] retval;
		// Math.max keeps the length non-negative when args is shorter than the count to remove.
		final int newLength = Math.max(0, args.length - numberOfIndexesToRemove);
		retval = new String[newLength];
		for (int i = 0; i < retval.length; ++i ) {
			retval[i] = args[ i + numberOfIndexesToRemove];
		}
		return retval;
	}

	/**
	 * @return true if no MstFrameMain class name was given or it ends with '?'.
	 */
	private boolean internalHelpIsNeeded() {
		
		if ( mstFrameMainName == null || mstFrameMainName.length() == 0 ) {
			return true;
		} else if ( mstFrameMainName.endsWith( String.valueOf('?') ) ) {
			return true;
		} else {		
			return false;
		}
	}

	/**
	 * Das Datenbankverzeichnis.
	 * 
	 * @return Das Datenbankverzeichnis.
	 * @deprecated
	 * 		The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final String getTineDBVerz() { 
		return System.getProperty( TINE_DATABASE_SRV_HOME__KEY );
	}

	/**
	 * set the TINE Database directory.
	 * 
	 * @deprecated
	 * 		The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	final void setDatabaseVerzeichnis( String tineVerz ) {
		System.setProperty( TINE_DATABASE_SRV_HOME__KEY, tineVerz );
	}

	/**
	 * Das TINE DebugLevel.
	 * 
	 * @return Das TINE DebugLevel.
	 * @deprecated
	 * 		The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final int getTineDebugLevel() {
		String debugLevelString = System.getProperty( TINE_DEBUG_LEVEL__KEY );
		try {
			// This returns -999 when the property is missing or not an integer, since parseInt
			// throws on null as well.
			return Integer.parseInt(debugLevelString);
		} catch (Exception e) {
			return -999;
		}
	}

	/**
	 * Setzt das TINE DebugLevel.
	 * @deprecated
	 * 		The MstParameter have been saved to the System Properties.
	 */
	@Deprecated
	public final void setTineDebugLevel( int tineDebugLevel ) {
		System.setProperty( TINE_DEBUG_LEVEL__KEY, Integer.toString(tineDebugLevel));
	}

	public final MaschineMgr getMaschineMgr() {
		return maschineMgr;
	}


	/**
	 * @return true, if the AppName to load was supplied in the parameter list
	 */
	public final boolean getParameterAppNameWasSupplied() {
		return parameterAppNameWasSupplied;
	}

	/**
	 * @return true, if the Maschinen Name to start with was supplied in the parameter list
	 */
	public final boolean getParameterMaschineWasSupplied() {
		return parameterMaschineWasSupplied;
	}

}
