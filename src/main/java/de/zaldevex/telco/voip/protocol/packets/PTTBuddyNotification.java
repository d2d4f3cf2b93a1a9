/*
 * Sends a list of buddy entries, each a ClientDescriptor paired with a BuddyDescriptor, plus a
 * partialUpdate flag. The two Vectors run in parallel: index i of users belongs with index i of
 * buddies. addBuddy is the only method that grows them, and it always adds one of each. The wire
 * form is the flag, an unsigned count, then for each entry the client followed by its buddy
 * descriptor.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTBuddyNotification extends PTTPrebuiltPacket {

    /**
     * Parallel to users; both lists must keep the same length so that getBuddy(i) and writePayload
     * line up.
     */
    private Vector buddies;
    private Vector users;
    private boolean partialUpdate;

    public PTTBuddyNotification() {
        super();
        users = new Vector();
        buddies = new Vector();
    }
    
    public boolean isPartialUpdate() {
        return partialUpdate;
    }
    
    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
        invalidatePayload();
    }

    /**
     * Counts users, which equals the buddy count as long as entries are added only through
     * addBuddy.
     */
    public int getCount() {
        return users.size();
    }

    public ClientDescriptor getUser(int index) {
        return (ClientDescriptor) users.elementAt(index);
    }

    public BuddyDescriptor getBuddy(int index) {
        
        return (BuddyDescriptor) buddies.elementAt(index);
    }
    
    public void addBuddy(ClientDescriptor user, BuddyDescriptor buddy) {
        
        users.addElement(user);
        buddies.addElement(buddy);
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {

        PrimitiveWriter.writeBoolean(stream, partialUpdate);
        PrimitiveWriter.writeUInt32(stream, users.size());
        
        for(int i = 0; i < users.size(); i++) {
            
            // Each client is written directly before its buddy, the same interleaving that
            // setPayload reads.
            PrimitiveWriter.writeDescriptor(stream, getUser(i));
            PrimitiveWriter.writeDescriptor(stream, getBuddy(i));
        }
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException {
        
        partialUpdate = PrimitiveReader.readBoolean(payload);
        int count = PrimitiveReader.readUInt32(payload);
        
        for(int i = 0; i < count; i++) {
            
            ClientDescriptor user = new ClientDescriptor();
            // Each descriptor is read into a fresh instance, so no two entries share objects.
            PrimitiveReader.readDescriptor(payload, user);
            
            BuddyDescriptor buddy = new BuddyDescriptor();
            PrimitiveReader.readDescriptor(payload, buddy);
            
            addBuddy(user, buddy);
        }
        
        invalidatePayload();
    }

    @Override
    public int getCode() {
        
        return 0x7e;
    }

}
