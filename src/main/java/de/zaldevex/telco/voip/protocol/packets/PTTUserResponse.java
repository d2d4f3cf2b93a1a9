/*
 * Returns a single user as a client descriptor, which is the entire payload in both directions.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUserResponse extends PTTPrebuiltPacket {

	private ClientDescriptor user;
	
	/**
	 * Records the id of the request this response answers.
	 */
	public PTTUserResponse(int requestId) {
		setRequestId(requestId);
	}
	public PTTUserResponse() {
	}
	
	public ClientDescriptor getUser() {
		return this.user;
	}
	public void setUser(ClientDescriptor user) {
		this.user = user;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeDescriptor(out, user);
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// Reads into a new descriptor, so a descriptor previously passed to setUser is replaced
		// rather than overwritten.
		user = new ClientDescriptor();
		PrimitiveReader.readDescriptor(payload, user);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return 123;
	}

}
