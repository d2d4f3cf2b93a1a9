/*
 * Lists clients together with an integer status for each, plus a partialUpdate flag. Clients and
 * statuses live in two parallel Vectors that addBuddy fills together, so index i of one matches
 * index i of the other. The wire form is the flag, an unsigned count, then for each entry the
 * ClientDescriptor followed by its status as a signed 32-bit int.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTBuddyRequestNotification extends PTTPrebuiltPacket {

    private boolean partialUpdate;
    private Vector buddies;
    private Vector statusList;

    public PTTBuddyRequestNotification() {

        super();
        buddies = new Vector();
        statusList = new Vector();
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }
    
    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
        invalidatePayload();
    }

    public int getCount() {
        return buddies.size();
    }

    public ClientDescriptor getBuddy(int index) {
        return (ClientDescriptor) buddies.elementAt(index);
    }
    
    public int getBuddyStatus(int index) {
        
        // Statuses are stored boxed, since a Vector holds objects, and are unboxed here; an index
        // at or past getCount throws from elementAt.
        return ((java.lang.Integer) statusList.elementAt(index)).intValue();
    }
    
    public void addBuddy(ClientDescriptor buddy, int status) {
        
        buddies.addElement(buddy);
        // The int is autoboxed to Integer, which getBuddyStatus relies on when it casts.
        statusList.addElement(status);
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {

        PrimitiveWriter.writeBoolean(stream, partialUpdate);
        PrimitiveWriter.writeUInt32(stream, buddies.size());
        
        for(int i = 0; i < buddies.size(); i++) {
            
            PrimitiveWriter.writeDescriptor(stream, getBuddy(i));
            PrimitiveWriter.writeSInt32(stream, getBuddyStatus(i));
        }
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException {
        
        partialUpdate = PrimitiveReader.readBoolean(payload);
        
        int count = PrimitiveReader.readUInt32(payload);
        
        for(int i = 0; i < count; i++) {
            
            ClientDescriptor buddy = new ClientDescriptor();            
            PrimitiveReader.readDescriptor(payload, buddy);
            // The status comes right after its client on the wire, matching the order writePayload
            // uses.
            int buddyStatus = PrimitiveReader.readSInt32(payload);
            addBuddy(buddy, buddyStatus);
        }
        
        invalidatePayload();
    }

    @Override
    public int getCode() {

        return 0x7f;
    }

}
