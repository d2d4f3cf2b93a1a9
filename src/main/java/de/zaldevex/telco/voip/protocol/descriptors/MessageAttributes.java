/*
 * Extends a parameter list with one recipients string; MessageDescriptor writes this block only
 * when its attributes are present.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message attributes structure
 */
public class MessageAttributes extends ParameterList {
	private String recipients;

	/**
	 * @param recipients
	 *            Sets the recipients box
	 */
	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	/**
	 * @return Gets the recipients box
	 */
	public String getRecipients() {
		return recipients;
	}

	public void writeTo(OutputStream os) throws IOException {
		// readFrom consumes the inherited parameters first and then the string, so both methods
		// must keep this order.
		writeParams(os);
		PrimitiveWriter.writeString(os, recipients);
	}

	public void readFrom(InputStream is) throws IOException {
		readParams(is);
		recipients = PrimitiveReader.readString(is);
	}

}
