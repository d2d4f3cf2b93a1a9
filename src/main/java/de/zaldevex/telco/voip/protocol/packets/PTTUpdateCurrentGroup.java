/*
 * Carries the current group's descriptor as packet code 26. The descriptor is the whole payload;
 * it is set by the constructor or replaced by setPayload, and there is no setter.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateCurrentGroup extends PTTPrebuiltPacket {
	private GroupDescriptor descriptor;

	public PTTUpdateCurrentGroup() {
		super();
	}
	
	public PTTUpdateCurrentGroup(GroupDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public GroupDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// Decoding into a new object leaves any descriptor passed to the constructor or returned
		// by getDescriptor untouched.
		descriptor = new GroupDescriptor();
		PrimitiveReader.readDescriptor(payload, descriptor);
		invalidatePayload();		
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {		
		PrimitiveWriter.writeDescriptor(out, descriptor);
	}

	@Override
	public int getCode() {
		return 26;
	}

}
