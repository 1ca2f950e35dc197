/*
 * Collects the application's messages in a bounded history and passes each new one on to
 * registered ISetMessage observers. setMessage logs the message and appends it, dropping the
 * oldest once the history holds MAX_MESSAGES. It then notifies every observer and, for message
 * type 0, shows a dialog. An observer added later first receives the whole stored history in
 * order. The last stored message drives wasASuccess, and an empty history is answered with a
 * freshly built placeholder message.
 */
package de.pellerio.mst.libs.framework.mstapp.messages;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class MessageMgr implements ISetMessage {

	public static final int MAX_MESSAGES = 100;

	private static final int INITIALCAPACITY = 3;

	private final Set<ISetMessage> observers = new HashSet<ISetMessage>(
			INITIALCAPACITY);

	private final LinkedList<Message> messages = new LinkedList<Message>();
	/**
	 * Counts stored messages up to MAX_MESSAGES; once the cap is reached it stops growing, and the
	 * list keeps its size by dropping its head.
	 */
	private int nMessages = 0;

	public MessageMgr(ISetMessage setMessage) {
		this();
		if (setMessage != null) {
			observers.add(setMessage);
		}
	}

	public MessageMgr() {
	}

	public final void setMessage(final Message message) {

		if (message == null) {
			Logger.SWFW
					.error(
							"New Msg is strangely enough null. Ignore it.",
							new NullPointerException());
			return;
		}

		// Adapt the log display
		Logger.SWFW.info("New Msg: '" + message.text +"'");

		messages.addLast(message);
		// Checked after appending: with 100 stored, the 101st is added and the first removed, so
		// the list stays at 100 entries and nMessages stays at 100.
		if (getNMessages() >= MessageMgr.MAX_MESSAGES) {
			messages.removeFirst();
		} else {
			nMessages++;
		}

		fireAllObservers(message);

		// Message type 0 is shown to the user as a dialog
		if (message.messageType == 0) {
			message.showMessageDialog();
		}

	}

	/**
	 * Reads the type of getLastMessage, which never returns null here because an empty history
	 * yields a new placeholder instead.
	 */
	public final boolean wasASuccess() {
		final int lastMessageType = getLastMessage().messageType;
		return lastMessageType == 1
				|| lastMessageType == -1;
	}

	public Message getLastMessage() {
		final Message resMessage;

		if (messages.isEmpty()) {
			resMessage = getNullMessage();
		} else {
			resMessage = messages.getLast();
		}

		return resMessage;
	}

	public final int getNMessages() {
		return nMessages;
	}

	/**
	 * Null is ignored. The observer is replayed every stored message, oldest first, even if it was
	 * already registered, in which case it sees the history a second time.
	 */
	public final void add(ISetMessage iSetMessage) {
		if (iSetMessage != null) {
			observers.add(iSetMessage);
			fireAllMessagesToSingleObserver(iSetMessage);
		}
	}

	public final void remove(ISetMessage iSetMessage) {
		observers.remove(iSetMessage);
	}

	/**
	 * Iteration follows HashSet order, so the order in which observers are told is not fixed.
	 */
	private final void fireAllObservers(final Message message) {
		for (Iterator iter = observers.iterator(); iter.hasNext();) {
			fireSingleObserver((ISetMessage) iter.next(), message);
		}
	}

	private final void fireSingleObserver(
			final ISetMessage iSetMessage,
			final Message message) {

		iSetMessage.setMessage(message);
	}

	private void fireAllMessagesToSingleObserver(
			final ISetMessage iSetMessage) {

		for (Iterator iter = messages.iterator(); iter.hasNext();) {
			final Message message = (Message) iter.next();
			fireSingleObserver(iSetMessage, message);
		}
	}

	private final Message getNullMessage() {
		return new Message("", "No message existing.",
				-1);
	}
}
