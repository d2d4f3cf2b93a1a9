package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates, sends and receives the messages of one message type.
 */
public class GenericMessageTypeHandler {
	private static final Log log = LogFactory.getLog(GenericMessageTypeHandler.class);

	private final PTTConnector connector;
	private final MessageType type;
	private final Vector<GenericMessageListener> listeners = new Vector<GenericMessageListener>();

	GenericMessageTypeHandler(PTTConnector connector, MessageType type) {
		this.connector = connector;
		this.type = type;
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
		for (GenericMessageListener l : listenersCopy()) {
			l.onMessageCreatedOrChanged(message, true);
		}
	}

	void onNotification(PTTMessageNotification notification) throws IOException {
		GenericMessage message;
		try {
			message = new GenericMessage(notification.getMessage(), notification.getParts());
		} finally {
			notification.close();
		}
		for (GenericMessageListener l : listenersCopy()) {
			try {
				if (notification.getNotificationType() >= PTTMessageNotification.TYPE_DELETED_BASE) {
					l.onMessageDeleted(message, notification.getNotificationType() == PTTMessageNotification.TYPE_DELETED);
				} else if (message.getSenderId() != connector.getUserId()) {
					l.onMessageArrived(message);
				} else {
					l.onMessageCreatedOrChanged(message, false);
				}
			} catch (RuntimeException x) {
				log.warn("unhandled exception in GenericMessageListener", x);
			}
		}
	}
}
