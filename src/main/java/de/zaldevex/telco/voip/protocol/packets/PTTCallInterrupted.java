/*
 * Reports an interrupted call with a single reason code, read and written as one signed 32-bit
 * int; getReason turns the code into a message.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Notifies that a call was interrupted; carries the reason code.
 */
public class PTTCallInterrupted extends PTTPrebuiltPacket {

    /**
     * Uses the same numbering as the INTERRUPT_ codes below and sits one above INTERRUPT_TIMEOUT.
     */
    public static final int REASON_MAX_DELAY = 0x05;
    /**
     * Line is busy.
     */
    public static final int INTERRUPT_BUSY = 0x01;
    /**
     * Interrupted by administrator request.
     */
    public static final int INTERRUPT_ADMIN = 0x02;
    /**
     * Interrupted because the group was switched.
     */
    public static final int INTERRUPT_SWITCH = 0x03;
    /**
     * Interrupted by timeout.
     */
    public static final int INTERRUPT_TIMEOUT = 0x04;

    private int reason;

    public PTTCallInterrupted() {
    }

    public PTTCallInterrupted(int reason) {
        this.reason = reason;
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException {

        reason = PrimitiveReader.readSInt32(payload);

        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {
        PrimitiveWriter.writeSInt32(stream, reason);
    }

    /**
     * Returns the raw value as received, including codes that getReason does not name.
     */
    public int getReasonCode() {
        return reason;
    }

    public String getReason() {
        // Only codes 1 to 3 get their own message; INTERRUPT_TIMEOUT (4), REASON_MAX_DELAY (5) and
        // any other value return the default text.
        switch (reason) {
        case INTERRUPT_ADMIN:
            return "interrupted by admin";

        case INTERRUPT_BUSY:
            return "line is busy";

        case INTERRUPT_SWITCH:
            return "switched group";

        default:
            return "unknown reason";
        }
    }

    @Override
    public int getCode() {

        // Fixed code 0x12 for this packet class.
        return 0x12;
    }

}
