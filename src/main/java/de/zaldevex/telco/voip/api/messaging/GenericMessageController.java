package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands each message notification (code 83) to the handler of its message type. Handlers exist for
 * the types asked for with {@link #getHandler(MessageType)}; messages of other types are dropped.
 */
public class GenericMessageController {
	private static final Log log = LogFactory.getLog(GenericMessageController.class);

	private final PTTConnector connector;
	private final Hashtable<MessageType, GenericMessageTypeHandler> handlers = new Hashtable<MessageType, GenericMessageTypeHandler>();
	private volatile GenericMessage lastMessage;

	public GenericMessageController(PTTConnector connector) {
		this.connector = connector;
		connector.addPacketHandler(PTTProtocol.PTT_MESSAGE_NOTIFICATION, new PTTPacketHandler() {
			public void processPacket(PTTPacket packet) throws IOException {
				PTTMessageNotification notification = (PTTMessageNotification) packet;
				GenericMessageTypeHandler handler = handlers.get(notification.getMessage().getType());
				if (handler != null) {
					GenericMessage message = handler.onNotification(notification);
					if (!message.isDeleted() && message.getSenderId() != connector.getUserId()) {
						lastMessage = message;
					}
				} else {
					log.debug("no handler for message type " + notification.getMessage().getType());
					notification.close();
				}
			}
		});
	}

	/**
	 * @return the message of another user that arrived last, or null
	 */
	public GenericMessage getLastMessage() {
		return lastMessage;
	}

	public synchronized GenericMessageTypeHandler getHandler(MessageType type) {
		GenericMessageTypeHandler handler = handlers.get(type);
		if (handler == null) {
			handler = new GenericMessageTypeHandler(connector, type);
			handlers.put(type, handler);
		}
		return handler;
	}
}
