package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request to stop a call, packet code 15. The call id is only on the wire when FLAG_CALLID_SET is
 * in flags.
 */
public class PTTStopCall extends PTTPrebuiltPacket {
	/**
	 * Set automatically when a call id is set.
	 */
	public static final int FLAG_CALLID_SET = 1;
	/**
	 * Type of stopping call.
	 */
	private int type = 0;	
	/**
	 * Several flags describing this packets
	 */
	private int flags=0;
	/**
	 * Id of call we want to stop.
	 * Only transmitted if FLAG_CALLID_SET is set in flags.
	 */
	private int callId;

	public PTTStopCall() {
		super();
	}
	
	public PTTStopCall(int type, int callId) {
		this.type = type;
		// A negative call id means no id: the flag stays clear and nothing is sent for it.
		if (callId >= 0)
			setCallId(callId);
	}

	public int getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

	public int getCallId() {
		return callId;
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		type = PrimitiveReader.readSInt32(payload);
		flags = PrimitiveReader.readUInt32(payload);
		// Reads in the same order writePayload writes: type, flags, then the id only if flagged.
		// Without the flag, callId keeps its earlier value.
		if (hasFlag(FLAG_CALLID_SET))
			callId = PrimitiveReader.readSInt32 (payload);
		invalidatePayload();		
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, type);
		PrimitiveWriter.writeUInt32(out, flags);
		if (hasFlag(FLAG_CALLID_SET))
			PrimitiveWriter.writeSInt32(out, callId);
	}
	
	public void setCallId(int callId) {
		this.callId = callId;
		// Setting an id always sets the flag, so the id gets written.
		setFlag(FLAG_CALLID_SET);
		invalidatePayload();
	}
	
	/**
	 * Verifies if the given flag is set in the flags of this packet.
	 * @param flag 
	 * @return True if the bit corresponding to the given flag is set in flags.
	 */
	public boolean hasFlag(int flag){
		return (flags & flag) == flag;
	}

	/**
	 * Sets the given flag in the flags of this packet.
	 * let flags = A and flag = B where A and B are bit patterns. setFlag does the operation flags = flags | flag
	 * @param flag
	 */
	public void setFlag(int flag) {
		this.flags |= flag;
		invalidatePayload();
	}
	
	/**
	 * Resets the given flag in the flags of this packet.
	 * let flags = A and flag = B where A and B are bit patterns. unsetFlag does the operation flags = flags & ~flag
	 * @param flag
	 */
	public void unsetFlag(int flag){
		this.flags &= ~flag;
		invalidatePayload();
	}

	public int getCode() {
		return 15;
	};
}
