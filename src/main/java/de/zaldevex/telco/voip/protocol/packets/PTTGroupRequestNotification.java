package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Carries a list of group requests, each one a pair of client descriptor and member descriptor.
 * The partial-update flag is sent ahead of the list.
 */
public class PTTGroupRequestNotification extends PTTPrebuiltPacket {

	/**
	 * The partial-update flag
	 */
	private boolean partialUpdate;

	public boolean isPartialUpdate() {
		return partialUpdate;
	}

	public void setPartialUpdate(boolean partialUpdate) {
		this.partialUpdate = partialUpdate;
		invalidatePayload();
	}

	/**
	 * The actual list of requests
	 */
	private Vector clients = new Vector();

	/**
	 * Runs parallel to clients: index i in both vectors belongs to the same request. addRequest
	 * always adds to both, so the two sizes stay equal.
	 */
	private Vector members = new Vector();

	/**
	 * This returns the number of requests in this packet
	 * 
	 * @return the number of requests
	 */
	public int getCount() {
		return clients.size();
	}

	/**
	 * Returns the descriptor of the client that send the request.
	 * 
	 * @param index
	 *            Must be in the range <code>0..len(requests)-1</code>
	 * @return never <code>null</code>
	 */
	public ClientDescriptor getClientDescriptor(int index) {
		return (ClientDescriptor) clients.elementAt(index);
	}

	/**
	 * Returns the member descriptor of the group request at the given index.
	 * 
	 * @param index
	 *            Must be in the range <code>0..len(requests)-1</code>
	 * @return never <code>null</code>
	 */
	public GroupMemberDescriptor getMemberDescriptor(int index) {
		return (GroupMemberDescriptor) members.elementAt(index);
	}

	/**
	 * Iterates through all requests and returns the index of the request
	 * identified by the two IDs.
	 * 
	 * @param groupId
	 *            the group id
	 * @param userId
	 *            the user id
	 * @return -1 if not found
	 */
	public int indexById(int groupId, int userId) {
		// Linear search that returns the first match, so a duplicate pair after the first is never
		// found.
		for (int i = 0; i < members.size(); i++) {
			GroupMemberDescriptor req = getMemberDescriptor(i);
			if (req.getGroupId() == groupId && req.getUserId() == userId)
				return i;
		}
		return -1;
	}

	/**
	 * Refuses null for either descriptor, so both vectors keep the same length and the getters
	 * never hand out null.
	 */
	public void addRequest(ClientDescriptor clientDesc,
			GroupMemberDescriptor desc) {
		if (clientDesc == null || desc == null)
			throw new IllegalArgumentException("null");
		clients.addElement(clientDesc);
		members.addElement(desc);
		invalidatePayload();
	}

	/**
	 * Layout: boolean flag, UInt32 count, then count pairs, each a client descriptor followed by a
	 * member descriptor. Read entries are appended to the ones already held in the vectors.
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		partialUpdate = PrimitiveReader.readBoolean(payload);
		int count = PrimitiveReader.readUInt32(payload);
		for (int i = 0; i < count; i++) {
			ClientDescriptor client = new ClientDescriptor();
			PrimitiveReader.readDescriptor(payload, client);
			GroupMemberDescriptor member = new GroupMemberDescriptor();
			PrimitiveReader.readDescriptor(payload, member);
			addRequest(client, member);
		}
		invalidatePayload();
	}

	/**
	 * Writes in the same order setPayload reads. The count comes from clients, which equals the
	 * size of members because addRequest fills both.
	 */
	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeBoolean(os, partialUpdate);
		// write number of requests
		PrimitiveWriter.writeUInt32(os, getCount());
		// write the actual requests
		for (int i = 0; i < getCount(); i++) {
			PrimitiveWriter.writeDescriptor(os, getClientDescriptor(i));
			PrimitiveWriter.writeDescriptor(os, getMemberDescriptor(i));
		}
	}

	public int getCode() {
		return 113; // 0x71 hex
	}

}
