/*
 * Describes one message recipient by id, username, alias and a parameter list. writeData emits
 * them in that order, the id as a signed 32-bit int, and readData reads them back in the same
 * order, so the two must change together. MessageDescriptor writes a recipient count followed by
 * each recipient.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message recipient descriptor
 */
public class MessageRecipientDescriptor extends DescriptorBlock {
	private String alias;
	private String username;
	private int recipientId;
	private ParameterList params = new ParameterList();

	public MessageRecipientDescriptor() {
		// Convenience empty constructor
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            Recipient id
	 * @param params
	 *            Recipient parameters
	 */
	public MessageRecipientDescriptor(int id, ParameterList params) {
		recipientId = id;
		// Entries of the argument are added to this instance's own list rather than the argument
		// replacing it; a null argument throws NullPointerException.
		this.params.addParams(params.getParams());
	}

	/**
	 * @return Recipient id
	 */
	public int getRecipientId() {
		return recipientId;
	}

	/**
	 * @param username
	 *            Recipient username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return Recipient username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param alias
	 *            Recipient alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return Recipient alias
	 */
	public String getAlias() {
		return alias;
	}

	public void readData(InputStream is) throws IOException {
		recipientId = PrimitiveReader.readSInt32(is);
		username = PrimitiveReader.readString(is);
		alias = PrimitiveReader.readString(is);
		params.readParams(is);
	}

	public void writeData(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, recipientId);
		PrimitiveWriter.writeString(os, username);
		PrimitiveWriter.writeString(os, alias);
		params.writeParams(os);
	}

	public ParameterList getParams() {
		return params;
	}

	/**
	 * The alias is left out of this text form.
	 */
	public String toString() {
		return "R(" + recipientId + ", " + username + ", " + params + ")";
	}
}
