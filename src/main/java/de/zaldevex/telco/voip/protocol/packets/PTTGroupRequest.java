package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This packet is send by the client to fetch group information from the server.
 * It contains only the id of the group, all other information is filled by the
 * server in the response.
 */
public class PTTGroupRequest extends PTTPrebuiltPacket {
	public PTTGroupRequest() {
	}

	/**
	 * Goes through setGroupId, so the invalidatePayload call in the setter also runs for this
	 * constructor.
	 */
	public PTTGroupRequest(int groupId) {
		setGroupId(groupId);
	}

	/**
	 * The serialized data of this packet consists of a continuous block of
	 * data, stored as SInt32.
	 */
	private int groupId;

	/**
	 * Gets the id of the group for this packet.
	 * 
	 * @return SInt32
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * Sets the id of the group for this packet.
	 * 
	 * @param groupId
	 *            the group id.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
		invalidatePayload();
	}

	/**
	 * The payload is a single SInt32 group id; invalidatePayload follows, as in every setter of
	 * this class.
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		groupId = PrimitiveReader.readSInt32(payload);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
	}

	/**
	 * Code 104 marks this request; the matching PTTGroupResponse uses 105.
	 */
	public int getCode() {
		return 104;
	}
}
