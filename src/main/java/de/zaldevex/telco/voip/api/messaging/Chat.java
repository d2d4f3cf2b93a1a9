package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The chat with one user (id -userId) or in one group (id groupId): its messages, oldest first,
 * and the handler of its message type that sends them.
 */
public class Chat {
	private static final Log log = LogFactory.getLog(Chat.class);

	private final PTTClient client;
	private final long chatId;
	private final boolean groupChat;
	/** the partner's user name, or the group's name */
	private final String recipient;
	private final String name;
	private final Vector<GenericMessage> messages = new Vector<GenericMessage>();
	private GenericMessageTypeHandler typeHandler;

	/**
	 * A direct chat with the partner.
	 */
	public Chat(PTTClient client, ClientDescriptor partner) {
		this.client = client;
		this.chatId = -partner.userId;
		this.groupChat = false;
		this.recipient = partner.username;
		this.name = partner.alias != null && !partner.alias.isEmpty() ? partner.alias : partner.username;
		setTypeHandler(handler(client, PTTMessageConstants.DIRECT_CHAT_TYPE));
	}

	/**
	 * The chat of one of my groups; its name is empty if the group is not known.
	 */
	public Chat(PTTClient client, int groupId) {
		this.client = client;
		this.chatId = groupId;
		this.groupChat = true;
		MyGroup group = client.getGroupListController() == null ? null
				: client.getGroupListController().getMyGroup(groupId);
		this.recipient = group == null || group.group == null ? "" : group.group.getGroupName();
		this.name = recipient;
		setTypeHandler(handler(client, PTTMessageConstants.GROUP_CHAT_TYPE));
	}

	/**
	 * The chat that the message belongs to.
	 *
	 * @throws IllegalArgumentException if the message is no chat message, or names no known group
	 *             or partner
	 */
	public Chat(PTTClient client, GenericMessage message) {
		this.client = client;
		if (PTTMessageConstants.GROUP_CHAT_TYPE.equals(message.getType())) {
			String recipients = message.getAttributes().getRecipients();
			MyGroup group = recipients == null || recipients.length() < 2 || client.getGroupListController() == null
					? null : client.getGroupListController().getMyGroup(recipients.substring(1));
			if (group == null || group.group == null) {
				throw new IllegalArgumentException("no group " + recipients);
			}
			this.chatId = group.group.getGroupId();
			this.groupChat = true;
			this.recipient = group.group.getGroupName();
			this.name = recipient;
		} else if (PTTMessageConstants.DIRECT_CHAT_TYPE.equals(message.getType())) {
			ClientDescriptor partner = getChatPartner(client, message);
			if (partner == null) {
				throw new IllegalArgumentException("no chat partner");
			}
			this.chatId = -partner.userId;
			this.groupChat = false;
			this.recipient = partner.username;
			this.name = partner.alias != null && !partner.alias.isEmpty() ? partner.alias : partner.username;
		} else {
			throw new IllegalArgumentException("no chat message type: " + message.getType());
		}
		setTypeHandler(handler(client, message.getType()));
	}

	private static GenericMessageTypeHandler handler(PTTClient client, de.zaldevex.telco.voip.protocol.descriptors.MessageType type) {
		return client.getMessageController() == null ? null : client.getMessageController().getHandler(type);
	}

	/**
	 * @return the other user of a direct message: its sender, or for my own message its first
	 *         recipient; null if the server named none
	 */
	public static ClientDescriptor getChatPartner(PTTClient client, GenericMessage message) {
		if (message.getSenderId() != client.getUserId()) {
			return new ClientDescriptor(message.getSenderId(), client.getCustomerId(), 0, -1,
					message.getSenderUsername(), message.getSenderAlias());
		}
		MessageRecipientDescriptor r = message.getRecipient();
		return r == null ? null
				: new ClientDescriptor(r.getRecipientId(), client.getCustomerId(), 0, -1, r.getUsername(), r.getAlias());
	}

	public long getChatId() {
		return chatId;
	}

	public boolean isGroupChat() {
		return groupChat;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the name the chat is listed under: the group's, or the partner's for a direct chat;
	 *         empty if unknown
	 */
	public String getGroupName() {
		return name == null ? "" : name;
	}

	public GenericMessageTypeHandler getTypeHandler() {
		return typeHandler;
	}

	/**
	 * Sets the handler that sends the chat's messages and takes the messages it already holds.
	 */
	public void setTypeHandler(GenericMessageTypeHandler handler) {
		this.typeHandler = handler;
		if (handler != null) {
			for (GenericMessage message : handler.getMessages()) {
				if (belongsHere(message)) {
					onMessageCreatedOrChanged(message);
				}
			}
		}
	}

	private boolean belongsHere(GenericMessage message) {
		if (groupChat) {
			String recipients = message.getAttributes().getRecipients();
			return PTTMessageConstants.GROUP_CHAT_TYPE.equals(message.getType()) && recipients != null
					&& recipients.length() > 1 && recipients.substring(1).equalsIgnoreCase(recipient);
		}
		ClientDescriptor partner = PTTMessageConstants.DIRECT_CHAT_TYPE.equals(message.getType())
				? getChatPartner(client, message) : null;
		return partner != null && -partner.userId == chatId;
	}

	/**
	 * @return a copy of the messages, oldest first
	 */
	public Vector<GenericMessage> getMessages() {
		return new Vector<GenericMessage>(messages);
	}

	public int getMessageCount() {
		return messages.size();
	}

	/**
	 * @return the number of other users' messages not yet read
	 */
	public int getUnreadCount() {
		int count = 0;
		for (GenericMessage message : getMessages()) {
			if (message.getSenderId() != client.getUserId() && !message.isRead()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Takes a new or changed message of the chat, or drops a deleted one.
	 */
	public void onMessageCreatedOrChanged(GenericMessage message) {
		synchronized (messages) {
			int index = -1;
			for (int i = 0; i < messages.size(); i++) {
				GenericMessage kept = messages.elementAt(i);
				if (kept == message || (message.getMessageId() != 0 && kept.getMessageId() == message.getMessageId())) {
					index = i;
					break;
				}
			}
			if (message.isDeleted()) {
				if (index >= 0) {
					messages.removeElementAt(index);
				}
			} else if (index >= 0) {
				messages.setElementAt(message, index);
			} else {
				messages.addElement(message);
			}
		}
	}

	/**
	 * Marks all messages of the chat read.
	 */
	public void setRead() {
		for (GenericMessage message : getMessages()) {
			setRead(message);
		}
	}

	public void setRead(GenericMessage message) {
		if (typeHandler != null && message.getSenderId() != client.getUserId()) {
			typeHandler.setMessageRead(message);
		}
	}

	/**
	 * @return a new message to the chat's partner or group, to be given its parts
	 */
	public GenericMessage newMessage() {
		GenericMessage message = typeHandler.newMessage(groupChat ? 2 : 1);
		message.getAttributes().setRecipients(groupChat ? "#" + recipient : recipient);
		return message;
	}

	/**
	 * Sends a text to the chat's partner or group, in the background.
	 */
	public void submitMessage(String text) {
		final GenericMessageTypeHandler handler = typeHandler;
		if (handler == null) {
			log.warn("chat " + chatId + " has no message handler");
			return;
		}
		final GenericMessage message = handler.newMessage(groupChat ? 2 : 1);
		try {
			message.getAttributes().setRecipients(groupChat ? "#" + recipient : recipient);
			message.addPart(GenericMessage.PART_TEXT).setText(text);
		} catch (IOException e) {
			log.warn("text not encoded", e);
			return;
		}
		onMessageCreatedOrChanged(message);
		new Thread("submit chat message") {
			public void run() {
				try {
					handler.submitMessage(message);
				} catch (IOException | InterruptedException e) {
					log.warn("message not sent: " + e.getMessage());
				}
			}
		}.start();
	}
}
