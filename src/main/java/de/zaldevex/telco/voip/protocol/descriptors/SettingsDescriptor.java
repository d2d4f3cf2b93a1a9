package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The user's profile settings. No part of the client reads their fields, so the body is kept as
 * it came and written back unchanged.
 */
public class SettingsDescriptor extends DescriptorBlock {

	private byte[] data = new byte[0];

	public SettingsDescriptor() {
	}

	@Override
	public void readData(InputStream in) throws IOException {
		data = PrimitiveReader.readAllBytes(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		PrimitiveWriter.writeBytes(out, data);
	}
}
