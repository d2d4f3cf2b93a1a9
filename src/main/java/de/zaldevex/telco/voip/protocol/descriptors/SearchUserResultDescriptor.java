/*
 * Pairs a found client with an optional position for a search result, and reads and writes both
 * through the shared primitive reader and writer. On the wire a flags word sits between the client
 * and the position. Bit FLAG_POSITION_SET decides whether a position follows, so readData,
 * writeData, getPosition and setPosition all depend on that bit rather than on the position field
 * itself.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchUserResultDescriptor extends DescriptorBlock implements NoObfuscate {
	public ClientDescriptor client;
	public static final int FLAG_POSITION_SET = 0x01;
	private int flags;
	private PositionDescriptor position;
	
    public SearchUserResultDescriptor() {
    }
    
    public SearchUserResultDescriptor(ClientDescriptor client) {
    	this.client = client;
    }
    
    public SearchUserResultDescriptor(ClientDescriptor client, PositionDescriptor position) {
    	this.client = client;
    	setPosition(position);
    }

    @Override
    public void readData(InputStream stream) throws IOException {
        client = (ClientDescriptor) PrimitiveReader.readDescriptor(stream, new ClientDescriptor());
        // The flags word is read before the position so the decoder knows whether a position
        // descriptor follows; with flags 0x01 one is read, and with flags 0x00 reading stops after
        // the word.
        flags = PrimitiveReader.readUInt32(stream);
        if (hasFlag(FLAG_POSITION_SET)) {
        	position = (PositionDescriptor) PrimitiveReader.readDescriptor(stream, new PositionDescriptor());
        }
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        PrimitiveWriter.writeDescriptor(stream, client);
        PrimitiveWriter.writeUInt32(stream, flags);
        if (hasFlag(FLAG_POSITION_SET)) {
        	PrimitiveWriter.writeDescriptor(stream, position);
        }
    }
    
    @Override
    public String toString() {
    	// Reads client.username directly, so client must be set before this is printed.
    	return "<SearchUserResultDescriptor user=\"" + client.username + "\"/>"; 
    }
    
    public PositionDescriptor getPosition() {
    	// Because this checks the flag, unsetFlag(FLAG_POSITION_SET) hides a stored position
    	// without clearing the field.
    	if (hasFlag(FLAG_POSITION_SET)) {
    		return position;
    	} else {
    		return null;
    	}
    }
    
    public void setPosition(PositionDescriptor position) {
    	if (position != null) {
    		setFlag(FLAG_POSITION_SET);
    		this.position = position;
    	} else {
    		unsetFlag(FLAG_POSITION_SET);
    		this.position = null;
    	}
    }
    
    /**
     * Returns {@code true} if the flag is set.
     */
    public boolean hasFlag(int flag) {
    	// When the argument has several bits, all of them must be set; with flags 0x01,
    	// hasFlag(0x03) is false.
    	return (flags & flag) == flag;
    }
    /**
     * Sets the flag.
     */
    public void setFlag(int flag) {
    	flags = flags | flag;
    }
    /**
     * Unsets the flag.
     */
    public void unsetFlag(int flag) {
    	flags = ~flag & flags;
    }
}
