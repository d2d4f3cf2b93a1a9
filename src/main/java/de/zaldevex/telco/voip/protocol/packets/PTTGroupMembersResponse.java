/*
 * Code 110 reply holding a list of group member descriptors and a table of client descriptors
 * keyed by user id. The payload is the member count and the members in list order, then the user
 * count and each client descriptor. setPayload reads the same layout and adds to both collections.
 * addMember reports whether the member's user is already in the table, so callers know which users
 * still need addUser.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reply listing the GroupMemberDescriptors of a group together with the
 * client descriptors of the known users.
 */
public class PTTGroupMembersResponse extends PTTPrebuiltPacket {
    private Vector members = new Vector();

    // maps user ids to user descriptions
    private Hashtable users = new Hashtable();

    public PTTGroupMembersResponse() {
    }

    public PTTGroupMembersResponse(int requestId_) {
        setRequestId(requestId_);
    }

    public int getCount() {
        return members.size();
    }

    public GroupMemberDescriptor getMember(int pos) {
        return (GroupMemberDescriptor) members.elementAt(pos);
    }

    /**
     * Copies the members into a new array in list order; an empty list gives a zero-length array.
     */
    public GroupMemberDescriptor[] getMembers() {
        GroupMemberDescriptor descriptors[] = new GroupMemberDescriptor[getCount()];
        for (int i = 0; i < getCount(); i++)
            descriptors[i] = getMember(i);
        return descriptors;
    }

    /**
     * The member is added either way; the result is true only if a user with this member's user id
     * was already added.
     */
    public boolean addMember(GroupMemberDescriptor member) {
        members.addElement(member);
        invalidatePayload();
        return users.containsKey(member.getUserId());
    }

    /**
     * Keys by the client's userId, so a second client with the same id replaces the first.
     */
    public void addUser(ClientDescriptor u) {
        users.put(u.userId, u);
        invalidatePayload();
    }

    public ClientDescriptor getUser(int id) {
        return (ClientDescriptor) users.get(id);
    }

    public void writePayload(OutputStream os) throws IOException {
        // serialize group members
        PrimitiveWriter.writeUInt32(os, members.size());

        int i;
        for (i = 0; i < members.size(); i++)
            PrimitiveWriter.writeDescriptor(os, getMember(i));

        // write the users that we know about
        PrimitiveWriter.writeUInt32(os, users.size());
        // Hashtable enumeration order is unspecified, so users may be written in any order, and
        // setPayload keys them by id again.
        Enumeration e = users.elements();
        while (e.hasMoreElements()) {
            PrimitiveWriter.writeDescriptor(os, (ClientDescriptor) e.nextElement());
        }
    }

    /**
     * Adds to the existing members and users rather than replacing them, and a user with an id
     * already present overwrites the old entry.
     */
    public void setPayload(PTTPayload pp) throws IOException {
        int s = PrimitiveReader.readUInt32(pp);
        int i;
        for (i = 0; i < s; i++) {
            GroupMemberDescriptor gmd = new GroupMemberDescriptor();
            PrimitiveReader.readDescriptor(pp, gmd);
            members.addElement(gmd);
        }

        s = PrimitiveReader.readUInt32(pp);
        for (i = 0; i < s; i++) {
            ClientDescriptor ud = new ClientDescriptor();
            PrimitiveReader.readDescriptor(pp, ud);
            // The id is boxed to an Integer key, which getUser's autoboxed lookups match.
            users.put(new Integer(ud.userId), ud);
        }
        invalidatePayload();
    }

    public int getCode() {
        return 110;
    }
}
