package de.pellerio.mst.libs.framework.mstapp.messages;

/**
 * Empfaenger von Meldungen, z.B. die Statuszeile der Hauptform.
 */
public interface ISetMessage {

	public void setMessage(Message message);

}
