/*
 * Code 130 request carrying a group id and a set of flag bits, sent as two signed 32-bit values in
 * that order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request a list of the clients of a group along with their position and
 * user rights.
 */
public class PTTClientPositionListRequest extends PTTPrebuiltPacket {

	/**
	 * The bits 1, 2 and 4 are distinct, so flags 6 carries both FLAG_CURRENT_POSITION and
	 * FLAG_HIDE_OFFLINE_USER.
	 */
	public static final int FLAG_OFFLINE_USER= 1;
	
	/**
	 * Show the current location of the users
	 */
	public static final int FLAG_CURRENT_POSITION= 2;
	
	/**
	 *Offline user will not be distributed. 
	 */
	public static final int FLAG_HIDE_OFFLINE_USER= 4;
	
	
	private int groupId;
	private int flags= 0;

	public PTTClientPositionListRequest() {
	}

	public PTTClientPositionListRequest(int groupId_) {
		groupId = groupId_;
	}
	
	/**
	 * flags_ replaces the default 0 outright rather than being ORed in.
	 */
	public PTTClientPositionListRequest(int groupId_, int flags_) {
		groupId = groupId_;
		flags=flags_;
	}

	public void setPayload(PTTPayload pp) throws IOException {
		groupId = PrimitiveReader.readSInt32(pp);
		flags= PrimitiveReader.readSInt32(pp);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
		PrimitiveWriter.writeSInt32(os, flags);
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
		invalidatePayload();
	}

	/**
	 * True only when all bits of flag are present.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * ORs the bits in and never clears any, so setFlags(2) on flags 4 leaves 6.
	 */
	public void setFlags(int flag) {
		flags |= flag;
		invalidatePayload();
	}
	
	public int getCode() {
		return 130;
	}	
	
}
