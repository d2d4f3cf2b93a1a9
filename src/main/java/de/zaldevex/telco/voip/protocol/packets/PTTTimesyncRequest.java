/*
 * Requests a time sync as packet code 7 with an empty body: both payload methods neither read nor
 * write any bytes.
 */
package de.zaldevex.telco.voip.protocol.packets;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTTimesyncRequest extends PTTPrebuiltPacket {
	
	public int getCode() {
		return 7;
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// do nothing
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		// do nothing
	}

}
