/*
 * Carries a round-trip time as one signed 64-bit value under packet code 9. It is set through the
 * constructor, setRtt or setPayload, and each path except the constructor calls invalidatePayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTTimesyncAck extends PTTPrebuiltPacket {

	/**
	 * Written and read as a signed 64-bit value, so negative values round-trip unchanged.
	 */
	private long rtt;
	
	public PTTTimesyncAck() {
	}
	
	public PTTTimesyncAck(long rtt) { 
		this.rtt = rtt;
	}
	
	/**
	 * @return the rtt
	 */
	public long getRtt() {
		return rtt;
	}

	/**
	 * @param rtt the rtt to set
	 */
	public void setRtt(long rtt) {
		this.rtt = rtt;
		invalidatePayload();
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		rtt = PrimitiveReader.readSInt64(payload);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt64(out, rtt);
	}
	@Override
	public int getCode() {
		return 9;
	}

}
