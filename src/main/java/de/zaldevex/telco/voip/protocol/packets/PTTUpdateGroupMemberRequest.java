/*
 * Requests an update of one group member as packet code 111, with a single member descriptor as
 * the payload. Unlike the other descriptor packets, setPayload decodes into the existing member
 * object instead of creating a new one. newResponse answers with a code 112 simple response tied
 * to this packet's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Update Group Member Request (111)
 *
 */
public class PTTUpdateGroupMemberRequest extends PTTPrebuiltPacket {
	
	private GroupMemberDescriptor member;

	public PTTUpdateGroupMemberRequest() {
		// Needed because setPayload fills this object in place and creates none.
		member = new GroupMemberDescriptor();
	}
	
	public PTTUpdateGroupMemberRequest(GroupMemberDescriptor member) {
		new GroupMemberDescriptor();
		this.member = member;
	}

	public GroupMemberDescriptor getMember() {
		return member;
	}

	public void setMember(GroupMemberDescriptor member) {
		this.member = member;
		invalidatePayload();
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// Overwrites the fields of the current member, so a descriptor passed to the constructor
		// or setMember, or returned by getMember, is changed by this call.
		PrimitiveReader.readDescriptor(payload, member);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeDescriptor(out, member);
	}
	
	/**
	 * Links the reply to this request through getId().
	 */
	public SimpleResponse newResponse(int result) {
		SimpleResponse response = new SimpleResponse(112, getId());
		response.setResult(result);
		return response;
	}

	@Override
	public int getCode() {
		return 111;
	}
}
