/*
 * Code 109 request for the members of a group, with an optional user id; both are sent as signed
 * 32-bit integers, the group first.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request the members of a group (see GroupMemberDescriptor), optionally
 * constrained to a user.
 */
public class PTTGroupMembersRequest extends PTTPrebuiltPacket {
    private int groupId;
    private int userId;

    /**
     * -1 marks both ids as unset.
     */
    public PTTGroupMembersRequest() {
        groupId = -1;
        userId = -1;
    }

    /**
     * userId stays -1 when only a group is given.
     */
    public PTTGroupMembersRequest(int groupId_) {
        userId = -1;
        groupId = groupId_;
    }

    public PTTGroupMembersRequest(int groupId_, int userId_) {
        groupId = groupId_;
        userId = userId_;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
        invalidatePayload();
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int usetId) {
        this.userId = usetId;
        invalidatePayload();
    }

    /**
     * Both ids are always written, including -1 for an unset one, so setPayload can always read
     * exactly two values.
     */
    public void writePayload(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, groupId);
        PrimitiveWriter.writeSInt32(os, userId);
    }

    public void setPayload(PTTPayload pp) throws IOException {
        groupId = PrimitiveReader.readSInt32(pp);
        userId = PrimitiveReader.readSInt32(pp);
        invalidatePayload();
    }

    public int getCode() {
        return 109;
    }
}
