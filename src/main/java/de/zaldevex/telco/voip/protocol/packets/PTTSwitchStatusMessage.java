/*
 * Reports the outcome of a status switch as packet code 53, carrying a switch type and a status id
 * as two signed 32-bit values, written and read in that order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSwitchStatusMessage extends PTTPrebuiltPacket {
	/**
	 * Values intended for switchType; neither the constructor nor setPayload checks that the value
	 * is one of these.
	 */
	public static final int SWITCH_ACCEPTED = 1;
	public static final int SWITCH_REJECTED = 2;
	public static final int SWITCH_BY_SERVER= 3;

	private int switchType;
	private int statusId;

	public PTTSwitchStatusMessage() {
		super();
	}
	
	public PTTSwitchStatusMessage(int switchType, int statusId) {
		this.switchType = switchType;
		this.statusId = statusId;
	}

	public int getSwitchType() {
		return switchType;
	}

	public int getStatusId() {
		return statusId;
	}
		
	/**
	 * The read order mirrors writePayload: type first, then status id.
	 */
	public void setPayload(PTTPayload payload) throws IOException {
		switchType = PrimitiveReader.readSInt32 (payload);
		statusId = PrimitiveReader.readSInt32(payload);
		invalidatePayload();
	}
	
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, switchType);
		PrimitiveWriter.writeSInt32(out, statusId);
	}
	@Override
	public int getCode() {
		return 53;
	}

}
