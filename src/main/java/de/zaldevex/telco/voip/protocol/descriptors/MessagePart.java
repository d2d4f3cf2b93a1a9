package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message part format in Message Request and Message Indication packets
 */
public class MessagePart {
	private static final Log log = LogFactory.getLog(MessagePart.class);

	/**
	 * length counts only the data bytes, not the code and length header.
	 */
	private int code;
	private int length = 0;

	private InputStream data = null;

	/**
	 * This constructor is for parts that setPayload fills; -1 stays as the code until then.
	 */
	MessagePart() {
		code = -1;
	}

	/**
	 * Constructor
	 * 
	 * @param code
	 *            Application specifiy code identifying the payload
	 */
	public MessagePart(int code) {
		this.code = code;
	}

	/**
	 * Sets the payload
	 * 
	 * @param length
	 *            Length of the payload
	 * @param data
	 *            Payload
	 */
	public void setData(int length, InputStream data) {
		this.length = length;
		this.data = data;
	}

	/**
	 * @return Application specific code identifying the payload
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return The length of the payload
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @return The payload
	 * @throws IOException
	 */
	public InputStream getData() throws IOException {
		return data;
	}

	/**
	 * @return The part descriptor build from the code, payload length and the
	 *         payload
	 * @throws IOException
	 */
	public InputStream getPayload() throws IOException {
		// The header is the code and then the length, each a signed 32-bit int, followed lazily by
		// the data stream. data must still be readable when the result is consumed.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		PrimitiveWriter.writeSInt32(bs, code);
		PrimitiveWriter.writeSInt32(bs, length);
		return new ChainedInputStream(
				new ByteArrayInputStream(bs.toByteArray()), data);
	}

	/**
	 * Sets the payload
	 * 
	 * @param payload
	 *            The payload
	 * @throws IOException
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		// A missing code propagates as EOFException. An EOF while reading the length or data is
		// rethrown as a plain IOException.
		code = PrimitiveReader.readSInt32(payload);
		try {
			length = PrimitiveReader.readSInt32(payload);
			data = payload.readStream(length);
		} catch (EOFException e) {
			throw new IOException("Unexpected EOF");
		}
	}

	/**
	 * data must be non-null. Close errors are logged at debug level only.
	 */
	public void close() {
		try {
			data.close();
		} catch (IOException ign) {
			log.debug("MessagePart.close()", ign);
		}
	}
}
