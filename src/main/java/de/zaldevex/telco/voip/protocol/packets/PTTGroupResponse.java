package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This packet is send by the server to deliver group information to the client.
 */
public class PTTGroupResponse extends PTTPrebuiltPacket {
	public PTTGroupResponse() {
	}

	/**
	 * Only the request id is set here; group stays null until setGroup or setPayload runs.
	 */
	public PTTGroupResponse(int requestId) {
		setRequestId(requestId);
	}

	/**
	 * The serialized data of this packet consists of a single group
	 * descriptor.
	 * 
	 * @see GroupDescriptor
	 */
	private GroupDescriptor group;

	/**
	 * Gets the descriptor for this packet.
	 * 
	 * @return the group descriptor
	 */
	public GroupDescriptor getGroup() {
		return group;
	}

	/**
	 * Sets the descriptor of this packet.
	 * 
	 * @param group
	 *            not <code>null</code>.
	 */
	public void setGroup(GroupDescriptor group) {
		// Null is refused, so a descriptor is present whenever the group was set through this
		// method.
		if(group==null) throw new IllegalArgumentException("group is null");
		this.group=group;
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeDescriptor(os, group);
	}

	/**
	 * Fills a new GroupDescriptor from the payload and replaces any earlier group.
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		group = (GroupDescriptor) PrimitiveReader.readDescriptor(payload,
				new GroupDescriptor());
		invalidatePayload();
	}

	/**
	 * Code 105 answers PTTGroupRequest, which uses code 104.
	 */
	public int getCode() {
		return 105;
	}
}
