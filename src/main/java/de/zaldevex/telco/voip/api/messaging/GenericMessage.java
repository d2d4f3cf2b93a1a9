package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;
import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * A message: its descriptor (type, ids, sender, attributes with the recipients) and its parts.
 */
public class GenericMessage {
	/** part code of the text body */
	public static final int PART_TEXT = 1;

	private final MessageDescriptor descriptor;
	private final Vector<GenericMessagePart> parts = new Vector<GenericMessagePart>();
	private final Date creationDate = new Date();
	/** when the message reached this client, or for a sent one when the server took it */
	private Date receiveDate;
	private Date readDate;
	private boolean deleted;

	GenericMessage(MessageDescriptor descriptor) {
		this.descriptor = descriptor;
		if (descriptor.getAttributes() == null) {
			descriptor.setAttributes(new MessageAttributes());
		}
	}

	/**
	 * A received message; the data of its parts is read at once.
	 */
	GenericMessage(MessageDescriptor descriptor, MessageParts received) throws IOException {
		this(descriptor);
		if (received.getParts() != null) {
			for (Object part : received.getParts()) {
				parts.addElement(new GenericMessagePart((MessagePart) part));
			}
		}
	}

	MessageDescriptor getDescriptor() {
		return descriptor;
	}

	public MessageAttributes getAttributes() {
		return descriptor.getAttributes();
	}

	public MessageType getType() {
		return descriptor.getType();
	}

	public int getMessageId() {
		return descriptor.getMessageId();
	}

	public MessageSenderDescriptor getSender() {
		return descriptor.getSender();
	}

	public int getRootId() {
		return descriptor.getRootId();
	}

	/**
	 * @return the first recipient that the server named, or null
	 */
	public MessageRecipientDescriptor getRecipient() {
		Vector recipients = descriptor.getRecipients();
		return recipients == null || recipients.isEmpty() ? null : descriptor.getRecipient(0);
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public boolean isReceived() {
		return receiveDate != null;
	}

	public Date getReadDate() {
		return readDate;
	}

	public boolean isRead() {
		return readDate != null;
	}

	public boolean isDeleted() {
		return deleted;
	}

	void setReceived() {
		if (receiveDate == null) {
			receiveDate = new Date();
		}
	}

	void setRead() {
		if (readDate == null) {
			readDate = new Date();
		}
	}

	void setDeleted() {
		deleted = true;
	}

	public int getSenderId() {
		return descriptor.getSender() == null ? -1 : descriptor.getSender().getUserId();
	}

	public String getSenderAlias() {
		return descriptor.getSender() == null ? null : descriptor.getSender().getAlias();
	}

	public String getSenderUsername() {
		return descriptor.getSender() == null ? null : descriptor.getSender().getUsername();
	}

	/**
	 * Adds a part, replacing a part with the same code.
	 */
	public GenericMessagePart addPart(int code) {
		GenericMessagePart old = getPart(code);
		if (old != null) {
			parts.removeElement(old);
		}
		GenericMessagePart part = new GenericMessagePart(code);
		parts.addElement(part);
		return part;
	}

	/**
	 * @return the part with the code, or null
	 */
	public GenericMessagePart getPart(int code) {
		for (GenericMessagePart part : parts) {
			if (part.getCode() == code) {
				return part;
			}
		}
		return null;
	}

	public GenericMessagePart getTextBody() {
		return getPart(PART_TEXT);
	}

	void writeParts(MessageParts out) {
		for (GenericMessagePart part : parts) {
			out.addPart(part.toMessagePart());
		}
	}

	public String toString() {
		return "GenericMessage(" + getType() + ", " + getMessageId() + " from " + getSenderAlias() + ")";
	}
}
