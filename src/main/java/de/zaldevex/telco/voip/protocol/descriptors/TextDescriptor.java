/*
 * Holds one text entry with a sequence number and an id, serialized as two signed 32-bit ints
 * followed by the string.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextDescriptor extends DescriptorBlock {
    public int sequence;
    public int id;
    public String textItem;

    public TextDescriptor() {

    }

    /**
     * Leaves id at 0 and textItem null, so toString returns null until the text is set or read.
     */
    public TextDescriptor(int sequence) {
        this.sequence = sequence;
    }

    public TextDescriptor(int sequence, int id, String textItem) {
        this.sequence = sequence;
        this.id = id;
        this.textItem = textItem;
    }

    @Override
    public void readData(InputStream stream) throws IOException {
        sequence = PrimitiveReader.readSInt32(stream);
        id = PrimitiveReader.readSInt32(stream);
        textItem = PrimitiveReader.readString(stream);
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        // Field order must match readData exactly: sequence, id, then textItem, since nothing on
        // the wire marks which field is which.
        PrimitiveWriter.writeSInt32(stream, sequence);
        PrimitiveWriter.writeSInt32(stream, id);
        PrimitiveWriter.writeString(stream, textItem);
    }
    
    @Override
    public String toString() {
    	// May return null when the descriptor was built without text.
    	return textItem;
    }

}
