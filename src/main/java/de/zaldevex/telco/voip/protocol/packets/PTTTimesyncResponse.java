/*
 * Carries the server's time as one signed 64-bit value under packet code 8. Unlike the
 * acknowledgement packet it has no setter, so the value comes only from the constructor or
 * setPayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTTimesyncResponse extends PTTPrebuiltPacket {

	private long serverTime;
	
	public PTTTimesyncResponse() {
	}
	
	public PTTTimesyncResponse(long serverTime) {
		this.serverTime = serverTime;
	}
	
	/**
	 * @return the serverTime
	 */
	public long getServerTime() {
		return serverTime;
	}

	public void setPayload(PTTPayload payload) throws IOException {
		serverTime = PrimitiveReader.readSInt64(payload);
		invalidatePayload();
	}

	
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt64(out, serverTime);
	}
	@Override
	public int getCode() {
		return 8;
	}

}
