package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Java-Class that represents a Packet.
 *
 */
public class AwesomePacket {

    /**
     * Slots: 0 code, 1 length as read, 2 flag bits (1 message id present, 2 request id present), 3
     * message id, 4 request id.
     */
    public int[] header;
    public ByteArrayOutputStream payloadStream;
    public byte[] payload;
    public ByteArrayInputStream payloadInput;

    /**
     * Creates the packet for the given code.
     *
     * @param code
     *        the code
     */
    public AwesomePacket(int code) {
        // Slots 1 to 4 stay zero, so this packet has no flag bits and both id getters return -1.
        header = new int[5];
        header[0] = code;
        payloadStream = new ByteArrayOutputStream();
    }

    /**
     * Creates the packet for the given code; a negative message or
     * request id is left out of the header.
     *
     * @param code
     * @param messageId
     * @param ref
     */
    public AwesomePacket(int code, int messageId, int ref) {
        header = new int[5];
        header[0] = code;
        if (messageId >= 0) {
            // Flag bit 1 marks slot 3 as set, so an id of zero can be told apart from no id.
            header[2] |= 1;
            header[3] = messageId;
        }
        if (ref >= 0) {
            header[2] |= 2;
            header[4] = ref;
        }
        payloadStream = new ByteArrayOutputStream();
    }

    /**
     * Creates the packet from given header and payload
     * and is so ready to use;
     *
     * @param header
     * @param payload
     */
    public AwesomePacket(int[] header, byte[] payload) {
        // Header and payload are kept as given; payloadStream stays null, so finish must not be
        // called on this packet.
        this.header = header;
        this.payload = payload;
        payloadInput = new ByteArrayInputStream(payload);
    }

    /**
     * Gets the cretaed packet ready to use.
     */
    public void finish() {
        // After this payloadStream is null, so finish can run only once per packet.
        payload = payloadStream.toByteArray();
        payloadStream = null;
    }

    /**
     * Gets the Paketcode.
     *
     * @return the code as int
     */
    public int getCode() {
        return header[0];
    }

    /**
     * @return the message id, or -1 if the packet has none
     */
    public int getMessageId() {
        return (header[2] & 1) > 0 ? header[3] : -1;
    }

    /**
     * @return the request id, or -1 if the packet has none
     */
    public int getRequestId() {
        return (header[2] & 2) > 0 ? header[4] : -1;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<AwesomePacket code=\"");
        buffer.append(header[0]);
        buffer.append("\" len=\"");
        buffer.append(payload == null ? 0 : payload.length);
        buffer.append("\" ");
        if (getMessageId() >= 0) {
            buffer.append("messageId=\"");
            buffer.append(getMessageId());
            buffer.append("\" ");
        }
        if (getRequestId() >= 0) {
            buffer.append("requestId=\"");
            buffer.append(getRequestId());
            buffer.append("\" ");
        }
        buffer.append(">");
        if (payload != null) {
            for (byte b : payload) {
                // Bytes print as signed values, so 0xFF shows as -1.
                buffer.append(b + " ");
            }
        }
        buffer.append("</AwesomePacket>");
        return buffer.toString();
    }

}
