/*
 * Ends a session with a type code and an info string, which setPayload decodes and writePayload
 * writes in that order. getReason turns the type into a readable message and adds the info text
 * only for the kicked case.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTBye extends PTTPrebuiltPacket {

    public static final int BYE_LOG_OUT = 0;
    public static final int BYE_SERVER_SHUTDOWN = 1;
    public static final int BYE_CONNECTION_TIMEOUT = 2;
    public static final int BYE_PROTOCOL_ERROR = 3;
    public static final int BYE_UNKNOWN_ERROR = 4;
    public static final int BYE_KICKED = 5;

    private int type;
    private String info;

    public PTTBye() {
    }

    public PTTBye(int type, String info) {
        this.type = type;
        this.info = info;
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException {

        type = PrimitiveReader.readSInt32(payload);
        info = PrimitiveReader.readString(payload);

        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {

        PrimitiveWriter.writeSInt32(stream, type);
        PrimitiveWriter.writeString(stream, info);
    }

    public String getReason() {
        switch (type) {
        case BYE_CONNECTION_TIMEOUT:
            return "connection timed out";

        case BYE_KICKED:
            // For example, type 5 with info spam gives the message kicked by operator: spam.
            return "kicked by operator: " + info;

        case BYE_LOG_OUT:
            return "user logged out";

        case BYE_PROTOCOL_ERROR:
            return "protocol error";

        case BYE_SERVER_SHUTDOWN:
            return "server shutting down";

        // Reached for BYE_UNKNOWN_ERROR (4) and for any value outside 0 to 5.
        default:
            return "unknown reason";
        }
    }

    public int getType() {

        return type;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public int getCode() {

        // Fixed code 0x06 for this packet class.
        return 0x06;
    }

}
