package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Verwaltet die Beobachter einer Ini Datei. Der Inhalt (Content Root) liegt in der Datei-Wurzel der
 * ABaseData. Beobachter vom Typ IIniFileObserver_FileDataIni bekommen statt des Inhalts die
 * Datei-Daten (FileDataIni) einer MstIni.
 */
class IniFileObserverMgr {

	private final ABaseData<? extends IIniFileRoot> baseData;

	private final List<IIniFileObserver> observers = new ArrayList<IIniFileObserver>();

	IniFileObserverMgr(final ABaseData<? extends IIniFileRoot> baseData) {
		if (baseData == null) {
			throw new NullPointerException("baseData darf nicht null sein.");
		}
		this.baseData = baseData;
	}

	/**
	 * Meldet den Beobachter an. Er bekommt sofort den aktuellen Inhalt; ist die Datei noch leer, wird
	 * sie mit seinem Default belegt.
	 */
	synchronized void register(final IIniFileObserver observer) {
		if (observer == null) {
			throw new NullPointerException("observer darf nicht null sein.");
		}
		if (observers.contains(observer)) {
			return;
		}
		observers.add(observer);
		if (observer instanceof IIniFileObserver_FileDataIni) {
			final FileDataIni fileDataIni = getFileDataIni();
			if (fileDataIni != null) {
				((IIniFileObserver_FileDataIni) observer).onNewIniAvailable(fileDataIni);
			}
			return;
		}
		if (getContentRoot() == null) {
			setContentRoot(observer.getDefaultIniBaumRoot());
		}
		notify(observer, getContentRoot());
	}

	synchronized boolean deregister(final IIniFileObserver observer) {
		return observers.remove(observer);
	}

	/**
	 * @return der Inhalt der Datei, null solange keiner da ist.
	 */
	Object getContentRoot() {
		final IIniFileRoot fileRoot = getFileRoot();
		return fileRoot == null ? null : fileRoot.getContentRoot();
	}

	IIniFileRoot getFileRoot() {
		return baseData.getFileRoot();
	}

	/**
	 * Vor dem Schreiben: jeder Beobachter liefert seinen Stand in den Inhalt der Datei.
	 */
	synchronized void fireOnPrepareForExport() {
		try {
			baseData.onPrepareForExport();
		} catch (Exception e) {
			Logger.SWFW.warn("Probleme mit onPrepareForExport() der Datei.", e);
		}
		final FileDataIni fileDataIni = getFileDataIni();
		for (IIniFileObserver observer : new ArrayList<IIniFileObserver>(observers)) {
			try {
				if (observer instanceof IIniFileObserver_FileDataIni) {
					if (fileDataIni != null) {
						((IIniFileObserver_FileDataIni) observer).onPrepareForExport(fileDataIni);
					}
				} else {
					final Object export = observer.onPrepareForExport();
					if (export != null && export != getContentRoot()) {
						setContentRoot(export);
					}
				}
			} catch (Exception e) {
				Logger.SWFW.warn("Probleme mit dem Aufruf von onPrepareForExport() bei " + observer + ".", e);
			}
		}
	}

	/**
	 * Eine neue Ini ist gelesen: erst uebernimmt sie die Datei selbst, dann bekommen die Beobachter den
	 * neuen Inhalt. Ist der neue Inhalt leer, belegt ihn der erste Beobachter mit seinem Default.
	 */
	synchronized void fireOnNewIniAvailable(final IIniFileRoot root) {
		baseData.onNewIniAvailable(root);
		if (getContentRoot() == null) {
			for (IIniFileObserver observer : observers) {
				if (!(observer instanceof IIniFileObserver_FileDataIni)) {
					setContentRoot(observer.getDefaultIniBaumRoot());
					break;
				}
			}
		}
		final FileDataIni fileDataIni = getFileDataIni();
		for (IIniFileObserver observer : new ArrayList<IIniFileObserver>(observers)) {
			if (observer instanceof IIniFileObserver_FileDataIni) {
				if (fileDataIni != null) {
					try {
						((IIniFileObserver_FileDataIni) observer).onNewIniAvailable(fileDataIni);
					} catch (Exception e) {
						Logger.SWFW.error("Unexpected application error on fireOnNewIniAvailable.", e);
					}
				}
			} else {
				notify(observer, getContentRoot());
			}
		}
	}

	private void notify(final IIniFileObserver observer, final Object content) {
		try {
			observer.onNewIniAvailable(content);
		} catch (Exception e) {
			Logger.SWFW.error("Unexpected application error on fireOnNewIniAvailable.", e);
		}
	}

	private void setContentRoot(final Object content) {
		final IIniFileRoot fileRoot = getFileRoot();
		if (fileRoot != null) {
			fileRoot.setContentRoot(content);
		}
	}

	private FileDataIni getFileDataIni() {
		final IIniFileRoot fileRoot = getFileRoot();
		return fileRoot instanceof MstIni ? ((MstIni) fileRoot).getFileData() : null;
	}
}
