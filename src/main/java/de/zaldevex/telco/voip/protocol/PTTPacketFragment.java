/*
 * Frames one unit of a packet on a byte stream. The frame is a 32-bit command code and a 32-bit
 * length, then a header of flags, then a message id and a request id if flag bits 1 and 2 say so.
 * Next comes an optional skipped block announced by bit 32, and then the payload bytes.
 * readFragment reads the outer frame, bounds-checks it and hands exactly that many bytes to
 * readData. writeTo serializes header and payload once into payloadBuffer through writeData, then
 * prefixes the code and size. Flag bits 4, 8 and 16 mark first, last and abort.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.InvalidDataException;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PTTPacketFragment {
    /**
     * Caps how many payload bytes toString prints; the value is also exposed through
     * getMaxDataLength.
     */
    private static int maxDataLength = 1024;
    private int code = 0;
    private int flags = 0;
    private int id = 0;
    private int requestId = 0;
    /**
     * Holds the length of the extra header block read when bit 32 is set; the block itself is
     * skipped, not kept.
     */
    private int headerLength = 0;
    private byte[] payloadData = null;
    /**
     * written and payloadBuffer together cache the serialized header plus payload that writeTo
     * builds once.
     */
    private boolean written = false;
    private ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();

    public PTTPacketFragment(int code) {
        this.code = code;
    }

    /**
     * Copies the first length bytes of data, so the caller can reuse its array afterwards; length
     * must not exceed data.length.
     */
    public PTTPacketFragment(int code, int flags, int id, int requestId, byte[] data, int length) {
        this.code = code;
        this.flags = flags;
        this.id = id;
        this.requestId = requestId;

        this.payloadData = new byte[length];
        System.arraycopy(data, 0, this.payloadData, 0, length);
    }

    public int getCode() {
        return code;
    }

    /**
     * The first call writes header and payload into payloadBuffer, and each later call resends
     * those same bytes. A setFlag after the first writeTo therefore does not change the output.
     */
    public void writeTo(OutputStream outputStream) throws IOException {

        if (!written) {
            synchronized (payloadBuffer) {
                if (!written) {
                    writeData(payloadBuffer);
                    written = true;
                }
            }
        }

        // Writes the code, then the byte count, then the buffered bytes, which is the layout
        // readFragment expects.
        PrimitiveWriter.writeUInt32(outputStream, this.code);
        PrimitiveWriter.writeUInt32(outputStream, this.payloadBuffer.size());
        outputStream.write(this.payloadBuffer.toByteArray());
        outputStream.flush();
    }


    public static PTTPacketFragment readFragment(InputStream inputStream) throws InvalidDataException, IOException {
        int code = PrimitiveReader.readUInt32(inputStream);
        int length = PrimitiveReader.readUInt32(inputStream);
        // Rejects negative values, codes above 16129 and lengths above 2 * 1024 * 1024 = 2097152
        // bytes. It treats such values as a corrupted stream rather than allocating a buffer for
        // them.
        if (code < 0 || code > 16129 || length < 0 || length > 2 * 1024 * 1024) {
            throw new InvalidDataException(
                    "Read fragment " + code + " with length " + length + ".  Assuming corrupted stream.");
        }

        PTTPacketFragment fragment = new PTTPacketFragment(code);
        // Reads exactly length bytes first and parses this copy, so the readAll in readData stops
        // at the fragment's end instead of consuming the next fragment.
        byte[] headerData = new byte[length];
        IOUtils.readFully(inputStream, headerData, 0, length);

        fragment.readData(new ByteArrayInputStream(headerData));

        return fragment;
    }

    /**
     * Reading packet fragment, advancing the inputstream by fragment length
     */
    public void readData(InputStream inputStream) throws IOException {
        // The header runs: flags, id if bit 1, request id if bit 2, header length if bit 32; the
        // rest is payload.
        this.flags = PrimitiveReader.readUInt32(inputStream);
        if (this.hasFlag(PTTPacket.FLAG_MESSAGE_ID_SET)) {
            this.id = PrimitiveReader.readUInt32(inputStream);
        }
        if (this.hasFlag(PTTPacket.FLAG_REQUEST_ID_SET)) {
            this.requestId = PrimitiveReader.readUInt32(inputStream);
        }

        // header length flag
        if (this.hasFlag(32)) {
            // A negative length is refused, and the block's bytes are skipped unread.
            this.headerLength = PrimitiveReader.readUInt32(inputStream);
            if (this.headerLength < 0) {
                throw new IOException("negative header length " + this.headerLength);
            }

            IOUtils.skipAtLeast(inputStream, this.headerLength);
        }

        // Whatever follows the header becomes payloadData, possibly zero bytes.
        this.payloadData = IOUtils.readAll(inputStream);
    }

    public void writeData(OutputStream outputStream) throws IOException {
        // Any flags value of 32 or more gets bit 32 forced on, and a header-length field follows
        // it. Example: flags 64 is written as 96 and followed by length 0. Flags 3 is written as
        // 3, followed by id and request id, with no header length.
        PrimitiveWriter.writeUInt32(outputStream, this.flags >= 32 ? this.flags | 32 : this.flags);
        if (this.hasFlag(PTTPacket.FLAG_MESSAGE_ID_SET)) {
            PrimitiveWriter.writeUInt32(outputStream, this.id);
        }
        if (this.hasFlag(PTTPacket.FLAG_REQUEST_ID_SET)) {
            PrimitiveWriter.writeUInt32(outputStream, this.requestId);
        }

        if (this.flags >= 32) {
            // This block is always empty, so the written length is 0 and a reader skips nothing.
            ByteArrayOutputStream unknownHeaderData = new ByteArrayOutputStream();
            // Keeps the in-memory flags in line with the value just written.
            setFlag(32);
            PrimitiveWriter.writeUInt32(outputStream, unknownHeaderData.size());
            PrimitiveWriter.writeBytes(outputStream, unknownHeaderData.toByteArray());
        }

        // A fragment built with only a code has no payload, so its output ends after the header.
        if (payloadData != null) {
            PrimitiveWriter.writeBytes(outputStream, payloadData);
        }
    }

    public boolean hasFirstFlag() {
        return hasFlag(4);
    }

    public boolean hasLastFlag() {
        return hasFlag(8);
    }

    /**
     * When both first and last are set, the packet fits in this one fragment.
     */
    public boolean isComplete() {
        return hasFlag(4) && hasFlag(8);
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(int flag) {
        flags = flags | flag;
    }

    public int getFlags() {
        return flags;
    }

    public int getId() {
        return id;
    }

    public int getRequestId() {
        return requestId;
    }

    public byte[] getData() {
        return payloadData;
    }

    public static int getMaxDataLength() {
        return maxDataLength;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("<PTTPacketFragment cmd=\"");
        buf.append(code);
        buf.append("\" flags=\"");
        buf.append(flags);
        buf.append("\" ");
        if (hasFlag(PTTPacket.FLAG_MESSAGE_ID_SET)) {
            buf.append("id=\"");
            buf.append(id);
            buf.append("\"");
        }
        if (hasFlag(PTTPacket.FLAG_REQUEST_ID_SET)) {
            buf.append("requestId=\"");
            buf.append(requestId);
            buf.append("\"");
        }
        if (hasFlag(32)) {
            buf.append("headerLength=\"");
            buf.append(headerLength);
            buf.append("\"");
        }
        buf.append(" first=\"");
        buf.append(hasFlag(4));
        buf.append("\" last=\"");
        buf.append(hasFlag(8));
        buf.append("\" abort=\"");
        buf.append(hasFlag(16));

        buf.append("\" data=\"");
        if (payloadData != null) {
            // Prints at most maxDataLength bytes, as signed decimal values.
            for (int i = 0; (i < payloadData.length) && (i < maxDataLength); i++) {
                buf.append(payloadData[i] + " ");
            }
        }
        buf.append("\" />");

        return buf.toString();
    }
}
