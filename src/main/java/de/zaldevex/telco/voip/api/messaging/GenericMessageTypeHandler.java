package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates, sends and receives the messages of one message type, and keeps those of this
 * connection's lifetime (oldest first) with their received, read and deleted state.
 */
public class GenericMessageTypeHandler {
	private static final Log log = LogFactory.getLog(GenericMessageTypeHandler.class);

	private final PTTConnector connector;
	private final MessageType type;
	private final Vector<GenericMessageListener> listeners = new Vector<GenericMessageListener>();
	private final Vector<GenericMessage> messages = new Vector<GenericMessage>();

	GenericMessageTypeHandler(PTTConnector connector, MessageType type) {
		this.connector = connector;
		this.type = type;
	}

	public MessageType getMessageType() {
		return type;
	}

	/**
	 * @return a copy of the kept messages, oldest first
	 */
	public Vector<GenericMessage> getMessages() {
		return new Vector<GenericMessage>(messages);
	}

	/**
	 * @return the kept messages of the type that begin a thread (their root is themselves)
	 */
	public Vector<GenericMessage> listRoots(MessageType messageType) {
		Vector<GenericMessage> roots = new Vector<GenericMessage>();
		for (GenericMessage message : getMessages()) {
			if (message.getType().equals(messageType) && message.getRootId() == message.getMessageId()) {
				roots.addElement(message);
			}
		}
		return roots;
	}

	/**
	 * Marks the message read here; the listeners hear of the change.
	 */
	public void setMessageRead(GenericMessage message) {
		if (message.isRead()) {
			return;
		}
		message.setRead();
		for (GenericMessageListener l : listenersCopy()) {
			l.onMessageCreatedOrChanged(message, false);
		}
	}

	/**
	 * Deletes the message on the server (if it got there) and here; the listeners hear of it.
	 *
	 * @throws IOException when not connected, or when the server refused
	 */
	public void deleteMessage(GenericMessage message) throws IOException, InterruptedException {
		if (message.getMessageId() != 0) {
			PTTUpdateMessageResponse response = (PTTUpdateMessageResponse) connector.sendRequest(
					new PTTDeleteMessageRequest(message.getRootId(), message.getMessageId()));
			if (!response.isSuccessful()) {
				throw new IOException("delete refused: " + response.getFailureReason());
			}
		}
		forget(message);
		message.setDeleted();
		for (GenericMessageListener l : listenersCopy()) {
			l.onMessageDeleted(message, true);
		}
	}

	/** Keeps the message, in place of a kept one with the same id. */
	private GenericMessage keep(GenericMessage message) {
		synchronized (messages) {
			GenericMessage old = find(message.getMessageId());
			if (old == null) {
				messages.addElement(message);
			} else if (old != message) {
				messages.setElementAt(message, messages.indexOf(old));
				if (old.isRead()) {
					message.setRead();
				}
			}
		}
		return message;
	}

	private GenericMessage find(int messageId) {
		if (messageId == 0) {
			return null;
		}
		for (GenericMessage kept : messages) {
			if (kept.getMessageId() == messageId) {
				return kept;
			}
		}
		return null;
	}

	private void forget(GenericMessage message) {
		synchronized (messages) {
			GenericMessage kept = find(message.getMessageId());
			messages.removeElement(kept != null ? kept : message);
		}
	}

	public void addListener(GenericMessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removeListener(GenericMessageListener listener) {
		listeners.removeElement(listener);
	}

	private GenericMessageListener[] listenersCopy() {
		synchronized (listeners) {
			return listeners.toArray(new GenericMessageListener[listeners.size()]);
		}
	}

	/**
	 * @param flags the message flags
	 * @return a new message of this type from this user, to be given recipients and parts
	 */
	public GenericMessage newMessage(int flags) {
		MessageDescriptor descriptor = new MessageDescriptor(0, 0, type, flags, 0);
		ClientDescriptor me = connector.getClientDescriptor();
		if (me != null) {
			descriptor.setSender(new MessageSenderDescriptor(me));
		}
		return new GenericMessage(descriptor);
	}

	/**
	 * Sends the message and waits for the server's answer, which gives the message its ids.
	 *
	 * @throws IOException when not connected, or when the server refused the message
	 */
	public void submitMessage(GenericMessage message) throws IOException, InterruptedException {
		PTTSubmitMessageRequest request = new PTTSubmitMessageRequest(message.getDescriptor());
		message.writeParts(request.getParts());
		PTTPacket answer = connector.sendRequest(request);
		PTTUpdateMessageResponse response = (PTTUpdateMessageResponse) answer;
		if (!response.isSuccessful()) {
			throw new IOException("message refused: " + response.getFailureReason());
		}
		message.getDescriptor().setRootId(response.getRootId());
		message.getDescriptor().setMessageId(response.getMessageId());
		message.setReceived();
		keep(message);
		for (GenericMessageListener l : listenersCopy()) {
			l.onMessageCreatedOrChanged(message, true);
		}
	}

	/**
	 * @return the message of the notification
	 */
	GenericMessage onNotification(PTTMessageNotification notification) throws IOException {
		GenericMessage message;
		try {
			message = new GenericMessage(notification.getMessage(), notification.getParts());
		} finally {
			notification.close();
		}
		message.setReceived();
		boolean deleted = notification.getNotificationType() >= PTTMessageNotification.TYPE_DELETED_BASE;
		boolean arrived;
		synchronized (messages) {
			arrived = !deleted && message.getSenderId() != connector.getUserId()
					&& find(message.getMessageId()) == null;
			if (deleted) {
				forget(message);
				message.setDeleted();
			} else {
				keep(message);
			}
		}
		for (GenericMessageListener l : listenersCopy()) {
			try {
				if (deleted) {
					l.onMessageDeleted(message, notification.getNotificationType() == PTTMessageNotification.TYPE_DELETED);
				} else {
					if (arrived) {
						l.onMessageArrived(message);
					}
					l.onMessageCreatedOrChanged(message, false);
				}
			} catch (RuntimeException x) {
				log.warn("unhandled exception in GenericMessageListener", x);
			}
		}
		return message;
	}
}
