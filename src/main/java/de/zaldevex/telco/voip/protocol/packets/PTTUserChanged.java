/*
 * Describes a change to one user as a user id plus any subset of optional parts, marked by bits in
 * flags. Each setter stores its part and sets the matching bit. writePayload emits userId, then
 * flags, then each flagged part in ascending bit order, and setPayload reads the same layout back.
 * The two sequences must stay in the same order, because nothing on the wire labels or separates
 * the parts. Setters only add bits and never clear them, so a part that has been set is always
 * sent.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.OperationConditionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PTTUserChanged extends PTTPrebuiltPacket {

	private int userId;
	/**
	 * Here and in customerId, groupId and groupRelation, -1 is what the getter returns when no
	 * setter or received payload supplied the value.
	 */
	private int status = -1;
	private ClientDescriptor clientDescriptor;
	private GroupRightsDescriptor rightsDescriptor;
	private PositionDescriptor positionDescriptor;
	private OperationConditionDescriptor operationConditionDescriptor;
	private byte[] avatar;
	private int customerId = -1;
	private int groupId = -1;
	private int groupRelation = -1;
	
	/**
	 * Bitmask of the FLAG_ constants below. It decides which parts writePayload sends and which
	 * parts setPayload expects to read.
	 */
	private int flags;
		
	public static final int FLAG_STATUS = 1;
	public static final int FLAG_CLIENTDESCRIPTOR = 1 << 1;
	public static final int FLAG_RIGHTSDESCRIPTOR = 1 << 2;
	public static final int FLAG_POSITIONDESCRIPTOR = 1 << 3;
	public static final int FLAG_AVATAR = 1 << 4;
	public static final int FLAG_GROUP_REFERENCE = 1 << 5;
	public static final int FLAG_GROUP_RELATION = 1 << 6;
	public static final int FLAG_OPERATIONAL_CONDITIONS = 1 << 7;
	
	public boolean hasFlag(int flag) {
		// True only when every bit of the mask is set, so hasFlag(FLAG_STATUS | FLAG_AVATAR) needs
		// both bits.
		return (flags & flag) == flag;
	}
	private void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}
	
	public int getUserId() {
		return this.userId;
	}
	public void setUserId(int UserId) {
		this.userId = UserId;
		invalidatePayload();
	}
	
	public int getStatus() {
		return this.status;
	}
	public void setStatus(int Status) {
		this.status = Status;
		setFlag(FLAG_STATUS);
	}
	
	public ClientDescriptor getClientDescriptor() {
		return clientDescriptor;
	}
	/**
	 * Besides storing the descriptor, this copies its userId and currentStatusId into the packet.
	 * The call therefore leaves FLAG_STATUS and FLAG_CLIENTDESCRIPTOR set, that is 1 | 2 = 3.
	 */
	public void setClientDescriptor(ClientDescriptor clientDescriptor) {
		if(clientDescriptor == null) {
			throw new IllegalArgumentException("null client");
		}
		this.clientDescriptor = clientDescriptor;
		this.setUserId(clientDescriptor.userId);
		this.setStatus(clientDescriptor.currentStatusId);
		setFlag(FLAG_CLIENTDESCRIPTOR);
	}
	
	public GroupRightsDescriptor getRightsDescriptor() {
		return rightsDescriptor;
	}
	public void setRightsDescriptor(GroupRightsDescriptor rightsDescriptor) {
		if(rightsDescriptor == null) {
			throw new NullPointerException("GroupRightsDescriptor is null");
		}
		this.rightsDescriptor = rightsDescriptor;
		setFlag(FLAG_RIGHTSDESCRIPTOR);
	}
	
	public PositionDescriptor getPositionDescriptor() {
		return positionDescriptor;
	}
	public void setPositionDescriptor(PositionDescriptor positionDescriptor) {
		if(positionDescriptor == null) {
			throw new NullPointerException("PositionDescriptor is null");
		}
		this.positionDescriptor = positionDescriptor;
		setFlag(FLAG_POSITIONDESCRIPTOR);
	}
	
	public byte[] getAvatar() {
		return avatar;
	}
	public void setAvatar(byte[] avatar) {
		if(avatar == null) {
			throw new NullPointerException("Avatar is null");
		}
		this.avatar = avatar;
		setFlag(FLAG_AVATAR);
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		userId = PrimitiveReader.readSInt32(payload);
		// The received bits replace the current flags entirely. Parts whose bit is clear keep
		// whatever values their fields already held.
		flags = PrimitiveReader.readUInt32(payload);
		
		if(hasFlag(FLAG_STATUS)) {
			status = PrimitiveReader.readSInt32(payload);
		}
		
		if(hasFlag(FLAG_CLIENTDESCRIPTOR)) {
			this.clientDescriptor = (ClientDescriptor)PrimitiveReader.readDescriptor(payload, new ClientDescriptor());
		}
		
		if(hasFlag(FLAG_RIGHTSDESCRIPTOR)) {
			this.rightsDescriptor = (GroupRightsDescriptor)PrimitiveReader.readDescriptor(payload, new GroupRightsDescriptor());
		}
		
		if(hasFlag(FLAG_POSITIONDESCRIPTOR)) {
			positionDescriptor = (PositionDescriptor)PrimitiveReader.readDescriptor(payload, new PositionDescriptor());
		}
		
		if(hasFlag(FLAG_AVATAR)) {
			// The avatar carries an explicit length prefix because other parts may follow it in
			// the payload.
			int avatarLength = PrimitiveReader.readUInt32(payload);
			avatar = readAvatar(payload, avatarLength);
		}
		
		if(hasFlag(FLAG_GROUP_REFERENCE)) {
			customerId = PrimitiveReader.readSInt32(payload);
			groupId = PrimitiveReader.readSInt32(payload);
		}
		
		if(hasFlag(FLAG_GROUP_RELATION)) {
			groupRelation = PrimitiveReader.readSInt32(payload);
		}
		
		if(hasFlag(FLAG_OPERATIONAL_CONDITIONS)) {
			this.operationConditionDescriptor = (OperationConditionDescriptor)PrimitiveReader.readDescriptor(payload, new OperationConditionDescriptor());
		}
		
		invalidatePayload();
	}

	/**
	 * Reads the given length in pieces of at most 8192 bytes, so 20000 bytes arrive as 8192, 8192
	 * and 3616. A negative length is rejected with an IOException. The buffer starts at
	 * min(length, 8192), so a large declared length does not reserve its full size before any
	 * bytes have arrived.
	 */
	private static byte[] readAvatar(PTTPayload payload, int length) throws IOException {
		if(length < 0) {
			throw new IOException("invalid avatar length");
		}
		int chunkSize = 8192;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, chunkSize));
		int remaining = length;
		while(remaining > 0) {
			int chunk = Math.min(remaining, chunkSize);
			buf.write(PrimitiveReader.readBytes(payload, chunk));
			remaining -= chunk;
		}
		return buf.toByteArray();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, userId);
		PrimitiveWriter.writeSInt32(out, flags);
		
		if(hasFlag(FLAG_STATUS)) {
			PrimitiveWriter.writeSInt32(out, status);
		}
		
		if(hasFlag(FLAG_CLIENTDESCRIPTOR)) {
			PrimitiveWriter.writeDescriptor(out, clientDescriptor);
		}
		
		if(hasFlag(FLAG_RIGHTSDESCRIPTOR)) {
			PrimitiveWriter.writeDescriptor(out, rightsDescriptor);
		}
		
		if(hasFlag(FLAG_POSITIONDESCRIPTOR)) {
			PrimitiveWriter.writeDescriptor(out, positionDescriptor);
		}
		
		if(hasFlag(FLAG_AVATAR)) {
			// The length prefix is taken from the array itself, which matches what readAvatar
			// expects.
			PrimitiveWriter.writeUInt32(out, avatar.length);
			PrimitiveWriter.writeBytes(out, avatar);
		}
		
		if(hasFlag(FLAG_GROUP_REFERENCE)) {
			PrimitiveWriter.writeSInt32(out, customerId);
			PrimitiveWriter.writeSInt32(out, groupId);
		}
		
		if(hasFlag(FLAG_GROUP_RELATION)) {
			PrimitiveWriter.writeSInt32(out, groupRelation);
		}
		
		if(hasFlag(FLAG_OPERATIONAL_CONDITIONS)) {
			PrimitiveWriter.writeDescriptor(out, operationConditionDescriptor);
		}
	}

	@Override
	public int getCode() {
		return 24;
	}
	
	public int getCustomerId() {
		return customerId;
	}
	public int getGroupId() {
		return groupId;
	}
	public int getGroupRelation() {
		return groupRelation;
	}
	
	/**
	 * The group reference is always flagged, but the relation is stored and flagged only when it
	 * is 0 or more. For example, (7, 12, -1) sets only bit 32, while (7, 12, 0) sets 32 | 64 = 96.
	 */
	public void setReferencedGroup(int customerId, int groupId, int relation) {
		this.customerId = customerId;
		this.groupId = groupId;
		setFlag(FLAG_GROUP_REFERENCE);
		if(relation > -1) {
			this.groupRelation = relation;
			setFlag(FLAG_GROUP_RELATION);
		}
	}
	
	public OperationConditionDescriptor getOperationConditionDescriptor() {
		return operationConditionDescriptor;
	}
	public void setOperationConditionDescriptor(OperationConditionDescriptor operationConditionDescriptor) {
		if(operationConditionDescriptor == null) {
			throw new NullPointerException("OperationConditionDescriptor is null");
		}
		this.operationConditionDescriptor = operationConditionDescriptor;
		setFlag(FLAG_OPERATIONAL_CONDITIONS);
	}
	
}
