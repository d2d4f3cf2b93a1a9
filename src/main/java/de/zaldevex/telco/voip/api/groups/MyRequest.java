package de.zaldevex.telco.voip.api.groups;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A group membership request of a client.
 */
public class MyRequest {

    public static final String CLASS_VERSION="2.4.0";

    public ClientDescriptor client;
    public GroupMemberDescriptor member;

    /**
     * indicates the user has ignored this notification. this is only a value for classes using this as a result, not for the result itself.
     */
    boolean ignoredByUser = false;

    /**
     * A null source leaves client and member null.
     */
    public MyRequest(MyRequest source) {
        if (source != null) {
            client = new ClientDescriptor(source.client);
            member = new GroupMemberDescriptor(source.member);
            ignoredByUser = source.ignoredByUser;
        }
    }

    public MyRequest(ClientDescriptor client, GroupMemberDescriptor member) {
        this.client = client;
        this.member = member;
    }

    /**
     * constructs a new request by deserializing an inputstream.
     * 
     * @param is
     *            InputStream to read from
     * @throws IOException
     */
    public MyRequest(InputStream is) throws IOException {
        client = (ClientDescriptor) PrimitiveReader.readDescriptor(is, new ClientDescriptor());
        member = (GroupMemberDescriptor) PrimitiveReader.readDescriptor(is, new GroupMemberDescriptor());
        // The ignored flag is stored with the request, so it still holds after the request is
        // restored.
        this.ignoredByUser = PrimitiveReader.readBoolean(is);
    }

    /**
     * serializes the group request to an outputstream.
     * 
     * @throws IOException
     */
    public void serializeTo(OutputStream os) throws IOException {
        PrimitiveWriter.writeDescriptor(os, this.client);
        PrimitiveWriter.writeDescriptor(os, this.member);
        PrimitiveWriter.writeBoolean(os, this.ignoredByUser);
    }

    /**
     * flag to check, if the notification to this request has been ignored by the user.
     * 
     * @return true, if the user ignored this notification
     */
    public boolean isIgnoredByUser() {
        return this.ignoredByUser;
    }

    public boolean isCancelled() {
        // Any status other than 1 counts as cancelled, and isNewRequest is the exact opposite.
        return member.getRights().getStatus() != 1;
    }

    public boolean isNewRequest() {

        return !isCancelled();
    }

    public int getUserId() {

        return client.userId;
    }

    public int getGroupId() {

        return member.getGroupId();
    }

    /** user id in the upper 32 bits, group id in the lower 32 bits */
    public long getId() {

        // The mask stops a negative group id from sign-extending over the user id bits. For
        // example, userId 7 and groupId -1 give 0x00000007FFFFFFFF.
        long id = member.getGroupId() & 0xFFFFFFFFL;
        id |= (long) client.userId << 32;
        return id;
    }

    @Override
    public int hashCode() {

        // Long hashing folds the halves together, giving userId XOR groupId; for example 7 and 3
        // give 4. This matches equals, which compares the same two ids.
        return new Long(getId()).hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof MyRequest == false)
            return false;

        MyRequest other = (MyRequest) o;

        return client.userId == other.client.userId && member.getGroupId() == other.member.getGroupId();
    }

    @Override
    public String toString() {

        return "<MyRequest username=\"" + client.username + "\" userId=\"" + member.getUserId() + "\" groupId=\"" + member.getGroupId() + "\" status=\""
                + member.getRights().getStatus() + "\" />";
    }

}
