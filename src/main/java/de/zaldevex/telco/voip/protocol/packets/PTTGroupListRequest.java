/*
 * Code 22 request carrying one customer id as a signed 32-bit integer; setPayload and writePayload
 * read and write just that value.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupListRequest extends PTTPrebuiltPacket {

    private int customerID;

    public int getCustomerID() {
        return customerID;
    }

    public PTTGroupListRequest() {
    }

    /**
     * The no-argument form leaves the customer id at 0 until setPayload runs.
     */
    public PTTGroupListRequest(int id) {
        customerID = id;
    }

    public void setPayload(PTTPayload pp) throws IOException {
        customerID = PrimitiveReader.readSInt32(pp);
        invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, customerID);
    }

    public int getCode() {
        return 22;
    }
}
