/*
 * Preference node for the main window's screen position. It holds the chosen position index,
 * creates its PrefPositionConsolePnl lazily and moves the MstFrameMain to match. Stored settings
 * arrive as "PrefPosition=N" through onNewSaveString, which updates the index, the panel if one
 * exists, and the window. Valid indexes run from 0 to 8, matching the nine clickable areas of the
 * panel.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation.optionPanels;

import de.pellerio.mst.libs.framework.mstapp.MstFrameMain;
import de.pellerio.mst.libs.framework.mstapp.Screen;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;

import java.awt.Component;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class PrefPositionConsole implements IPreferences {

	private JPanel jPanelPreferences = null;
	private IPreferences parent = null;
	private String title = "<html>Programmm-Position und Gr\u00f6\u00dfe <br>";

	private MstFrameMain mainFrame = null;

	/**
	 * Passed to the panel only when the panel is first created; later values reach an existing
	 * panel through setLabels.
	 */
	private int screenIndex = 0;

	public PrefPositionConsole(MstFrameMain mainFrame) {
		this.mainFrame = mainFrame;
	}

	public String[] getKeyWords() {
		String[] str = new String[2];
		str[0] = "Position";
		str[1] = "Server";
		return str;
	}

	public IPreferences getParent() {
		return parent;
	}

	public IPrefClient getPrefClient() {
		Logger.SWFW.info("DebugLevel getPreferenceClient ");
		// Null until getPrefComponent has created the panel, and null again after onDispose.
		return (IPrefClient) jPanelPreferences;
	}

	public Component getPrefComponent(IPrefContainer prefContainer) {
		if (jPanelPreferences == null) {
			jPanelPreferences = new PrefPositionConsolePnl(this, prefContainer,
					screenIndex);
		}
		return jPanelPreferences;
	}

	public String getTitle() {
		return title;
	}

	public void onDispose() {
		Logger.SWFW.info("PrefPosition onDispose ");
		if (jPanelPreferences != null) {
			jPanelPreferences.setVisible(false);
			// Dropping the reference makes the next getPrefComponent call build a fresh panel.
			jPanelPreferences = null;
		}
	}

	public void setPositionOnScreen(int sI) {
		// 0 is full screen, 1 to 4 are quarters and 5 to 8 are halves; any other value leaves the
		// window where it is.
		switch (sI) {
		case 0:
			mainFrame.sizeThisForm(Screen.FULL_SCREEN);
			break;
		case 1:
			mainFrame.sizeThisForm(Screen.QUARTER.TOP_LEFT);
			break;
		case 2:
			mainFrame.sizeThisForm(Screen.QUARTER.TOP_RIGHT);
			break;
		case 3:
			mainFrame.sizeThisForm(Screen.QUARTER.BOTTOM_LEFT);
			break;
		case 4:
			mainFrame.sizeThisForm(Screen.QUARTER.BOTTOM_RIGHT);
			break;
		case 5:
			mainFrame.sizeThisForm(Screen.HALF.UPPER);
			break;
		case 6:
			mainFrame.sizeThisForm(Screen.HALF.LOWER);
			break;
		case 7:
			mainFrame.sizeThisForm(Screen.HALF.LEFT);
			break;
		case 8:
			mainFrame.sizeThisForm(Screen.HALF.RIGHT);
			break;
		default:
		}
	}

	public void setParent(IPreferences parent) {
		this.parent = parent;
	}

	public void onNewSaveString(String prefString) {

		Logger.SWFW.info("PrefPosition onNewPrefString() " + prefString);

		StringTokenizer st = new StringTokenizer(prefString, "=");

		if (st.hasMoreTokens()) {
			String nextToken = st.nextToken();
			if (nextToken.equals("PrefPosition")) {
				if (st.hasMoreTokens()) {
					try {
						// For "PrefPosition=3" the tokens are "PrefPosition" and "3", so sI is 3
						// and the window moves to the bottom-left quarter.
						int sI = Integer.parseInt(st.nextToken());
						Logger.SWFW.info("PrefPosition onNewPrefString() " + sI);
						if (this.getPrefClient() != null) {
							((PrefPositionConsolePnl) this.getPrefClient())
									.setLabels(sI);
						}
						screenIndex = sI;
						setPositionOnScreen(screenIndex);
					} catch (NumberFormatException nfE) {
						// A non-numeric value is only printed; the index and the window stay as
						// they were.
						nfE.printStackTrace();
					}
				}
			}
		}
	}

}
