/*
 * Finds, stores and hands out the base directory for local files, or records that the user wants
 * none. The directory is cached in a static field and loaded lazily from the Java Preferences user
 * node for this package. If nothing is stored there, a directory chooser asks the user. A marker
 * value stands in for the directory when the user declines. The path helpers build server,
 * application and file paths under that base, and they return a placeholder once the marker is
 * set.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class LocalHome 
{
	/**
	 * Preferences key under which the chosen base directory, or the marker, is persisted.
	 */
	private static final String HOME_DIR_KEY="home_directory";
	/**
	 * Marker stored and cached in place of a directory to mean that no local data is wanted.
	 */
	private static final String NOHOME_VALUE="<keep_off/>";
	private static final String DEFAULT_HOME_PARENTDIR="c:\\";
	final static String HOME_DIR_NAME="mst_app";

	/**
	 * Returned by the path helpers instead of a real path while the marker is active.
	 */
	private static final String NO_PATH="NullDevice";

	private static final String PREF="Pref_";
	
	/**
	 * Cached base directory ending in a file separator, or the marker; null until
	 * getHome_Unchecked first runs initHome.
	 */
	private static String home;
	
	static final class PermanentStorage
	{
		/**
		 * Any failure to open or read the preferences is logged and answered with the default, so
		 * callers never see an exception.
		 */
		public static final String loadStringByKey(String theKey, String defaultWert) 
		{
			try
			{
				return getPreferences().get(theKey, defaultWert);
			}
			catch(Exception e)
			{
				String msg="Kann die lokalen mstApp Systemeinstellungen nicht öffnen.";
				Logger.SWFW.warn(msg, e);
				return defaultWert;
			}
		}

		/**
		 * A failed write is only logged, so the cached home can differ from the stored value until
		 * the next successful write.
		 */
		public static final void storeStringByKey(String theKey, String theString) 
		{
			try
			{
				getPreferences().put(theKey, theString);
			}
			catch(Exception e)
			{
				String msg=new StringBuilder().
					append("Kann die lokalen mstApp Systemeinstellung (").
					append(theKey).
					append(", ").
					append(theString).
					append(") nicht schreiben. ").
					append("Lokales cashing ist ").
					append(noLocalHomeWanted() ? "nicht " : "").
					append("eingeschaltet.").
					toString();
				Logger.SWFW.warn(msg, e);
			}
		}
		

		private static final Preferences getPreferences() 
		{
			Preferences preferences=Preferences.userNodeForPackage(LocalHome.class);
			return preferences;
		}
	}
	
//------------------------------------------------------------------------------------------------------------

	static final class EnvironmentVariables
	{
		private static String fileSeparator;

		/**
		 * The separator is read once from the system property and cached, falling back to "/" when
		 * the property is missing or unreadable.
		 */
		public static final String getFileSeparator() 
		{
			if(fileSeparator==null)
				fileSeparator=loadStringByKey("file.separator", "/");
			return fileSeparator;
		}
		
		public static final String loadStringByKey(String key, String defaultValue)
		{
			try
			{
				return System.getProperty(key, defaultValue);
			}
			catch(Exception e)
			{
				Logger.SWFW.warn("can not load '"+key+"'", e);
				return defaultValue;
			}
		}
	}
	
	/**
	 * The first call of this or any path helper can open the chooser dialog through the lazy
	 * initialisation.
	 */
	public static final boolean noLocalHomeWanted() 
	{
		return NOHOME_VALUE.equals(getHome_Unchecked());
	}
	
	public static final String getHome()
	{
		if(noLocalHomeWanted())
			throw new IllegalStateException("The user does not want lokal Data.");
		return getHome_Unchecked();
	}
	
	/** will be called for example by the buttons that are allways activ in a menu. 
	 * Some of this buttons will be enabled accordingly to the 'noLocalHomeWanted' state*/
	public static void changeHomeByUserDialog()
	{
		// With the marker as default, cancelling the dialog yields the marker, so the no-home
		// state is stored.
		final String newHome = askTheUser(NOHOME_VALUE);
		setHome(newHome);
	}

//------------------------------------------------------------------------------------------------------------
	
	/** there is a predefined value NOHOME_VALUE that is also "allowed" here. */
	private static void setHome(String newHome)
	{
		if(newHome!=home)
		{
			home=newHome;
			PermanentStorage.storeStringByKey(HOME_DIR_KEY, newHome);
		}
	}

	/**
	 * When caching is allowed, newHome must be non-null; it is trimmed and ends with a separator.
	 * Otherwise the marker is stored.
	 */
	static void setHome(String newHome, boolean isCachingErlaubt)
	{
		setHome(isCachingErlaubt?decorateWithFileSeparator(newHome.trim()):NOHOME_VALUE);
	}
	
	//------------------------------------------------------------------------------------------------------------
	// The following methods are all dirty and ugly.
	// The methods are to create a filepath for dataserver, application, suffix
		
	public static final String calcLocalPath(String srvName, String appName, String suffix)
	{
		// The application name doubles as the file name: with srvName "srv1", appName "calc" and
		// suffix ".ini", the result is home + "srv1\calc\calc.ini".
		return calcLocalPath(srvName, appName, appName, suffix);
	}
	
	public static final String calcLocalUserPath(String srvName, String appName, String suffix)
	{
		return calcLocalPath(srvName, appName, MstSecurityMgr.USER, suffix);
	}
	
	public static final String calcLocalUserPrefPath(String srvName, String appName, String suffix)
	{
		// The file name is "Pref_" followed by the user constant, which keeps it apart from the
		// plain user file in the same directory.
		return calcLocalPath(srvName, appName, PREF+MstSecurityMgr.USER, suffix);
	}
	
	public static final String calcLocalPath(String srvName, String appName, String fileName, String suffix)
	{
		if(noLocalHomeWanted())
			return NO_PATH;
		return calcLocalDirectory(srvName, appName)+fileName+suffix;
	}
	
	public static String calcLocalDirectory(String srvName, String appName) 
	{
		if(noLocalHomeWanted())
			return NO_PATH;
		final String appDirBez;
		// A null or empty application name leaves out the application level, giving home + srvName
		// + separator.
		if(appName==null || appName.length()<=0)
			appDirBez="";
		else
			appDirBez=appName+File.separator;
		
		return getHome()+srvName+File.separator+appDirBez;
	}

	/**
	 * Creates every missing directory on the given path, and does nothing in the no-home state or
	 * when the path already exists.
	 */
	public static void tryToCreateAllParentDirs(String lokalesVerz) 
	{
		if(noLocalHomeWanted())
			return;

		File file=new File(lokalesVerz);
		if(file.exists())
			return;
		
		file.mkdirs();
		Logger.SWFW.info("Created new Directory: '"+lokalesVerz+"'");
	}

	//------------------------------------------------------------------------------------------------------------
	// UI

	public static void initAndRegisterJMenuForAllowLocalHome(JMenu menuParent) 
	{
		JMenuItem item=new JMenuItem("Setze Basis Verzeichnis für das lokale Speichern.");
		
		item.addActionListener
		(
			new ActionListener() 
			{	
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					changeHomeByUserDialog();
					Object sourceAsObject=e.getSource();
					if(sourceAsObject instanceof Component)
					{
						Component component=(Component)sourceAsObject;
						// The item stays enabled only while no directory is set, so choosing one
						// disables it.
						component.setEnabled(noLocalHomeWanted());
					}
					
					// Paths computed before the change keep pointing to the old directory, so a
					// restart is requested.
					JOptionPane.showMessageDialog
					(
						null, 
						"Bitte die Anwendung neu starten ein neues lokales Verzeichnis ist eingerichtet worden ('"+home+"'). "+
						"Die Menues zum schreiben verweisen auf veraltete Pfade.", 
						"Bitte um Neustart.", 
						JOptionPane.PLAIN_MESSAGE
					);
				}
			}
		);
		
		item.setEnabled(noLocalHomeWanted());
		
		menuParent.add(item);
	}


	
	
	// INTERNAL//--------------------------------------------------------------------------------------------------------------
	
	private static final String getHome_Unchecked()
	{
		// Initialisation happens at most until home is non-null; after that the cached value is
		// returned without touching Preferences.
		if(home==null)
		{
			initHome();
		}
		return home;
	}
	
	/** get the home Variable by user Input OR stored Value */
	private static final void initHome() 
	{
		try
		{
			String defaultValue=null;
			home=PermanentStorage.loadStringByKey(HOME_DIR_KEY, defaultValue);
			// A missing or empty stored value starts the dialog, which stores its result through
			// setHome.
			if(home==null || home.length()==0)
				changeHomeByUserDialog();
		}
		catch(Exception e)
		{
			// Any failure while loading or asking leaves the application in the no-home state.
			home=NOHOME_VALUE;
		}
	}

	public static final String askTheUser(String defaultHome) 
	{
		JFileChooser fileChooser = new JFileChooser(defaultParentDir(defaultHome));

		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		//Customize button text
		fileChooser.setApproveButtonText("OK (Select this Parent Directory)");
		fileChooser.setDialogTitle("Root Directory for 'MstApp Files Directory'. Default: 'c:\\'.");

		JFrame dialogParent = new JFrame();
		int returnVal = fileChooser.showOpenDialog(dialogParent);
		dialogParent.dispose();
		if ( returnVal==JFileChooser.APPROVE_OPTION )
		{
			final File dir = fileChooser.getSelectedFile();
			if ( dir==null || dir.getPath()=="" )
				return defaultHome;
			String parentDirectoryName = dir.getPath();
			// A chosen parent "D:\data" gives "D:\data\mst_app\", because the mst_app subdirectory
			// is appended below the selected parent.
			return decorateWithFileSeparator(calcHome(parentDirectoryName));
		}
		
		// the "no home" marker must stay unchanged, otherwise it is taken for a directory
		if(NOHOME_VALUE.equals(defaultHome))
			return defaultHome;
		// Cancelling with a real directory as default returns it unchanged except for a trailing
		// separator.
		return decorateWithFileSeparator(defaultHome);
	}

	private static String calcHome(String parDir) 
	{
		if(parDir==NOHOME_VALUE)
			return NOHOME_VALUE;
		return 
			decorateWithFileSeparator(parDir)+
			decorateWithFileSeparator(HOME_DIR_NAME);
	}

	private static final String defaultParentDir(String defaultHome)
	{
		// The marker, null or an empty default opens the chooser at "c:\", and a real home opens
		// it at its parent.
		return NOHOME_VALUE==defaultHome || defaultHome==null || defaultHome=="" 
			? DEFAULT_HOME_PARENTDIR 
			: parentDir(defaultHome, DEFAULT_HOME_PARENTDIR);
	}
	
	private final static String parentDir(String dir, String defaultDir)
	{
		try
		{
			File file=new File(dir);
			// For "D:\data\mst_app\" the parent is "D:\data", which is returned as "D:\data\"; a
			// path with no parent yields the default.
			dir=file.getParent();
			if(dir==null)
				dir=defaultDir;
			else
				dir=dir+EnvironmentVariables.getFileSeparator();
		}
		catch(Exception e)
		{
			dir=defaultDir;
		}
		return dir;
	}
	
	private final static String decorateWithFileSeparator(String dirName)
	{
		String fileSeparator=EnvironmentVariables.getFileSeparator();
		// Adds a separator only when it is missing, so repeated calls leave the name unchanged.
		if(dirName.endsWith(fileSeparator))
			return dirName;
		else
			return dirName+fileSeparator;
	}
}
