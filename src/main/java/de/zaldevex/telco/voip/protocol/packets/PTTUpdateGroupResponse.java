package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reply to a group update, code 101. It carries a result and flags, plus a group descriptor only
 * when FLAG_GROUP_DESCRITOR_SET is set.
 */
public class PTTUpdateGroupResponse extends PTTPrebuiltPacket implements PTTErrorCodes {

	/**
	 * Everything is fine.
	 */
	public static final int RESULT_OK = 0;
	
	public static final int RESULT_AWAITING_CONFIRMATION = 1;

	/**
	 * Result code, -1 until set
	 */
	private int result = -1;
	
	/**
	 * Defines content of each flag
	 */
	private int flags;

	/**
	 * Group descriptor is included to response (update)
	 */
	private static final int FLAG_GROUP_DESCRITOR_SET = 1;

	/**
	 * Group descriptor, only sent if FLAG_GROUP_DESCRITOR_SET is set.
	 */
	private GroupDescriptor group = null;
	
	/**
	 * result stays -1 until setResult or setPayload sets it.
	 */
	public PTTUpdateGroupResponse(){};
	
	public PTTUpdateGroupResponse(int requestId){
		setRequestId(requestId);
	};
	
	/**
	 * @return group descriptor
	 */
	public GroupDescriptor getGroup() {
		return group;
	}

	/**
	 * @param group group descriptor, or null to remove it
	 */
	public void setGroup(GroupDescriptor group) {
		// The flag and the field change together, so writePayload sends a descriptor exactly when
		// one is present.
		if (group != null) {
			setFlag(FLAG_GROUP_DESCRITOR_SET);
			this.group = group;
		} else {
			unsetFlag(FLAG_GROUP_DESCRITOR_SET);
			this.group = null;
		}
	}

	/**
	 * The result code. 0 means that everything is ok.
	 * @return result code
	 */
	public int getResult() {
		return result;
	}
		
	/**
	 * @return false if result != 0, true otherwise
	 * @see #getResult()
	 */
	public boolean isOk() {
		// Only 0 counts as ok, so RESULT_AWAITING_CONFIRMATION (1) reports false.
		return result == 0;
	}
	
	/**
	 * @param result Result code
	 * @see #getResult()
	 */
	public void setResult(int result) {
		this.result = result;
		invalidatePayload();
	}

	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, result);
		PrimitiveWriter.writeSInt32(out, flags);
		// The descriptor is written only under the flag, and setPayload reads it under the same
		// test.
		if (hasFlag(FLAG_GROUP_DESCRITOR_SET))
			PrimitiveWriter.writeDescriptor(out, group);
	}

	public void setPayload(PTTPayload payload) throws IOException {
		result = PrimitiveReader.readSInt32(payload);
		flags = PrimitiveReader.readUInt32(payload);
		// With the flag clear, group keeps whatever it held before.
		if (hasFlag(FLAG_GROUP_DESCRITOR_SET))
			group =  (GroupDescriptor) PrimitiveReader.readDescriptor(payload, new GroupDescriptor());
		invalidatePayload();
	}

	/**
	 * Verifies if the given flag is set in the flags of this packet.
	 * @param flag 
	 * @return True if the bit corresponding to the given flag is set in flags-
	 */
	public boolean hasFlag(int flag) {
		// Every bit of flag must be set. For example, flags 1 with flag 3 gives false.
		return (flags & flag) == flag;
	}

	/**
	 * Sets the given flag in the flags of this packet.
	 * let flags = A and flag = B where A and B are bit patterns. setFlag does the operation flags = flags | flag
	 * @param flag
	 */
	public void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}

	/**
	 * Resets the given flag in the flags of this packet.
	 * let flags = A and flag = B where A and B are bit patterns. unsetFlag does the operation flags = flags & ~flag
	 * @param flag
	 */
	public void unsetFlag(int flag) {
		flags &= ~flag;
		invalidatePayload();
	}
	
	public int getCode() {
		return 101;
	};
}
