/*
 * Carries a software version string and its download location, read and written as two strings in
 * that fixed order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoftwareUpdateDescriptor extends DescriptorBlock {
	public String version;
	public String downloadUrl;

    @Override
    public void readData(InputStream stream) throws IOException {
    	// The order here must mirror writeData, since the stream holds no field tags.
    	version = PrimitiveReader.readString(stream);
    	downloadUrl = PrimitiveReader.readString(stream);
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        PrimitiveWriter.writeString(stream, version);
        PrimitiveWriter.writeString(stream, downloadUrl);
    }
}
