/*
 * Carries a single timestamp, written and read as one int64. Both setTimestamp and setPayload call
 * invalidatePayload after they change it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateTimestamp extends PTTPrebuiltPacket {
	
	private long timestamp;
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(long Timestamp) {
		this.timestamp = Timestamp;
		invalidatePayload();
	}
	
	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeInt64(out, timestamp);
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// This one value is the whole payload.
		timestamp = PrimitiveReader.readInt64(payload);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return 10;
	}
	@Override
	public int getPriority() {
		return 1;
	}
	
}
