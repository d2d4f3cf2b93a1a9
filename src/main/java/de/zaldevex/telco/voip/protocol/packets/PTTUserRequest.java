/*
 * Asks for one user by id, optionally scoped to a customer id. The payload is a signed int32 user
 * id, a uint32 flags word, and the customer id only when FLAG_CUSTOMERID_SET is on. setPayload
 * also accepts a payload that ends right after the user id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUserRequest extends PTTPrebuiltPacket {

	private int flags;
	private int userId;
	/**
	 * Stays -1 unless setCustomerId or a flagged payload supplies a value.
	 */
	private int customerId = -1;
	
	private final static int FLAG_CUSTOMERID_SET = 1;
	
	public int getUserId() {
		return this.userId;
	}
	public int getCustomerId() {
		return this.customerId;
	}
	public void setUserId(int UserId) {
		this.userId = UserId;
		invalidatePayload();
	}
	public void setCustomerId(int CustomerId) {
		// Setting the customer id also turns on its flag, so writePayload includes the value.
		this.setFlag(FLAG_CUSTOMERID_SET);
		this.customerId = CustomerId;
		invalidatePayload();
	}
	
	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, userId);
		PrimitiveWriter.writeUInt32(out, flags); 
		
		if(hasFlag(FLAG_CUSTOMERID_SET)) {
			PrimitiveWriter.writeSInt32(out, customerId);
		}
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
        userId = PrimitiveReader.readSInt32(payload);
        try {
        	// the flags field may be missing; treat that as no flags set
        	flags = PrimitiveReader.readUInt32(payload);
        } catch(IOException ex) {
        	// With no flags set, the customer id is not read and keeps its current value.
        	flags = 0;
        }
        
        if(hasFlag(FLAG_CUSTOMERID_SET)) {
        	customerId = PrimitiveReader.readSInt32(payload);
        }
        
        invalidatePayload();
	}
	
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag; 
	}
	
	public void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}
	
	/**
	 * Clearing FLAG_CUSTOMERID_SET leaves customerId unchanged but drops it from the next payload
	 * written.
	 */
	public void unsetFlag(int flag) {
		flags &= (~flag);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return 122;
	}

}
