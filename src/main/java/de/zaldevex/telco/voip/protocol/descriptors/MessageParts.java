/*
 * Holds an ordered list of message parts and converts it to and from the wire form: a signed
 * 32-bit count followed by each part's code, length and data. getPayload joins a count header with
 * each part's own payload stream in a chained stream, while setPayload reads the count and lets
 * each new part consume its header and data from the shared payload. close closes each part's
 * data.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Message parts structure
 */
public class MessageParts {
	private Vector parts = null;

	public void close() {
		if (parts != null) {
			for (int i = 0; i < parts.size(); i++) {
				MessagePart p = (MessagePart) parts.elementAt(i);
				p.close();
			}
		}
	}

	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		// A null or empty list yields only the count 0, which setPayload reads back as an empty,
		// non-null list.
		if (parts != null && parts.size() > 0) {
			PrimitiveWriter.writeSInt32(bs, parts.size());

			ChainedInputStream cis = new ChainedInputStream();
			cis.appenInputStream(new ByteArrayInputStream(bs.toByteArray()));
			for (int i = 0; i < parts.size(); i++) {
				MessagePart p = (MessagePart) parts.elementAt(i);
				cis.appenInputStream(p.getPayload());
			}
			return cis;
		} else {
			PrimitiveWriter.writeSInt32(bs, 0);
			return new ByteArrayInputStream(bs.toByteArray());
		}
	}

	public void setPayload(PTTPayload payload) throws IOException {
		// A count of zero or less leaves the loop unrun; each part reads its own code, length and
		// data from the shared payload, so parts are read strictly in order.
		int numParts = PrimitiveReader.readSInt32(payload);
		parts = new Vector();
		for (int i = 0; i < numParts; i++) {
			MessagePart part = new MessagePart();
			part.setPayload(payload);
			parts.addElement(part);
		}
	}

	public Vector getParts() {
		return parts;
	}

	/**
	 * Returns the first part with a matching code, or null when none matches or no list is set.
	 */
	public MessagePart getPart(int code) {
		if (parts == null) {
			return null;
		}
		for (int i = 0; i < parts.size(); i++) {
			MessagePart part = (MessagePart) parts.elementAt(i);
			if (part.getCode() == code) {
				return part;
			}
		}
		return null;
	}

	public void setParts(Vector parts) {
		this.parts = parts;
	}

	public void addPart(MessagePart part) {
		// The list is created on the first add, so addPart works on a fresh instance.
		if (parts == null) {
			parts = new Vector();
		}
		parts.addElement(part);
	}
}
