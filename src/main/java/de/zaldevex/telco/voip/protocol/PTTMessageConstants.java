package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

/**
 * Message types of the chats: type 3, subtype 1 to a user, subtype 2 to a group.
 */
public interface PTTMessageConstants {

	public static final MessageType DIRECT_CHAT_TYPE = new MessageType(3, 1);

	public static final MessageType GROUP_CHAT_TYPE = new MessageType(3, 2);
}
