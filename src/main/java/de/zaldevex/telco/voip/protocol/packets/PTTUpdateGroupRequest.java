/*
 * Asks the server to add, change or delete a group as packet code 100. The payload is a signed
 * action code followed by the group descriptor, in that order both ways. The setters and
 * setPayload invalidate the payload after a change. newResponse builds a code 101 response
 * carrying this packet's id and the given result. The action value is never checked against the
 * three constants.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateGroupRequest extends PTTPrebuiltPacket {

	/**
	 * A new group is added
	 */
	public static final int ACTION_NEW = 0;
	/**
	 * group definition is updated (changed)
	 */
	public static final int ACTION_UPDATE = 1;
	/**
	 * group is deleted
	 */
	public static final int ACTION_DELETE= 2;

	/**
	 * Denotes which action should be taken
	 */
	private int action;
	/**
	 * Group Definition
	 */
	private GroupDescriptor group;

	/**
	 * Leaves action at 0, which equals ACTION_NEW, and group null.
	 */
	public PTTUpdateGroupRequest() {
	};

	public PTTUpdateGroupRequest(int action, GroupDescriptor group) {
		this.action = action;
		this.group = group;
	}

	/**
	 * @return action field
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @param action field
	 */
	public void setAction(int action) {
		this.action = action;
		invalidatePayload();
	}

	/**
	 * @return Group
	 */
	public GroupDescriptor getGroup() {
		return group;
	}

	/**
	 * @param group
	 */
	public void setGroup(GroupDescriptor group) {
		this.group = group;
		invalidatePayload();
	}

	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, action);
		PrimitiveWriter.writeDescriptor(out, group);
	}

	public void setPayload(PTTPayload payload) throws IOException {
		action = PrimitiveReader.readSInt32(payload);
		// Decodes into a new descriptor, so an instance returned earlier by getGroup is left
		// unchanged.
		group = new GroupDescriptor();
		PrimitiveReader.readDescriptor(payload, group);
		invalidatePayload();
	}
	
	/**
	 * The response's result starts at -1, so it is set here before the response is returned.
	 */
	public PTTUpdateGroupResponse newResponse(int result) {
		PTTUpdateGroupResponse response = new PTTUpdateGroupResponse(getId());
		response.setResult(result);
		return response;
	}

	public int getCode() {
		return 100;
	}

}
