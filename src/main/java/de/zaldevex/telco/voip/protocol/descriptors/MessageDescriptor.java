package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Message descriptor
 */
public class MessageDescriptor extends DescriptorBlock {

	/**
	 * Sender present flag
	 */
	public static final int SENDER_PRESENT_BIT = 1;

	/**
	 * Attributes present flag
	 */
	public static final int ATTRIBUTES_PRESENT_BIT = 2;

	/**
	 * Recipients present flag
	 */
	public static final int RECIPIENTS_PRESENT_BIT = 4;

	/**
	 * A null optional part is left off the wire, and its presence bit is cleared.
	 */
	private MessageSenderDescriptor sender = null;
	private MessageAttributes attributes = null;
	private Vector recipients = null;
	private int messageId;
	private int flags;
	private int parentId;
	private MessageType type = null;
	private int rootId;

	public MessageDescriptor() throws IOException {
		// Convenience empty constructor
	}

	/**
	 * Constructor
	 * 
	 * @param rootId
	 *            Root ID
	 * @param messageId
	 *            Message ID
	 * @param type
	 *            Message type
	 * @param flags
	 *            Message flags
	 * @param parentId
	 *            Parent ID
	 */
	public MessageDescriptor(int rootId, int messageId, MessageType type,
			int flags, int parentId) {
		// Null type, negative flags and negative parentId are rejected; rootId and messageId are
		// not checked.
		if (type == null)
			throw new IllegalArgumentException("type is null");
		if (flags < 0)
			throw new IllegalArgumentException("flags is negative");
		if (parentId < 0)
			throw new IllegalArgumentException("parent id is negative");
		this.type = type;
		this.rootId = rootId;
		this.messageId = messageId;
		this.flags = flags;
		this.parentId = parentId;
	}

	/**
	 * @return Flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @return Parent
	 */
	public int getParentId() {
		return parentId;
	}

	/**
	 * @return The sender descriptor object
	 */
	public MessageSenderDescriptor getSender() {
		return sender;
	}

	/**
	 * @param sender
	 *            Sender descriptor
	 */
	public void setSender(MessageSenderDescriptor sender) {
		this.sender = sender;
	}

	/**
	 * @return The attributes descriptor object
	 */
	public MessageAttributes getAttributes() {
		return attributes;
	}

	/**
	 * @param attributes
	 *            Attributes descriptor
	 */
	public void setAttributes(MessageAttributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return The message id
	 */
	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	/**
	 * @return The recipient descriptor object list
	 */
	public Vector getRecipients() {
		return recipients;
	}

	public MessageRecipientDescriptor getRecipient(int index) {
		return (MessageRecipientDescriptor) recipients.elementAt(index);
	}

	/**
	 * @param recipients
	 *            Recipient descriptor list
	 */
	public void setRecipients(Vector recipients) {
		this.recipients = recipients;
	}

	/**
	 * @return The root message id
	 */
	public int getRootId() {
		return rootId;
	}

	/**
	 * @param rootId
	 *            The root message id
	 */
	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	/**
	 * @return The message type
	 */
	public MessageType getType() {
		return type;
	}

	/**
	 * This local mask tracks which optional parts are non-null. It shadows the field, which is
	 * written further down as the message's own flags.
	 */
	public void writeData(OutputStream os) throws IOException {
		// add flags
		int flags = 0;
		if (sender != null) {
			flags |= SENDER_PRESENT_BIT;
		}
		if (attributes != null) {
			flags |= ATTRIBUTES_PRESENT_BIT;
		}
		if (recipients != null) {
			flags |= RECIPIENTS_PRESENT_BIT;
		}
		// The order is mask, rootId, messageId, type, subtype, message flags, parentId, then
		// sender, attributes and recipients. Example: sender and recipients present gives mask 5.
		PrimitiveWriter.writeUInt32(os, flags);
		PrimitiveWriter.writeSInt32(os, rootId);
		PrimitiveWriter.writeSInt32(os, messageId);
		// type must be set before writing; the empty constructor leaves it null until readData.
		PrimitiveWriter.writeSInt32(os, type.getType());
		PrimitiveWriter.writeSInt32(os, type.getSubType());
		// write flags
		PrimitiveWriter.writeUInt32(os, this.flags);
		PrimitiveWriter.writeSInt32(os, parentId);
		// write optional parts
		if (sender != null) {
			sender.writeTo(os);
		}
		if (attributes != null) {
			attributes.writeTo(os);
		}
		if (recipients != null) {
			// The recipients are prefixed with their count, and every element must be a
			// MessageRecipientDescriptor.
			PrimitiveWriter.writeUInt32(os, recipients.size());
			for (int i = 0; i < recipients.size(); i++) {
				MessageRecipientDescriptor r = (MessageRecipientDescriptor) recipients
						.elementAt(i);
				r.writeTo(os);
			}
		}
	}

	/**
	 * Optional parts whose bit is clear keep their previous value, which is null on a new object.
	 * The read order must match writeData.
	 */
	public void readData(InputStream is) throws IOException {
		int flags = PrimitiveReader.readUInt32(is);
		rootId = PrimitiveReader.readSInt32(is);
		messageId = PrimitiveReader.readSInt32(is);
		int typeVal = PrimitiveReader.readSInt32(is);
		int subTypeVal = PrimitiveReader.readSInt32(is);
		this.type = new MessageType(typeVal, subTypeVal);
		// read flags
		this.flags = PrimitiveReader.readUInt32(is);
		this.parentId = PrimitiveReader.readSInt32(is);
		// read optional parts
		if ((flags & SENDER_PRESENT_BIT) != 0) {
			sender = new MessageSenderDescriptor();
			sender.readFrom(is);
		}
		if ((flags & ATTRIBUTES_PRESENT_BIT) != 0) {
			attributes = new MessageAttributes();
			attributes.readFrom(is);
		}
		if ((flags & RECIPIENTS_PRESENT_BIT) != 0) {
			recipients = new Vector();
			// The count is read as unsigned; a value of 0 yields an empty, non-null vector.
			int rcount = PrimitiveReader.readUInt32(is);
			for (int i = 0; i < rcount; i++) {
				MessageRecipientDescriptor r = new MessageRecipientDescriptor();
				r.readFrom(is);
				recipients.addElement(r);
			}
		}
	}
}
