/*
 * Updates the user's own membership in one group as packet code 106. The payload is a signed group
 * id, a signed status and a settings descriptor, in that order both ways. By default the group id
 * is 0, the status is -1 and the settings are a new, empty-constructed descriptor. setPayload
 * decodes the settings into the existing descriptor object, not a new one. The constructor goes
 * through the setters, so each of them invalidates the payload. newResponse answers with a code
 * 107 simple response tied to this packet's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateMyGroupRequest extends PTTPrebuiltPacket implements PTTUserGroupStatusConstants {

	/**
	 * The unique group id
	 */
	private int groupId = 0;
	
	/**
	 * The user status in the group
	 */
	private int status = -1;
	
	/**
	 * The group settings
	 */
	private GroupSettingsDescriptor settings = new GroupSettingsDescriptor();

	public PTTUpdateMyGroupRequest() {}

	/**
	 * The descriptor passed here is kept by reference, not copied.
	 */
	public PTTUpdateMyGroupRequest(int groupId, int status, GroupSettingsDescriptor descriptor) {
		setGroupId(groupId);
		setStatus(status);
		setSettings(descriptor);
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
		invalidatePayload();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		invalidatePayload();
	}

	/**
	 * @param settings
	 */
	public void setSettings(GroupSettingsDescriptor settings) {
		this.settings = settings;
		invalidatePayload();
	}

	public GroupSettingsDescriptor getSettings() {
		return settings;
	}

	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, groupId);
		PrimitiveWriter.writeSInt32(out, status);
		PrimitiveWriter.writeDescriptor(out, settings);
	}

	public void setPayload(PTTPayload payload) throws IOException {
		groupId = PrimitiveReader.readSInt32(payload);
		status = PrimitiveReader.readSInt32(payload);
		// Fills the current settings object in place, so a descriptor given to the constructor or
		// setSettings, or returned by getSettings, is changed by a decode.
		PrimitiveReader.readDescriptor(payload, settings);
		invalidatePayload();
	}
	
	public PTTPacket newResponse(int result) {
		// Links the reply to this request through getId().
		SimpleResponse response = new SimpleResponse(107, getId());
		response.setResult(result);
		return response;
	}

	public int getCode() {
		return 106;
	}
}
