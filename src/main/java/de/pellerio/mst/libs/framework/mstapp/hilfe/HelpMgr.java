package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;
import de.pellerio.mst.libs.framework.mstapp.ini.TabDataHome;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Verwaltet den Inhalt des Hilfemenü. Dabei wird festgehalten, dass die Struktoren wie folgt aufgebaut sind:
 * <code><pre>
 * Wurzel											W
 * spezifisches Verzeichnis (max. 3 Stufen)			W/W/W
 * allg. Dokumentationsdatei						W/
 * spezifischen Dokumentationsdatei					W/W/W/.../[app] 
 * </pre></code>
 * Dabei gelten:<br>
 * 	- Eine spezifische Dokumentationsdatei belegt, dass diese für die aktuelle Applikation zuständig ist.<br>
 *  - Erbt die spezifische Application von einer bestehenden Applikation, wir die erbende Applikation da 
 *    sie zuerst angezeigt wird.<br>
 *  - Die allgemeine Dokumentationsdatei ist für alle Applikation zuständig.<br> 
 */
public class HelpMgr {
	public final IHilfePfade WEBSTART;
	public final IHilfePfade HILFESYSTEM;
	public final IHilfePfade INIDATEIEN;
	public final IHilfePfade JAVADOCS;
	
	private static final String ALLGEMEIN = "Allg.";
	private static final String KONTROLLSYSTEM = "Kontrollsystem";
	private static final String KONTROLLSYSTEM_URI = "http://intranet.example/mst/PETRA_III_Kontrollsystem/";				
	private static final String TABELLEN = "Tabellen";
	private static final String TABELLEN2 = "Überblick";
	private static final String HILFE = "Hilfe";				
	private static final String WEB_START = "WebStart";
	private static final String INI_DATEI = "IniDatei";
	private static final String JAVA_DOC = "JavaDoc";				
	
	private final ApplicationInfo applicationInfo;
	
	/**
	 * Initialisiert die Klasse. Bei übergebenen ApplicationInfo wird von einer Initialisierung ausgegangen. 
	 * Ansonsten werden eventuelle Fehler der Implementierung verschleiert.
	 * 
	 * @param applicationInfo - not null 
	 */
	public HelpMgr(ApplicationInfo applicationInfo) {
		if (null == applicationInfo) {
			final String msg = "Das applicationInfo darf nicht null sein.";
			throw new NullPointerException(msg);
		}
		
		this.applicationInfo =  applicationInfo;
		
		// All four path sets share the same ApplicationInfo and are created once per manager.
		WEBSTART = new PfadeWebStart(applicationInfo);
		HILFESYSTEM = new PfadeHilfeSystem(applicationInfo);
		INIDATEIEN = new PfadeIniDateien(applicationInfo);
		JAVADOCS = new PfadeJavaDoc(applicationInfo);
	}

	/**
	 * Ermöglicht eine einfache Anzeige mit dem BRowser. 
	 * 
	 * @param htmlPfad - Pfad im Browser-Schema  
	 */
	public static void show(String htmlPfad) {
		URI uri = null;
		try {
			uri = createURI(htmlPfad);
			// Ungültige URI wurde bereits in createURI protokolliert.
			if (null != uri) {
				Desktop.getDesktop().browse(uri);
			}
		} catch (IOException ioE) {
			final String msg = "Kann die URI '" + htmlPfad + "' nicht im Browser anzeigen.";
			Logger.SWFW.warn(msg, ioE);
		}
	}
	
	/**
	 * Wandelt einen Pfad in den Dateiform um, so dass dieser im Browser dargestellt werden kann. Dabei ist zu 
	 * beachten, das Verzeichnispfade im Linux Format sein müssen, damit diese nicht nicht ausgeführt werden. 
	 * 
	 * @param dateiPfad - auch im Linux-Format
	 * @return Pfad in der Darstellung als Datei im Browser.
	 */
	public static String convertToFileForm(String dateiPfad) {
		// Am Anfang des Dateiformats innerhalb des Browsers.
		final String sollPrefix = "file:///";
		final String prefix = (dateiPfad.contains(sollPrefix)) ? "" : sollPrefix;  	
		return prefix + dateiPfad.replace("\\", "/");
	}
	
	/**
	 * @return interne gesetzte ApplicationInfo
	 */
	public final ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}
	
	/**
	 * Initialisiert das Hauptmenü.
	 * 
	 * @param menuHelp - not null 
	 */
	public final void initHelpMenu(javax.swing.JMenu menuHelp) {
		// Menu order is the help-system entries, then a separator, then the "Weitere
		// Informationen" submenu.
		menuHelp.setText(HILFE);
		
		createHilfePfadMenues(menuHelp, HILFE, HILFESYSTEM);		
		menuHelp.addSeparator();
		menuHelp.add(createHelpMenuDetails());
	}
	
	private javax.swing.JMenu createHelpMenuDetails() {
		final javax.swing.JMenu menu = new javax.swing.JMenu("Weitere Informationen ...");
		menu.add(createJMenuItem(ALLGEMEIN, KONTROLLSYSTEM, KONTROLLSYSTEM_URI));
		menu.addSeparator();
		createHilfePfadMenues(menu, INI_DATEI, INIDATEIEN);
		menu.addSeparator();
		menu.add(createJMenuItem(TABELLEN, TABELLEN2, TabDataHome.getHTTP_Root_Human()));
		menu.addSeparator();
		createHilfePfadMenues(menu, JAVA_DOC, JAVADOCS);
		menu.addSeparator();    	
		menu.add(createWebStartMenu());
		return menu;
	}

	/**
	 * Returns a JMenu, which is a JMenuItem, so it is added as a nested submenu.
	 */
	private javax.swing.JMenuItem createWebStartMenu() {
		final javax.swing.JMenu menu = new javax.swing.JMenu("Hier können Programme gestartet werden.");
		createHilfePfadMenues(menu, WEB_START, WEBSTART);    	
		return menu;
	}

	private void createHilfePfadMenues(JMenu menuHelp, String sKat, IHilfePfade hilfePfade) {
		// Each category always adds three items: application file, subsystem directory and root.
		// Paths are resolved once, when the menu is built.
		menuHelp.add(createJMenuItem(sKat, "Applikation (" + this.getApplicationInfo().getAppName() + ")", hilfePfade.getDateiPfad()));
    	menuHelp.add(createJMenuItem(sKat, "Subsystem (" + this.getApplicationInfo().getSubSystem() + ")", hilfePfade.getSubsystemVerzeichnis()));
    	menuHelp.add(createJMenuItem(sKat, "Allgemein", hilfePfade.getSystemRoot()));	}
	
	private JMenuItem createJMenuItem(String sKat, String sTitle, String sUri) {  
		final javax.swing.JMenuItem item = new javax.swing.JMenuItem(sKat + ": " + sTitle);
		
    	// Null or empty targets still get an item, hidden and disabled, so the separators around
    	// the group stay in place.
    	if ((null == sUri) || (sUri.length() == 0)) {
    		item.setEnabled(false);
    		item.setVisible(false);
    		
    		return item;
    	}

    	// The tooltip shows the raw string even when the item ends up disabled.
    	item.setToolTipText(sUri);
    	
    	final URI uri = createURI(sUri);
    	ActionListener listener = null;
    	// An unparseable URI or a platform without Desktop support leaves the item visible but
    	// disabled.
    	if ((null != uri) && Desktop.isDesktopSupported()) {
    		listener = createBrowserActionListener(sUri, uri);
    	}
		if (null != listener) {
			item.addActionListener(listener);
		} 		
		item.setEnabled(null != listener);
		
		return item;
	}

	/**
	 * sUri is captured only for the log message; browsing uses the already parsed URI.
	 */
	private ActionListener createBrowserActionListener(final String sUri, final URI uri) {
		final ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openInBrowser(sUri, uri);
			}

			private void openInBrowser(String sUri, URI uri) {
				try {
					Desktop.getDesktop().browse(uri);				
				} catch (IOException ioE) {
					final String msg = "Kann die URI '" + sUri + "' nicht im Browser anzeigen.";
					Logger.SWFW.warn(msg, ioE);
				}
			}
		};
		return listener;
	}
	
	/**
	 * Returns null after logging on a syntax error, so every caller must check for null. Unescaped
	 * spaces cause this, which is why app names pass through cleanAppname.
	 */
	private static URI createURI(String sUri) {
		URI uri = null;
		try {
			uri = new URI(sUri);
		} catch (URISyntaxException e) {
			final String msg = "Kann die URI '" + sUri + "' nicht erzeugen.";
			Logger.SWFW.warn(msg, e);
			return null;
		} 		    
		return uri;
	}

}
