package de.pellerio.mst.libs.framework.mstapp.logging.gui;

import de.pellerio.mst.libs.framework.mstapp.MstApp;
import de.pellerio.mst.libs.framework.mstapp.io.PrintDialogText;
import de.pellerio.mst.libs.framework.mstapp.logging.ILogFormatter;
import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.logging.LoggerManager;
import de.pellerio.mst.libs.framework.mstapp.logging.appender.ILogAppenderKern;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.HauptLogFilter;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.ILogFilter;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.StdLogFilter;
import de.pellerio.mst.libs.framework.mstapp.util.xml.AXmlBeschreibung;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Kapselt das Logging im SwingBereich und stellt entsprechen Funktionen zur Steuerung zur verfügung. */
public class SwingLoggerManager extends AXmlBeschreibung {

	//
	// Konstanten
	//

	private static final String NAME = "SwingLoggerManager";

	//
	// Attribute
	//

	/** Das JList, das diese Komponente verwendet. */
	private JList jList = null;

	/** Holt die zu showenden Datenelemente */
	private LogMsgListModel<LogMsg> dataModel = new LogMsgListModel<LogMsg>();

	/** Wird benutzt um die Einträge der Liste zu erzeugen. */
	private JListLogCellRenderer cellRenderer = new JListLogCellRenderer();

	/** der Filter der benutzt wird. */
	private ILogFilter filter;

	/** Soll das letzte Element angezeigt werden. */
	private boolean ensureLastElementIsVisible = true;

	/** Ereignist zum ein- aus schalten des Autoscrollen (reagiert mit dem ensureLastElementIsVisible). */
	private JCheckBoxMenuItem jCheckBoxMenuItemLastElement = null;

	/** Bietet die möglichkeit, das PopUp der JListe auszudrucken. */
	private JMenuItem jMenuItemListeDrucken = null;

	/** An diesen Appender hängen wir uns an, um alles in der Liste zu loggen. */
	private final LogAppender appender = new LogAppender();

	/** Der beim Anmelden am JList ergänzte Popup-MouseListener. */
	private MouseListener popupMouseListener = null;

	/** Die Startklasse der Applikation. */
	private final MstApp mstApp;

	//
	// private Klasse
	//

	/** Aktualisiert die Darstellung. */
	private class LogAppender extends AXmlBeschreibung implements ILogAppenderKern {

		public void doLog(final LogMsg msg) {
			if (!getFilter().pass(msg)) {
				return;
			}

			// The filter runs on the logging thread. The model update and scrolling are posted to
			// the Swing event thread, which runs them in posting order, so list order follows log
			// order.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					getModel().addElement(msg);

					if (ensureLastElementIsVisible && jList != null) {
						jList.ensureIndexIsVisible(getModel().getSize() - 1);
					}
				}
			});
		}

		public void doLog(List<LogMsg> msgList) {
			for (LogMsg msg : msgList) {
				doLog(msg);
			}

		}

		public void flush() {
			// Die Nachrichten werden direkt ins Model geschrieben, es gibt nichts zu leeren.
		}

		/**
		 * The list is cleared and the messages buffered by LoggerManager are replayed through the
		 * filter before registering. The list therefore starts with the history, followed by live
		 * messages.
		 */
		public boolean connect() {
			getModel().clear();
			doLog(LoggerManager.getBufferedMessages());
			return LoggerManager.register(this);
		}

		public boolean disconnect() {
			return LoggerManager.deregister(this);
		}

		public Element getBeschreibungAsElement(Document document) {

			if (document == null) {
				document = createDocument();
			}

			if (document == null) {
				return null;
			}

			Element element = document.createElement("SwingLoggerManager-Appender");
			element.setAttribute("isConnected", Boolean.toString(LoggerManager.isRegistered(this)));

			return element;
		}

	}

	//
	// Konstruktoren
	//

	/** Verwendet den Default Filter {@link HauptLogFilter} und erzeugt einen ListModel der Standardgröße. */
	public SwingLoggerManager(MstApp mstApp) {
		this(mstApp, LogMsgListModel.DEFAULT_SIZE);
	}

	/** Verwendet den Default Filter {@link HauptLogFilter} und die angegebene Kapazität. */
	public SwingLoggerManager(MstApp mstApp, int listElementsCapacity) {
		this(mstApp, listElementsCapacity, new HauptLogFilter());
	}

	/**
	 * Erstellt einen SwingLoggerManager mit einem {@link StdLogFilter} für die angegebene Kategorie.
	 */
	public SwingLoggerManager(MstApp mstApp, int listElementsCapacity, Logger kategorie) {
		// The delegated constructor first installs a HauptLogFilter, which is then replaced by the
		// StdLogFilter.
		this(mstApp, listElementsCapacity);
		StdLogFilter filter = new StdLogFilter(kategorie);
		setFilter(filter);
	}

	/**
	 * Erstellt einen SwingLoggerManager mit einem {@link StdLogFilter} für die angegebene Kategorie und den angegebenen
	 * LogLvl.
	 */
	public SwingLoggerManager(MstApp mstApp, int listElementsCapacity, Logger kategorie, LogLvl logLvl) {
		this(mstApp, listElementsCapacity);
		StdLogFilter filter = new StdLogFilter(kategorie, logLvl);
		setFilter(filter);
	}

	/** Erzeugt einen LogManager mit dem speziellen Filter. */
	public SwingLoggerManager(MstApp mstApp, int listElementsCapacity, ILogFilter filter) {
		// A negative capacity is ignored and the default model size stays. A null filter throws
		// before mstApp is checked.
		this.setCapacity(listElementsCapacity);
		this.setFilter(filter);
		if (mstApp == null) {
			throw new NullPointerException("Der PopUpMenuMgr darf nicht null sein.");
		}
		this.mstApp = mstApp;
	}

	//
	// Öffentliche Methoden
	//

	/** Konfiguriert das JList, anmeldung. */
	public final void register(JList jList) {
		// Same list: nothing happens. Null: the current list is disconnected. A different list
		// while one is registered: the old one is disconnected before the new one is connected.
		if (this.jList == jList) {
			// Aktueller Wert wird nicht geändert.
			return;
		}

		if (jList == null) {
			// De- register
			disconnect();
		} else if (this.jList == null) {
			// connect
			connect(jList);
		} else {
			disconnect();
			connect(jList);
		}
		return;
	}

	/** Entfernt die Rückverlinkung zwischen diesem und der angemeldeten Komponente. */
	public final void deregister(JList jList) {
		// entspricht disconnect
		disconnect();
		return;
	}

	/** Wenigstens Logging-Einträge seit dem letzen Löschen. */
	public final int getSize() {
		return getModel().getSize();
	}

	/** Der gespeicherte Umfang der bisherigen Einträge. */
	public final int getCapacity() {
		return getModel().getCapacity();
	}

	/** Setzt den Umfang der gespeicherten Element neu. */
	public final void setCapacity(int capacity) {
		// Negative values are ignored without notice.
		if (capacity < 0) {
			return;
		}
		getModel().setCapacity(capacity);
	}

	/** Löscht alle Element aus der SwingListe. */
	public final void clear() {
		getModel().clear();
	}

	/** Bestimmte, was in der List dargestellt wird. */
	public final ILogFilter getFilter() {
		return filter;
	}

	/** Bestimmte, was in der List dargestellt wird. */
	public final void setFilter(ILogFilter filter) {
		if (filter == null) {
			throw new NullPointerException("Der filter darf nicht null sein.");
		}
		this.filter = filter;
	}

	/** Soll das letzte Element angezeigt werden. */
	public final boolean isEnsureLastElementIsVisible() {
		return ensureLastElementIsVisible;
	}

	/** Soll das letzte Element angezeigt werden. */
	public final void setEnsureLastElementIsVisible(boolean ensureLastElementIsVisible) {
		this.ensureLastElementIsVisible = ensureLastElementIsVisible;
	}

	/** Liefert diese Message zum Index der List. */
	public LogMsg getMessage(int pos) {
		return getModel().getEntry(pos);
	}

	/** Liste der möglichen Einträge dieser Liste. */
	public final List<LogMsg> getMessages() {
		return getModel().getEntries();
	}

	/** Liefert die ausgewählte LogMessage. */
	public LogMsg getSelectedMessage() {
		LogMsg ret;
		// Any exception, for example no selection or no registered list, yields an error LogMsg.
		// The caller always gets a non-null message.
		try {
			int i = jList.getSelectedIndex();
			ret = getMessage(i);
		} catch (Exception ex) {
			ret = new LogMsg(LogLvl.error, Logger.SWFW, "Kann den Eintrag nicht zuorden.", ex);
		}
		return ret;
	}

	/** Liste der aktuellen Einträge in der Ausgabe Form. */
	public final String[] getMessagesAsStringArray() {
		return getMessagesAsStringArray(getCellRenderer().getLogFormatter());
	}

	/**
	 * Gibt die aktuellen Einträge in einem String Array zurück. Dabei wird der übergeben formatierte verwendet.
	 * 
	 * @see #getCellRenderer()
	 * @see JListLogCellRenderer#setLogFormatter(ILogFormatter)
	 */
	public final String[] getMessagesAsStringArray(ILogFormatter formatter) {
		List<LogMsg> messages = getMessages();
		// The array length follows the list returned by getMessages, so entries are formatted from
		// that one snapshot.
		String[] names = new String[messages.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = formatter.format(messages.get(i));
		}
		return names;
	}

	//
	// implementierte Methoden der Klasse AXmlBeschreibung
	//

	public final String getBeschreibung() {
		return getXMLBeschreibung(0);
	}

	/** Dekoriert den DOM-Baum. */
	public Element getBeschreibungAsElement(Document document) {

		if (document == null) {
			document = createDocument();
		}

		if (document == null) {
			return null;
		}

		Element element = document.createElement(NAME);

		element.setAttribute("ensureLastElementIsVisible", Boolean.toString(isEnsureLastElementIsVisible()));

		element.appendChild(getModel().BESCHREIBUNG.getBeschreibungAsElement(document));
		element.appendChild(getAppender().getBeschreibungAsElement(document));
		element.appendChild(getFilter().getBeschreibungAsElement(document));

		return element;
	}

	//
	// geschützte Methoden
	//

	/** Meldet einen Fehler, falls das JList vor dem Aufräumen nicht deregistriert wurde. */
	protected void finalize() throws Throwable {
		// Reports a list that was still registered when this object was collected.
		if (jList != null) {
			Logger.SWFW.error(getClass().getName() + " Fehler in der Benutzung. " + "Vergessen jList zu deregistrieren.");
		}

		super.finalize();
	}

	//
	// private Methoden
	//

	private void connect(JList jList) {
		this.jList = jList;

		// Konfigurierung des jList
		if (jList.getModel() != getModel()) {
			// das ListModel wird nur bei einem echten Unterschied geändert
			jList.setModel(getModel());
		}

		jList.setCellRenderer(getCellRenderer());

		// Pop-Up ergänzen
		registerSpecialPopup();

		popupMouseListener = getMstApp().getPopUpMenuMgr().getStandardPopUpMouseListener();
		jList.addMouseListener(popupMouseListener);

		// The appender connects last, after model and renderer are in place, so replayed messages
		// are rendered with this renderer.
		getAppender().connect();
	}

	private void disconnect() {
		try {
			// Removes the popup mouse listener added in connect. An exception from a null list is
			// swallowed, so disconnect also runs when nothing is registered.
			jList.removeMouseListener(popupMouseListener);
		} catch (Exception ex) {
			// kein JList oder kein MouseListener vorhanden -> nichts tun
		}

		// The appender is deregistered before the list reference is dropped.
		getAppender().disconnect();
		jList = null;
	}

	private final LogMsgListModel<LogMsg> getModel() {
		return dataModel;
	}

	private final JListLogCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	private final LogAppender getAppender() {
		return appender;
	}

	final MstApp getMstApp() {
		return mstApp;
	}

	//
	// für AutoPopUp
	//

	/** Liefert ein MouseListener der auf Popup auslöst. */
	public MouseListener getStandardSwingLoggerListMouseListener() {
		MouseListener mouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				doMouseEvent(e);
			}

			public void mouseReleased(MouseEvent e) {
				doMouseEvent(e);
			}
		};

		return mouseListener;
	}

	/** Konfiguriert das Pop Up menü. */
	private void doMouseEvent(MouseEvent e) {
		// Whether press or release triggers a popup depends on the platform, so both handlers
		// forward here. The extra items are registered only while the menu is shown, then removed
		// again.
		if (e.isPopupTrigger()) {
			getMstApp().getPopUpMenuMgr().addSeparator();

			// Zusatzelemente für dieses JList ergänzen

			// Soll das letzte Element automatisch angewählt/sichtbar werden
			getMstApp().getPopUpMenuMgr().register(getJCheckBoxMenuItemLastElement());

			getMstApp().getPopUpMenuMgr().register(getJMenuItemListeDrucken());

			getMstApp().getPopUpMenuMgr().showMenu(e.getComponent(), e.getX(), e.getY());

			//
			// die Speziellen Elemente wieder entfernen
			//

			getMstApp().getPopUpMenuMgr().deRegister(getJCheckBoxMenuItemLastElement());
			getMstApp().getPopUpMenuMgr().deRegister(getJMenuItemListeDrucken());

		}
	}

	/**
	 * Eine Schalfläche um das anspringen auf das letzte Element an eine bestimmt Regeln zu knüpfen oder ganz das
	 * anhalten an diesem Element auszuschalten.
	 */
	private JCheckBoxMenuItem getJCheckBoxMenuItemLastElement() {
		if (jCheckBoxMenuItemLastElement == null) {
			jCheckBoxMenuItemLastElement = new JCheckBoxMenuItem();
			jCheckBoxMenuItemLastElement.setText("Letztes Element der Liste anwählen");
			// Starts with the current value of ensureLastElementIsVisible.
			jCheckBoxMenuItemLastElement.setSelected(ensureLastElementIsVisible);
			jCheckBoxMenuItemLastElement.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setEnsureLastElementIsVisible(jCheckBoxMenuItemLastElement.isSelected());
				}
			});
		}
		return jCheckBoxMenuItemLastElement;
	}

	/** Über diesen Knopf kann man die Druckausgabe der aktuellen Einträge der Liste ausgeben. */
	private JMenuItem getJMenuItemListeDrucken() {
		if (jMenuItemListeDrucken == null) {
			jMenuItemListeDrucken = new JMenuItem();
			jMenuItemListeDrucken.setText("Inhalt der Liste drucken");
			jMenuItemListeDrucken.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PrintDialogText myPrinter = new PrintDialogText();

					myPrinter.setText(getMessagesAsStringArray());
					myPrinter.setHeadLine(jList.getName());

					myPrinter.setPageLine(getMstApp().getMaschineMgr().getMaschine().getLangenNamen()
							+ " "
							+ getMstApp().getStartParameter().appName);
					myPrinter.setHeaderFontSize(14);
					myPrinter.setTextFontSize(10);
					myPrinter.setFontName("Monospaced");

					myPrinter.setDefaultLogbook(getMstApp().getMaschineMgr().getMaschine().logBuchName);

					// Box erzeugen, befüllen und anzeigen.
					myPrinter.showdialog();
				}
			});
		}
		return jMenuItemListeDrucken;
	}

	/** Registrierung des Popups für das JList. */
	private void registerSpecialPopup() {
		List<JMenuItem> popup = new LinkedList<JMenuItem>();
		popup.add(getJCheckBoxMenuItemLastElement());
		popup.add(getJMenuItemListeDrucken());
		getMstApp().getPopUpMenuMgr().registerCopmponentForAdditionalPopup(jList, popup);
	}

}
