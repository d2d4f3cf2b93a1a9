/*
 * Answers a keep alive request under packet code 4 with priority 0, carrying an optional echo byte
 * block. setPayload stores every remaining payload byte through setEchoData. writePayload writes
 * nothing when the echo data is null, leaving the payload empty.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The keep alive response is the answer of the keep alive request.
 */
public class PTTKeepAliveResponse extends PTTPrebuiltPacket {

	public PTTKeepAliveResponse() {
		super();
	}

	/**
	 * Going through setEchoData means the payload is invalidated here, just as on any later
	 * change.
	 */
	public PTTKeepAliveResponse(byte[] echoData) {
		super();
		setEchoData(echoData);
	}

	public void setPayload(PTTPayload payload) throws IOException {
		setEchoData(PrimitiveReader.readAllBytes(payload));
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		if (getEchoData() != null)
			PrimitiveWriter.writeBytes(os, getEchoData());
	}

	private byte[] echoData;

	public byte[] getEchoData() {
		return echoData;
	}

	public void setEchoData(byte[] echoData) {
		this.echoData = echoData;
		invalidatePayload();
	}

	public int getCode() {
		return 4;
	}

	
	public int getPriority() {
		return 0;
	}

}
