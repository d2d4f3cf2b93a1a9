/*
 * Notifies about a message as packet code 83 with priority 2, marking it as new or changed,
 * deleted, detached or audited. The payload holds the type, a delete reason for each type from
 * TYPE_DELETED_BASE upward, the message descriptor, and then the MessageParts payload chained
 * behind it. setPayload reads the same sequence and hands the rest of the payload to the parts
 * object. close passes on to parts.close.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @see MessageParts
 */
public class PTTMessageNotification extends PTTPacket {

    /**
     * Types at or above TYPE_DELETED_BASE (2, 3, 4) carry a delete reason string in the payload;
     * TYPE_NEW_OR_CHANGED (1) does not.
     */
    public static final int 
    	TYPE_DELETED_BASE = 2,
    	TYPE_NEW_OR_CHANGED = 1,
        TYPE_DELETED = TYPE_DELETED_BASE,
        TYPE_DETACHED = 3,
        TYPE_AUDIT = 4;

    private int notificationType;
    private String deleteReason;
    private MessageDescriptor message;
    /**
     * Created at construction, so getPayload and setPayload can use it on a packet built by either
     * constructor.
     */
    private MessageParts parts = new MessageParts();

    public PTTMessageNotification() {}

    public PTTMessageNotification(int aNotificationType, String aDeleteReason,
            MessageDescriptor aMessage) {
        if (aMessage == null) {
            throw new IllegalArgumentException("message is null");
        }
        // A reason is rejected only for types below TYPE_DELETED_BASE; for higher types it may
        // still be null.
        if (aNotificationType < TYPE_DELETED_BASE && aDeleteReason != null) {
            throw new IllegalArgumentException("delete reason unexpected");
        }
        notificationType = aNotificationType;
        deleteReason = aDeleteReason;
        message = aMessage;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public MessageDescriptor getMessage() {
        return message;
    }

    public int getNotificationType() {
        return notificationType;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getPayload() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrimitiveWriter.writeSInt32(baos, notificationType);
        // Example: TYPE_DETACHED is 3, which is at least 2, so the reason string is written;
        // TYPE_NEW_OR_CHANGED (1) skips it.
        if (notificationType >= TYPE_DELETED_BASE) {
            PrimitiveWriter.writeString(baos, deleteReason);
        }
        message.writeTo(baos);
        return new ChainedInputStream(new ByteArrayInputStream(
                baos.toByteArray()), parts.getPayload());
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        notificationType = PrimitiveReader.readSInt32(p);
        // Clears any earlier reason so that a reused object matches its parsed type.
        if (notificationType < TYPE_DELETED_BASE) {
            deleteReason = null;
        } else {
            deleteReason = PrimitiveReader.readString(p);
        }

        message = new MessageDescriptor();
        message.readFrom(p);
        // Must come last, because the parts take their data from what remains of the payload after
        // the descriptor.
        parts.setPayload(p);
    }

    /**
     * @see MessageParts#close()
     */
    public void close() {
    	parts.close();
    }

	public MessageParts getParts() {
		return parts;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "PTTMessageNotification {n=" + notificationType + ", r=" + message.getRootId() + ", m=" + message.getMessageId() + "}";
	}

    /** Change notification type to AUDIT. */
    public void setAuditType() {
        // After this call, getPayload writes the delete reason string, because TYPE_AUDIT is above
        // TYPE_DELETED_BASE.
        notificationType = TYPE_AUDIT;
    }

	/** {@inheritDoc} */
    @Override
    public int getCode() {
        return 83;
    }

    /** {@inheritDoc} */
    @Override
    public int getPriority() {
        return 2;
    }

}
