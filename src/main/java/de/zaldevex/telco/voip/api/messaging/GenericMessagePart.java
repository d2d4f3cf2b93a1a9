package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * One part of a {@link GenericMessage}, held in memory: part code 1 is the text body (UTF-8).
 */
public class GenericMessagePart {
	private final int code;
	private byte[] data = new byte[0];

	public GenericMessagePart(int code) {
		this.code = code;
	}

	/**
	 * Reads the data of a received part.
	 */
	GenericMessagePart(MessagePart part) throws IOException {
		this.code = part.getCode();
		InputStream in = part.getData();
		if (in != null) {
			data = IOUtils.readAll(in);
		}
	}

	public int getCode() {
		return code;
	}

	public String getText() throws IOException {
		return new String(data, "UTF-8");
	}

	public void setText(String text) throws UnsupportedEncodingException {
		data = text.getBytes("UTF-8");
	}

	public byte[] getFile() {
		return data;
	}

	public void setFile(byte[] file) {
		data = file;
	}

	MessagePart toMessagePart() {
		MessagePart part = new MessagePart(code);
		part.setData(data.length, new ByteArrayInputStream(data));
		return part;
	}
}
