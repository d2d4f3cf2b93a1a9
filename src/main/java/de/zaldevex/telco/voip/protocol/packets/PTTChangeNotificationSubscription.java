/*
 * Carries a bit set of notification subscriptions, made of five single-bit values from 0x01 to
 * 0x10, written as one unsigned 32-bit int. The flag helpers and setSubscriptions change the bits
 * and then call invalidatePayload, as setPayload does after reading.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Changes the users subscription to notifications.
 */
public class PTTChangeNotificationSubscription extends PTTPrebuiltPacket {

	public static final int SUBSCRIBE_BUDDY_POSITION = 0x01;
    public static final int SUBSCRIBE_GROUP_POSITION = 0x02;
    public static final int SUBSCRIBE_BUDDY_STATUS = 0x04;
    public static final int SUBSCRIBE_BUDDY_GROUP = 0x08;
    public static final int SUBSCRIBE_GROUP_USERS = 0x10;
    
    
    
    private int subscriptions;

    public PTTChangeNotificationSubscription() {
    }

    public PTTChangeNotificationSubscription(int subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException {

        subscriptions = PrimitiveReader.readUInt32(payload);
        
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {

        PrimitiveWriter.writeUInt32(stream, subscriptions);
    }
    
    public boolean hasFlag(int flags) {
        // True only when every bit in the argument is set; with subscriptions 0x05, hasFlag(0x01)
        // is true but hasFlag(0x03) is false.
        return (subscriptions & flags) == flags;
    }

    public void setFlag(int flags) {
        // OR-ing keeps bits that are already set, so a combined mask such as
        // SUBSCRIBE_BUDDY_POSITION | SUBSCRIBE_BUDDY_STATUS can be added in one call.
        subscriptions = subscriptions | flags;
        invalidatePayload();
    }

    public void unsetFlag(int flags) {
        // Clears only the given bits; 0x15 with unsetFlag(0x04) becomes 0x11.
        subscriptions = ~flags & subscriptions;
        invalidatePayload();
    }
    
    public int getSubscriptions() {
		return subscriptions;
	}
    
    public void setSubscriptions(int subscriptions) {
    	this.subscriptions = subscriptions;
        invalidatePayload();
	}
    
    @Override
    public int getCode() {
        
        return 0x20;
    }

}
