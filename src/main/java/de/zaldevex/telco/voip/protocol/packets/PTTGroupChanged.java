/*
 * Code 29 packet reporting a change to one group. After the group id and flags, the payload holds
 * an online-user count only if FLAG_NOUSERSONLINE is set, and a full group descriptor only if
 * FLAG_GROUPDESCRIPTOR is set. setPayload reads them back under the same tests. The setters for
 * those values turn on their flags, and the getters check the flag first.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Transmit new group informations
 */
public class PTTGroupChanged extends PTTPrebuiltPacket {
	/**
	 * The bits 1 and 2 are distinct, so flags 3 carries both optional fields.
	 */
	public static final int FLAG_NOUSERSONLINE = 1;
	public static final int FLAG_GROUPDESCRIPTOR = 2;
	private int groupId;
	private int flags;
	private int noUsersOnline;
	private GroupDescriptor group;

	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId_) {
		groupId=groupId_;
		invalidatePayload();
	}

	/**
	 * write on enabled flag this properties <li>FLAG_NOUSERSONLINE write the
	 * number how many users are online <li>FLAG_GROUPDESCRIPTOR write the
	 * entire group descriptor
	 */
	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
		PrimitiveWriter.writeUInt32(os, flags);
		if (hasFlag(FLAG_NOUSERSONLINE))
			PrimitiveWriter.writeUInt32(os, noUsersOnline);
		if (hasFlag(FLAG_GROUPDESCRIPTOR))
			PrimitiveWriter.writeDescriptor(os, group);
	}

	public void setPayload(PTTPayload pp) throws IOException {
		groupId = PrimitiveReader.readSInt32(pp);
		flags = PrimitiveReader.readUInt32(pp);
		if (hasFlag(FLAG_NOUSERSONLINE))
			noUsersOnline = PrimitiveReader.readUInt32(pp);
		if (hasFlag(FLAG_GROUPDESCRIPTOR))
			group = (GroupDescriptor) PrimitiveReader.readDescriptor(pp, new GroupDescriptor());
		invalidatePayload();
	}
	
	/**
	 * Also copies the group id from the descriptor, which replaces any earlier setGroupId value.
	 */
	public void setGroupDescriptor(GroupDescriptor gd) {
		setFlag(FLAG_GROUPDESCRIPTOR);
		this.group = gd;
		groupId= gd.getGroupId();
		invalidatePayload();
	}

	/**
	 * Turns on FLAG_NOUSERSONLINE before storing the count, so getNoUsersOnline will return it
	 * from then on.
	 */
	public void setNoUsersOnline(int count) {
		setFlag(FLAG_NOUSERSONLINE);
		noUsersOnline = count;
	}

	/**
	 * Returns null when the flag is off, even if a descriptor was stored earlier, for example
	 * after unsetFlag(FLAG_GROUPDESCRIPTOR).
	 */
	public GroupDescriptor getGroupDescriptor() {
		if (hasFlag(FLAG_GROUPDESCRIPTOR))
			return group;
		else
			return null;
	}

	/**
	 * Throws IllegalArgumentException when the flag is off, instead of returning whatever count is
	 * stored.
	 */
	public int getNoUsersOnline() {
		if (!hasFlag(FLAG_NOUSERSONLINE))
			throw new IllegalArgumentException("requesting NoUsersOnline of GroupChanged Packet that does not carry that information");
		return noUsersOnline;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}

	/**
	 * Clears only the given bits; the stored value stays, but it is no longer written or returned.
	 */
	public void unsetFlag(int flag) {
		flags &= ~flag;
		invalidatePayload();
	}

	public int getCode() {
		return 29;
	}
}
