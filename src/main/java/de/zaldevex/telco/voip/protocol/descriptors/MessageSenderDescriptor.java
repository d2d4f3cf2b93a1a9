/*
 * Carries the sender of a message: a user id, username and alias, set by a constructor or by
 * readData. writeData emits the id as a signed 32-bit int followed by the two strings, and
 * readData must read them in that same order. MessageDescriptor reads one only when its
 * sender-present bit is set.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message sender descriptor
 */
public class MessageSenderDescriptor extends DescriptorBlock {
	private String username;
	private String alias;
	private int userId;

	public MessageSenderDescriptor() {
	}

	/**
	 * Constructor
	 * 
	 * @param uid
	 *            User ID
	 * @param username
	 *            User name
	 * @param alias
	 *            Alias
	 */
	public MessageSenderDescriptor(int uid, String username, String alias) {
		userId = uid;
		this.username = username;
		this.alias = alias;
	}

	/**
	 * @param clientInfo
	 *            Client descriptor
	 */
	public MessageSenderDescriptor(ClientDescriptor clientInfo) {
		// Takes the three values from the client descriptor's fields at construction; a null
		// argument throws NullPointerException.
		userId = clientInfo.userId;
		username = clientInfo.username;
		alias = clientInfo.alias;
	}

	/**
	 * @return User ID
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @return User name
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return Alias
	 */
	public String getAlias() {
		return alias;
	}

	public void readData(InputStream is) throws IOException {
		userId = PrimitiveReader.readSInt32(is);
		username = PrimitiveReader.readString(is);
		alias = PrimitiveReader.readString(is);
	}

	public void writeData(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, userId);
		PrimitiveWriter.writeString(os, username);
		PrimitiveWriter.writeString(os, alias);
	}
}
