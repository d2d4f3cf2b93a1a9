/*
 * Packet with code 25 that carries a user id plus up to three optional parts: a status, a customer
 * and group pair, and a group relation. Each optional part appears on the wire only when its bit
 * is set in flags. The constructors and setters turn those bits on, so writePayload emits exactly
 * the flagged parts. setPayload reads them back in the same order: user id, flags, status,
 * customer and group ids, then group relation. Each change calls invalidatePayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTClientLeft extends PTTPrebuiltPacket {

	/**
	 * The bits are distinct, so any subset can be combined; for example, a status plus a group
	 * reference gives flags 1 | 32 = 33.
	 */
	public static final int FLAG_STATUS = 1;
	public static final int FLAG_GROUP_REFERENCE = 32;
	public static final int FLAG_GROUP_RELATION_REFERENCE = 64;

	private int userId;
	private int flags;
	private int status;
	private int customerId;
	private int groupId;
	private int groupRelation;

	/**
	 * Unset fields hold -1 and no flag is set, so only the user id and flags would be written.
	 */
	public PTTClientLeft() {
		userId = -1;
		flags = 0;
		status = -1;
		customerId = -1;
		groupId = -1;
		groupRelation = -1;
	}

	/**
	 * The group flag is set only for a positive groupId, so 0 or -1 is stored but never written.
	 */
	public PTTClientLeft(int userId, int customerId, int groupId) {
		flags = 0;
		status = -1;
		groupRelation = -1;
		this.userId = userId;
		this.customerId = customerId;
		this.groupId = groupId;
		if (groupId > 0) setFlag(FLAG_GROUP_REFERENCE);
	}

	/**
	 * Like the three-argument form, plus the relation flag when groupRelation is positive; for
	 * example, (7, 3, 12, 0) leaves flags at 32 only.
	 */
	public PTTClientLeft(int userId, int customerId, int groupId, int groupRelation) {
		flags = 0;
		status = -1;
		this.userId = userId;
		this.customerId = customerId;
		this.groupId = groupId;
		this.groupRelation = groupRelation;
		if (groupId > 0) setFlag(FLAG_GROUP_REFERENCE);
		if (groupRelation > 0) setFlag(FLAG_GROUP_RELATION_REFERENCE);
	}

	/**
	 * True only when every bit of flag is set, so a combined mask such as 33 needs both bits.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	private void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
		invalidatePayload();
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Setting a status always adds FLAG_STATUS, and nothing in this class clears it again.
	 */
	public void setStatus(int status) {
		this.status = status;
		setFlag(FLAG_STATUS);
	}

	/**
	 * If the flags cannot be read, flags keeps its previous value, and the tests below decide from
	 * that value what else is read.
	 */
	public void setPayload(PTTPayload pp) throws IOException {
		userId = PrimitiveReader.readSInt32(pp);
		try {
			flags = PrimitiveReader.readUInt32(pp);
		} catch (Exception ex) {
			// payload may end before the flags
		}
		if (hasFlag(FLAG_STATUS))
			status = PrimitiveReader.readSInt32(pp);
		if (hasFlag(FLAG_GROUP_REFERENCE)) {
			customerId = PrimitiveReader.readSInt32(pp);
			groupId = PrimitiveReader.readSInt32(pp);
		}
		if (hasFlag(FLAG_GROUP_RELATION_REFERENCE))
			groupRelation = PrimitiveReader.readSInt32(pp);
		invalidatePayload();
	}

	/**
	 * Writes the user id and flags, then only the flagged fields, in the order setPayload expects.
	 */
	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, userId);
		PrimitiveWriter.writeSInt32(os, flags);
		if (hasFlag(FLAG_STATUS))
			PrimitiveWriter.writeSInt32(os, status);
		if (hasFlag(FLAG_GROUP_REFERENCE)) {						
			PrimitiveWriter.writeSInt32(os, customerId);
			PrimitiveWriter.writeSInt32(os, groupId);
		}
		if (hasFlag(FLAG_GROUP_RELATION_REFERENCE))
			PrimitiveWriter.writeSInt32(os, groupRelation);
	}

	public int getCode() {
		return 25;
	}
	
	public int getCustomerId() {
		return customerId;
	}
	
	public int getGroupId() {
		return groupId;
	}
	
	/**
	 * Sets the group flag whatever the groupId value is, unlike the constructors, which require a
	 * positive id.
	 */
	public void setReferencedGroup(int customerId, int groupId) {
		this.customerId = customerId;
		this.groupId = groupId;
		setFlag(FLAG_GROUP_REFERENCE);
	}
	
	public int getGroupRelationId() {
		return groupRelation;
	}
}
