/*
 * Code 23 reply, with priority 1, that holds a customer id and an array of group descriptors.
 * writePayload emits the customer id and passes the array to PrimitiveWriter.writeDescriptors.
 * setPayload reads the customer id, an unsigned count and that many descriptors.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTGroupListResponse extends PTTPrebuiltPacket {

    private int customerId;
    private GroupDescriptor descriptors[];

    public PTTGroupListResponse() {

    }

    /**
     * Stores the given array itself and tags the reply with requestId through setRequestId.
     */
    public PTTGroupListResponse(int requestId, int customerId_, GroupDescriptor[] descriptors_) {
        customerId = customerId_;
        descriptors = descriptors_;
        setRequestId(requestId);
    }

    /**
     * Collects the descriptors in a Vector first, then copies them into a new array sized to what
     * was read; a count of 0 gives an empty array.
     */
    public void setPayload(PTTPayload pp) throws IOException {
        customerId = PrimitiveReader.readSInt32(pp);
        int s = PrimitiveReader.readUInt32(pp);
        Vector read = new Vector();
        int i;
        for (i = 0; i < s; i++) {
            GroupDescriptor gd = new GroupDescriptor();
            PrimitiveReader.readDescriptor(pp, gd);
            read.addElement(gd);
        }
        descriptors = new GroupDescriptor[read.size()];
        read.copyInto(descriptors);
        invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, customerId);
        PrimitiveWriter.writeDescriptors(os, descriptors);
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId_) {
        customerId = customerId_;
        invalidatePayload();
    }

    /**
     * Returns the stored array itself, so changes made to its elements are not followed by
     * invalidatePayload.
     */
    public GroupDescriptor[] getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(GroupDescriptor[] d) {
        descriptors = d;
        invalidatePayload();
    }

    public int getCode() {
        return 23;
    }

    public int getPriority() {
        return 1;
    }
}
