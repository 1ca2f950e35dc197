package de.pellerio.mst.libs.framework.mstapp.messages;

import javax.swing.JOptionPane;

/**
 * Eine Meldung fuer die Statuszeile. messageType: 0 = Fehler (wird als Dialog gezeigt), 1 = Erfolg,
 * 2 = Misserfolg oder Warnung, -1 = keine Meldung.
 */
public class Message {

	public final String text;
	public final String toolTipText;
	public final int messageType;

	public Message(final String text, final String toolTipText, final int messageType) {
		this.text = text;
		this.toolTipText = toolTipText;
		this.messageType = messageType;
	}

	/**
	 * Zeigt die Meldung in einem Dialog, als Fehler bei Typ 0, sonst als Warnung oder Information.
	 */
	public void showMessageDialog() {
		final int dialogMessageType;
		if (messageType == 0) {
			dialogMessageType = JOptionPane.ERROR_MESSAGE;
		} else if (messageType == 2) {
			dialogMessageType = JOptionPane.WARNING_MESSAGE;
		} else {
			dialogMessageType = JOptionPane.INFORMATION_MESSAGE;
		}
		final String title = (text == null || text.length() == 0) ? "Meldung" : text;
		JOptionPane.showMessageDialog(null, toolTipText, title, dialogMessageType);
	}

	public String toString() {
		return text + ": " + toolTipText + " (" + messageType + ")";
	}
}
