/*
 * Builds and parses a profile update request whose three parts are each optional: a password
 * change, a settings descriptor and an avatar. getPayload writes a uint32 bitmask of the parts
 * present, then each present part in a fixed order, and setPayload reads them back in that order.
 * The avatar is not copied into memory: the header bytes are buffered and the caller's avatar
 * stream is chained after them, so the payload comes back as a stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.descriptors.SettingsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTUpdateMyProfileRequest extends PTTPacket {

	private String oldPassword;
	private String newPassword;
	private SettingsDescriptor settings = null;
	private InputStream avatar = null;
	/**
	 * Written before the avatar bytes exactly as passed to setAvatar, so it must equal the number
	 * of bytes the stream delivers for the receiver to find the end.
	 */
	private int avatarLength;
	
	public final static int FLAG_PASSWORD_SET = 1;
	public final static int FLAG_SETTINGS_SET = 2;
	public final static int FLAG_AVATAR_SET = 4;
	
	public PTTUpdateMyProfileRequest() { }
	
	public void setSettings(SettingsDescriptor Settings) {
		this.settings = Settings;
	}
	public SettingsDescriptor getSettings() {
		return this.settings;
	}
	
	public InputStream getAvatar() {
		return avatar;
	}
	public void setAvatar(int length, InputStream avatar) {
		this.avatarLength = length;
		this.avatar = avatar;
	}
	
	public String getOldPassword() {
		return this.oldPassword;
	}
	
	public String getNewPassword() {
		return this.newPassword;
	}
	/**
	 * Keeps both passwords null or both non-null; passing exactly one null throws, so getPayload
	 * never has half a password pair to write.
	 */
	public void setPassword(String oldPassword, String newPassword) {
		if(oldPassword == null && newPassword == null) {
			this.newPassword = null;
			this.oldPassword = null;
		} else if(oldPassword != null && newPassword != null) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		} else {
			throw new IllegalArgumentException("password");
		}
	}
	
	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For example, a password change plus an avatar gives 1 | 4 = 5.
		int flags = 0;
		if(oldPassword != null && newPassword != null) {
			flags |= FLAG_PASSWORD_SET;
		}
		if(settings != null) {
			flags |= FLAG_SETTINGS_SET;
		}
		if(avatar != null) {
			flags |= FLAG_AVATAR_SET;
		}
		
		PrimitiveWriter.writeUInt32(out, flags); 
		
		if(oldPassword != null && newPassword != null) {
			PrimitiveWriter.writeString(out, oldPassword);
			PrimitiveWriter.writeString(out, newPassword);
		}
		
		if(settings != null) {
			PrimitiveWriter.writeDescriptor(out, settings);
		}
		
		// Without an avatar the buffered header is the whole payload. Otherwise the avatar length
		// is added to the header, and the avatar stream follows it.
		if(avatar == null) {
			return new ByteArrayInputStream(out.toByteArray());
		} else {
			PrimitiveWriter.writeUInt32(out, avatarLength);
			return new ChainedInputStream(new ByteArrayInputStream(out.toByteArray()), avatar);
		}
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
        // Parts whose bit is clear are not read and leave the current field values untouched.
        int flags = PrimitiveReader.readUInt32(payload);
        if((flags & FLAG_PASSWORD_SET) != 0) {
        	oldPassword = PrimitiveReader.readString(payload);
        	newPassword = PrimitiveReader.readString(payload);
        }
        if((flags & FLAG_SETTINGS_SET) != 0) {
        	settings = new SettingsDescriptor();
        	PrimitiveReader.readDescriptor(payload, settings);
        }
        if((flags & FLAG_AVATAR_SET) != 0) {
        	avatarLength = PrimitiveReader.readUInt32(payload);
        	// Takes the avatar as a stream of avatarLength bytes from the payload instead of
        	// copying them into an array.
        	avatar = payload.readStream(avatarLength);
        }
	}

	@Override
	public int getCode() {
		return 90;
	}

	@Override
	public int getPriority() {
		return 2;
	}

}
