/*
 * Code 20 packet whose payload is a single signed 32-bit group id, written by writePayload and
 * read back by setPayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTClientListRequest extends PTTPrebuiltPacket {

    private int groupId;

    public PTTClientListRequest() {
    }

    public PTTClientListRequest(int groupId_) {
        groupId = groupId_;
    }

    /**
     * Replaces the group id with the one read from the payload, then calls invalidatePayload as
     * the other mutators here do.
     */
    public void setPayload(PTTPayload pp) throws IOException {
        groupId = PrimitiveReader.readSInt32(pp);
        invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, groupId);
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
        invalidatePayload();
    }

    public int getCode() {
        return 20;
    }
}
