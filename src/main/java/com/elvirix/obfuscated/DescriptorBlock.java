package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A length-prefixed record: a UInt32 byte count, then the body that writeData writes. readFrom
 * hands readData exactly that many bytes, so a descriptor may stop early on an EOFException for
 * fields an older peer leaves off, and the stream stays in step.
 */
public abstract class DescriptorBlock {

	public abstract void readData(InputStream in) throws IOException;

	public abstract void writeData(OutputStream out) throws IOException;

	public void readFrom(InputStream in) throws IOException {
		int length = PrimitiveReader.readUInt32(in);
		readData(new ByteArrayInputStream(IOUtils.readAtLeast(in, length)));
	}

	/**
	 * Returns the number of bytes written, prefix included.
	 */
	public int writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeData(body);
		int count = PrimitiveWriter.writeUInt32(out, body.size());
		body.writeTo(out);
		return count + body.size();
	}
}
