/*
 * Sends a buddy descriptor to be updated as packet code 124. The descriptor is the whole payload,
 * written by writePayload and filled in by setPayload. setBuddy invalidates the payload after a
 * change.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateBuddyRequest extends PTTPrebuiltPacket {
	/**
	 * Buddy information to be updated
	 */
	private BuddyDescriptor buddy ;

	/**
	 * Null until setBuddy or setPayload runs, since no constructor sets it.
	 */
	public BuddyDescriptor getBuddy() {
		return buddy;
	}

	public void setBuddy(BuddyDescriptor buddy) {
		this.buddy = buddy;
		invalidatePayload();
	}
	
	@Override
	public void writePayload(OutputStream out) throws IOException {		
		PrimitiveWriter.writeDescriptor(out, buddy);
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// A fresh descriptor per decode, so an instance handed out earlier by getBuddy keeps its
		// old values.
		buddy = new BuddyDescriptor();
		PrimitiveReader.readDescriptor(payload, buddy);
		invalidatePayload();		
	}

	@Override
	public int getCode() {
		return 124;
	}
}
