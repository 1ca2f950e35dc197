package de.pellerio.mst.libs.framework.mstapp;

import de.pellerio.mst.libs.framework.mstapp.flash.IProgress;
import de.pellerio.mst.libs.framework.mstapp.flash.MstFrameFlash;
import de.pellerio.mst.libs.framework.mstapp.flash.Progress;
import de.pellerio.mst.libs.framework.mstapp.ini.MasterMgrForIniFiles;
import de.pellerio.mst.libs.framework.mstapp.ini.SystemIni;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.messages.MessageMgr;
import de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation.CAMframeControl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Der Start der MstApps:
 * <code>Main &lt;MstFrameMain Klasse&gt; [AppName[.XML]] [Maschine] [Parameter ...]</code>
 * (siehe {@link ParamDecoder}).
 * <p>
 * Zeigt die Flash Form, liest die Ini Dateien, erzeugt den Kontext (MstApp) und die Hauptform und
 * macht sie sichtbar. Der Start laeuft in einem Thread dieser ThreadGroup, so dass nicht gefangene
 * Ausnahmen protokolliert werden.
 */
public class Main extends ThreadGroup implements IProgress {

	private static final String DEFAULT_APP_NAME = "MstApp";

	private static String appName = DEFAULT_APP_NAME;
	private static ApplicationInfo applicationInfo = new ApplicationInfo(null, DEFAULT_APP_NAME);

	private static final List<IOnExit> onExitList = new ArrayList<IOnExit>();

	private final MessageMgr messageMgr = new MessageMgr();
	private MasterMgrForIniFiles masterMgrForIniFiles;
	private MstApp mstApp;
	private MstFrameFlash flash;

	public Main(final String name) {
		super(name);
	}

	public static void main(final String[] args) {
		final ParamDecoder decoder = new ParamDecoder(args);
		if (decoder.helpNeeded) {
			System.out.println(decoder.helpText());
			System.exit(1);
		}
		appName = decoder.appName;
		applicationInfo = decoder.applicationInfo;

		final Main main = new Main(decoder.appName);
		new Thread(main, new Runnable() {
			public void run() {
				main.start(decoder);
			}
		}, "MstApp Start").start();
	}

	/**
	 * Die Reihenfolge ist: Flash, Ini Dateien, Kontext, Hauptform, sichtbar machen.
	 */
	private void start(final ParamDecoder decoder) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					flash = new MstFrameFlash(decoder.appName);
				}
			});
			onProgress(Progress.READ_INI_FILES.setStart());
			setMasterMgrForIniFiles(new MasterMgrForIniFiles(decoder.appName, getMessageMgr()));
			getMasterMgrForIniFiles().readAll();
			onProgress(Progress.READ_INI_FILES.setFertig());

			final MstApp theMstApp = new MstApp(this, decoder);
			reverseInit(theMstApp, decoder.appName);

			final MstFrameMain frame = createFrameMain(decoder.mstFrameMainName, theMstApp);
			glueFrameMain(frame);
			onProgress(Progress.FORM_INIT.setFertig());
			frame.fireAfterFrameCreated();
		} catch (Exception e) {
			final String msg = "Die Anwendung '" + decoder.appName + "' (" + decoder.mstFrameMainName
					+ ") kann nicht gestartet werden: " + e;
			Logger.SWFW.error(msg, e);
			JOptionPane.showMessageDialog(null, msg, decoder.appName, JOptionPane.ERROR_MESSAGE);
			exit(1);
		} finally {
			releaseFlash();
		}
	}

	private static MstFrameMain createFrameMain(final String className, final MstApp mstApp)
			throws ReflectiveOperationException {
		final Class<?> clazz = Class.forName(className);
		if (!MstFrameMain.class.isAssignableFrom(clazz)) {
			throw new ClassCastException(className + " ist keine Unterklasse von " + MstFrameMain.class.getName());
		}
		final Constructor<?> constructor = clazz.getConstructor(MstApp.class);
		try {
			return (MstFrameMain) constructor.newInstance(mstApp);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw e;
		}
	}

	private void releaseFlash() {
		final MstFrameFlash theFlash = flash;
		if (theFlash != null && theFlash.reserveFlashScreen(false) <= 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					theFlash.dispose();
				}
			});
		}
	}

	/**
	 * Haengt den Kontext an diese Main; die Systemeinstellungen (SystemIni) werden ab jetzt beobachtet.
	 * Wird genau einmal aufgerufen, nach dem Erzeugen des MstApp.
	 */
	void reverseInit(final MstApp theMstApp, final String theAppName) {
		if (mstApp != null) {
			throw new IllegalStateException("reverseInit wurde schon aufgerufen.");
		}
		mstApp = theMstApp;
		appName = theAppName;
		applicationInfo = theMstApp.getStartParameter().applicationInfo;
		getMasterMgrForIniFiles().getSystemRegistrar().registerIniObserver(new SystemIni());
	}

	/**
	 * Verbindet die Hauptform mit dem Kontext: Options Menue und Meldungen der Statuszeile. Hat der
	 * Console Application Manager (CAM) die Anwendung mit einem Port gestartet, steuert er ab jetzt
	 * die Hauptform.
	 */
	void glueFrameMain(final MstFrameMain frame) {
		mstApp.initAndRegisterOptionMenu(frame.getJMenuOptions(), frame, frame);
		messageMgr.add(frame.getMessageReceiver());
		if (isStartedByCam()) {
			new CAMframeControl(frame);
		}
	}

	/**
	 * @return true, wenn CAM einen Port mitgegeben hat (jnlp.CAMPORT, CAMPORT als Property oder in der
	 *         Umgebung).
	 */
	static boolean isStartedByCam() {
		String port = System.getProperty("jnlp." + CAMframeControl.CAMPORT,
				System.getProperty(CAMframeControl.CAMPORT, System.getenv(CAMframeControl.CAMPORT)));
		try {
			return port != null && Integer.parseInt(port.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void onProgress(final Progress progress) {
		final MstFrameFlash theFlash = flash;
		if (theFlash != null) {
			theFlash.onProgress(progress);
		} else {
			Logger.SWFW.debug(progress.toString());
		}
	}

	public int reserveFlashScreen(final boolean reserve) {
		final MstFrameFlash theFlash = flash;
		return theFlash == null ? 0 : theFlash.reserveFlashScreen(reserve);
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		Logger.SWFW.error("Nicht gefangene Ausnahme im Thread '" + t.getName() + "'.", e);
	}

	public MessageMgr getMessageMgr() {
		return messageMgr;
	}

	public MasterMgrForIniFiles getMasterMgrForIniFiles() {
		return masterMgrForIniFiles;
	}

	public void setMasterMgrForIniFiles(final MasterMgrForIniFiles masterMgrForIniFiles) {
		this.masterMgrForIniFiles = masterMgrForIniFiles;
	}

	public static String getAppName() {
		return appName;
	}

	public static ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public static void registerForOnExit(final IOnExit onExit) {
		synchronized (onExitList) {
			onExitList.add(onExit);
		}
	}

	public static void exit() {
		exit(0);
	}

	/**
	 * Ruft alle angemeldeten IOnExit auf (Fehler werden nur protokolliert) und beendet dann die VM.
	 */
	public static void exit(final int status) {
		final List<IOnExit> copy;
		synchronized (onExitList) {
			copy = new ArrayList<IOnExit>(onExitList);
			onExitList.clear();
		}
		for (IOnExit onExit : copy) {
			try {
				onExit.onExit();
			} catch (Exception e) {
				Logger.SWFW.warn("Fehler beim Beenden in " + onExit + ".", e);
			}
		}
		System.exit(status);
	}
}
