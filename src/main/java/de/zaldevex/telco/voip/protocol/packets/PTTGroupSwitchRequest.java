/*
 * Carries one group id as the entire payload, under packet code 27. setPayload reads it as a
 * single SInt32, and writePayload writes it back the same way.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupSwitchRequest extends PTTPrebuiltPacket {
	private int groupId;

	public PTTGroupSwitchRequest() {
	}

	public PTTGroupSwitchRequest(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * The whole payload is consumed as one SInt32. invalidatePayload is called afterwards, as
	 * every setter here does after changing the id.
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		groupId = PrimitiveReader.readSInt32(payload);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
		invalidatePayload();
	}

	public int getCode() {
		return 27;
	}
}
