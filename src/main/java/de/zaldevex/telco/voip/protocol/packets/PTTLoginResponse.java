/*
 * Carries the server's answer to a login as packet code 2. writePayload serializes it and
 * setPayload parses it back in the same field order. A signed result code always comes first, and
 * only RESULT_OK adds the client descriptor, customer name and UDP port. A flag word follows: bits
 * 1, 2 and 4 mark whether a software update descriptor, a logged-in client id and a last position
 * update date come after it, and each is written only when present. The setters for these optional
 * fields call invalidatePayload after changing them.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTLoginResponse extends PTTPrebuiltPacket {

    /**
     * Result codes sent as the first payload value. Only RESULT_OK makes writePayload and
     * setPayload include the descriptor, customer and UDP port.
     */
    public final static int
            RESULT_OK = 1,
            RESULT_WRONG_USER = 2,
            RESULT_ALREADY_LOGGED_IN = 3,
            RESULT_TLS_REQUIRED = 4,
            RESULT_NO_CERT = 5,
            RESULT_CLIENT_TOO_OLD = 6,
            RESULT_TRY_LATER = 7,
            RESULT_USER_DEACTIVATED = 8,
            RESULT_2FACTOR_REQUIRED = 9;

    /** Der Ergebniscode des Login-Requests. */
    private int result;

    private ClientDescriptor descriptor = null;

    /**
     * Name des Mandanten.
     */
    private String customer = null;

    /**
     * Stays -1 unless set by the success constructor or read from a RESULT_OK payload.
     */
    private int udpPort = -1;

    private SoftwareUpdateDescriptor softwareUpdate = null;

    /**
     * Die aktuelle Client ID ist ggf. gesetzt (ansonsten -1).
     */
    private int loggedInClientId = -1;

    /**
     * A negative value means absent: writePayload sets flag bit 4 and writes the value only when
     * it is 0 or more.
     */
    private long lastPositionUpdateDate = -1;

    public PTTLoginResponse(
            ClientDescriptor aDescriptor,
            String           aCustomer,
            int              aUdpPort,
            SoftwareUpdateDescriptor aSw) {
        // The success constructor fixes result to RESULT_OK, so writePayload emits all three login
        // fields.
        result = RESULT_OK;
        descriptor = aDescriptor;
        customer = aCustomer;
        udpPort = aUdpPort;
        softwareUpdate = aSw;
    }

    public PTTLoginResponse() {
    }

    /**
     * For non-OK results. Descriptor, customer and udpPort keep their defaults.
     */
    public PTTLoginResponse(int aResult) {
        result = aResult;
    }

    public PTTLoginResponse(int aResult, SoftwareUpdateDescriptor aSw) {
        result = aResult;
        softwareUpdate = aSw;
    }

    public int getLoggedInClientId() {
        return loggedInClientId;
    }

    public void setLoggedInClientId(int loggedInClientId) {
        this.loggedInClientId = loggedInClientId;
        invalidatePayload();
    }

    public long getLastPositionUpdateDate() {
        return lastPositionUpdateDate;
    }

    public void setLastPositionUpdateDate(long lastPositionUpdateDate) {
        this.lastPositionUpdateDate = lastPositionUpdateDate;
        invalidatePayload();
    }

    public SoftwareUpdateDescriptor getSoftwareUpdate() {
        return softwareUpdate;
    }

    public void setSoftwareUpdate(SoftwareUpdateDescriptor softwareUpdate) {
        this.softwareUpdate = softwareUpdate;
        invalidatePayload();
    }

    public int getResult() {
        return result;
    }

    public ClientDescriptor getDescriptor() {
        return descriptor;
    }

    public String getCustomer() {
        return customer;
    }

    public int getUdpPort() {
        return udpPort;
    }

    /** {@inheritDoc} */
    @Override
    public void writePayload(OutputStream out) throws IOException {
        PrimitiveWriter.writeSInt32(out, result);
        if (result == RESULT_OK) {
            PrimitiveWriter.writeDescriptor(out, descriptor);
            PrimitiveWriter.writeString(out, customer);
            PrimitiveWriter.writeUInt32(out, udpPort);
        }

        // Example: with a software update and client id 7 but no position date, flags = 1 | 2 = 3,
        // and the update descriptor and then 7 follow the flag word.
        int flags = 0;
        if (softwareUpdate != null) {
            flags |= 1;
        }
        if (loggedInClientId >= 0) {
            flags |= 2;
        }
        if (lastPositionUpdateDate >= 0) {
            flags |= 4;
        }
        
        PrimitiveWriter.writeUInt32(out, flags);
        
        if (softwareUpdate != null) {
            PrimitiveWriter.writeDescriptor(out, softwareUpdate);
        }
        
        if (loggedInClientId >= 0) {
            PrimitiveWriter.writeSInt32(out, loggedInClientId);
        }
        
        if (lastPositionUpdateDate >= 0) {
            PrimitiveWriter.writeSInt64(out, lastPositionUpdateDate);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        result = PrimitiveReader.readSInt32(p);

        // Must mirror writePayload: the three login fields are present only for RESULT_OK, so
        // reading them in any other case would consume the flag word instead.
        if (result == RESULT_OK) {
        	descriptor = new ClientDescriptor();
            PrimitiveReader.readDescriptor(p, descriptor);
            customer = PrimitiveReader.readString(p);
            udpPort = PrimitiveReader.readUInt32(p);
        }

        // A field whose flag bit is clear keeps its current value, which is -1 or null on a
        // freshly constructed packet.
        int flags = PrimitiveReader.readUInt32(p);
        if ((flags & 1) != 0) {
        	softwareUpdate = new SoftwareUpdateDescriptor();
            PrimitiveReader.readDescriptor(p, softwareUpdate);
        }

        if ((flags & 2) != 0) {
        	loggedInClientId = PrimitiveReader.readSInt32(p);
        }

        if ((flags & 4) != 0) {
        	lastPositionUpdateDate = PrimitiveReader.readSInt64(p);
        }
        
        invalidatePayload();
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 2;
    }

}
