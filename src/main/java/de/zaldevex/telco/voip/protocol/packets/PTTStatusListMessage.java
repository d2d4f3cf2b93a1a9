/*
 * Carries a versioned list of status descriptors as packet code 51, built either from a version
 * and an array or decoded from a payload. setPayload reads a signed version, an unsigned count and
 * that many descriptors into a new array, and writePayload emits the version followed by the
 * descriptor array. Decoding and encoding must keep the same field order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PTTStatusListMessage extends PTTPrebuiltPacket {
	
	/**
	 * status definition version
	 */
	private int statusDefVersion;
	/**
	 * Stays null after the no-argument constructor until setPayload runs; setPayload always
	 * replaces it with a new array, which is empty when the count is zero.
	 */
	private StatusDescriptor[] statusList;
	
	public PTTStatusListMessage() {
		super();
	}
	
	public PTTStatusListMessage(int statusDefVersion, StatusDescriptor[] statusList) {
		this.statusDefVersion = statusDefVersion;
		this.statusList = statusList;
	}
	
	public int getStatusDefVersion() {
		return statusDefVersion;
	}
	
	public StatusDescriptor[] getStatusList() {
		return statusList;
	}
	
	public void setPayload(PTTPayload payload) throws IOException {
		statusDefVersion = PrimitiveReader.readSInt32(payload);
		// A negative count is rejected before any descriptor is read.
		int count = PrimitiveReader.readUInt32(payload);
		if (count < 0)
			throw new IOException("invalid status count: " + count);
		List<StatusDescriptor> list = new ArrayList<StatusDescriptor>();
		for(int i = 0; i < count; i++) {
			StatusDescriptor descriptor = new StatusDescriptor();
			PrimitiveReader.readDescriptor(payload, descriptor);
			list.add(descriptor);
		}
		// Each decode builds a fresh array, so an array returned earlier by getStatusList is not
		// changed by a later decode.
		statusList = list.toArray(new StatusDescriptor[list.size()]);
		invalidatePayload();
	};
	
	/**
	 * setPayload reads this layout back as the version, then a count, then the descriptors.
	 */
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, statusDefVersion);
		PrimitiveWriter.writeDescriptors(out, statusList);
	}
	@Override
	public int getCode() {
		return 51;
	};

}
