package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The keep alive request is answered by the server with a keep alive
 * response.
 */
public class PTTKeepAliveRequest extends PTTPrebuiltPacket {

	public PTTKeepAliveRequest() {
		// With null echo data, writePayload emits an empty payload.
		this.echoData = null;
	}

	public PTTKeepAliveRequest(byte[] echoData) {
		this.echoData = echoData;
	}

	/**
	 * The payload of this packet consists of an arbitrary block of bytes. If
	 * no echo data is set, nothing is written.
	 */
	private byte[] echoData;

	/**
	 * Returns the echodata
	 * 
	 * @return the echo data, may be <code>null</code>
	 */
	public byte[] getEchoData() {
		return echoData;
	}

	/**
	 * Sets the echo data
	 * 
	 * @param echoData
	 *            the echo data
	 */
	public void setEchoData(byte[] echoData) {
		this.echoData = echoData;
		invalidatePayload();
	}

	/**
	 * All payload bytes are the echo data. There is no length prefix, so nothing may follow it.
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		echoData = PrimitiveReader.readAllBytes(payload);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		if (echoData != null) {
			PrimitiveWriter.writeBytes(os, echoData);
		}
	}

	public int getCode() {
		// Code 3; the matching PTTKeepAliveResponse uses 4.
		return 3;
	}

	
	/**
	 * Priority 0, unlike the 2 of the invoke packets.
	 */
	public int getPriority() {
		return 0;
	}

}
