package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Reads and writes AwesomePackets, splitting large payloads into fragments.
 *
 */
public class PacketCodec {

    /**
     * Payloads of this many bytes or more are split into frames of this size.
     */
    private static int FRAGMENT_SIZE = 1024;

    /**
     * Reads an AwesomePacket from given stream.
     *
     * @param code
     * @param len
     * @param in
     * @param fragments
     * @return the packet, or null if only a fragment of it has been read so far
     * @throws IOException
     */
    public static AwesomePacket readPacket(int code, int len, ByteArrayInputStream in, HashMap<Integer, ByteArrayOutputStream> fragments) throws IOException {
        // Bytes left before the header; the drop in available later gives the header bytes used.
        int size = in.available();
        int[] header = new int[5];
        header[0] = code;
    	// Flag bits: 1 message id, 2 request id, 4 first fragment, 8 last fragment, 32 extension
    	// block of given length, skipped.
    	header[1] = len;
    	header[2] = PrimitiveReader.readUInt32(in);
    	if ((header[2] & 1) > 0)
            header[3] = PrimitiveReader.readUInt32(in);
        if ((header[2] & 2) > 0)
            header[4] = PrimitiveReader.readUInt32(in);
        if ((header[2] & 32) > 0) {
            int extSize = PrimitiveReader.readUInt32(in);
    		in.skip(extSize);
    	}
        // len covers header and payload: if the header used 8 bytes, len 20 leaves 12 payload
        // bytes.
        int payloadSize = len - (size - in.available());
        if (payloadSize < 0 || payloadSize > in.available())
            throw new IOException("Invalid payload size: " + payloadSize);
        byte[] payload = new byte[payloadSize];
        int read = 0;
        while (read < payloadSize ) {
            int n = in.read(payload, read, payloadSize - read);
            if (n < 0)
                throw new IOException("Unexpected end of packet data");
            read += n;
        }
        // First and last bits together mean an unsplit packet.
        if ((header[2] & 4) > 0 && (header[2] & 8) > 0) {
            return new AwesomePacket(header, payload);
        }
        // Fragments gather by the value in slot 3, which is zero when bit 1 is unset, so
        // interleaved split packets need distinct message ids.
        if (!fragments.containsKey(header[3])) {
            ByteArrayOutputStream fragment = new ByteArrayOutputStream();
            fragment.write(payload);
            fragments.put(header[3], fragment);
        } else {
            fragments.get(header[3]).write(payload);
        }
        if ((header[2] & 8) > 0) {
            // The finished packet carries the last fragment's header, and its map entry is
            // removed.
            return new AwesomePacket(header, fragments.remove(header[3]).toByteArray());
        }
    	// null means more fragments are expected.
    	return null;
    }

    /**
     * Writes a AwesomePacket to the given stream.
     *
     * @param packet
     * @param out
     * @throws IOException
     */
    public static void writePacket(AwesomePacket packet, OutputStream out) throws IOException {
    	// finish empties payloadStream, so a packet can be written only once.
    	packet.finish();
    	if (packet.payload.length < FRAGMENT_SIZE) {
            PrimitiveWriter.writeUInt32(out, packet.getCode());
    		ByteArrayOutputStream header = new ByteArrayOutputStream(32);
            // 12 sets the first and last bits, keeping the id bits from the packet.
            PrimitiveWriter.writeUInt32(header, 12 | (packet.header[2] & 3));
            if (packet.getMessageId() >= 0)
                PrimitiveWriter.writeUInt32(header, packet.getMessageId());
            if (packet.getRequestId() >= 0)
                PrimitiveWriter.writeUInt32(header, packet.getRequestId());
            byte[] headerData = header.toByteArray();

            // Frame: code, then length of header plus payload, then header, then payload.
            PrimitiveWriter.writeUInt32(out, headerData.length + packet.payload.length);

            PrimitiveWriter.writeBytes(out, headerData);
            PrimitiveWriter.writeBytes(out, packet.payload);
    	}
    	else {
    		boolean first = true;
            int pos = 0;
            // The loop uses >, so the last frame gets 1 to FRAGMENT_SIZE bytes: 2500 bytes go out
            // as 1024, 1024 and 452.
            while (packet.payload.length > pos + FRAGMENT_SIZE) {
                PrimitiveWriter.writeUInt32(out, packet.getCode());
                ByteArrayOutputStream header = new ByteArrayOutputStream(32);
    			if (first) {
                    PrimitiveWriter.writeUInt32(header, 4 | (packet.header[2] & 3));
                    first = false;
    			}
    			else
                    PrimitiveWriter.writeUInt32(header, packet.header[2] & 3);
                // Every frame writes the ids its flags announce.
                if (packet.getMessageId() >= 0)
                    PrimitiveWriter.writeUInt32(header, packet.getMessageId());
                if (packet.getRequestId() >= 0)
                    PrimitiveWriter.writeUInt32(header, packet.getRequestId());
                byte[] headerData = header.toByteArray();
                PrimitiveWriter.writeUInt32(out, headerData.length + FRAGMENT_SIZE);
                PrimitiveWriter.writeBytes(out, headerData);
                PrimitiveWriter.writeBytesRange(out, packet.payload, pos, FRAGMENT_SIZE);
    			pos += FRAGMENT_SIZE;
    		}
            System.out.println("LAST FRAGMENT: " + pos);
            PrimitiveWriter.writeUInt32(out, packet.getCode());
            ByteArrayOutputStream header = new ByteArrayOutputStream(32);
            PrimitiveWriter.writeUInt32(header, 8 | (packet.header[2] & 3));
            if (packet.getMessageId() >= 0)
                PrimitiveWriter.writeUInt32(header, packet.getMessageId());
            if (packet.getRequestId() >= 0)
                PrimitiveWriter.writeUInt32(header, packet.getRequestId());
            byte[] headerData = header.toByteArray();
            // The last frame carries the remaining bytes after pos.
            PrimitiveWriter.writeUInt32(out, headerData.length + packet.payload.length - pos);
            PrimitiveWriter.writeBytes(out, headerData);
            PrimitiveWriter.writeBytesRange(out, packet.payload, pos, packet.payload.length - pos);
    	}
        out.flush();
    }

}
