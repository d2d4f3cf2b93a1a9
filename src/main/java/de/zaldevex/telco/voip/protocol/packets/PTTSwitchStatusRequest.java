/*
 * Asks to switch to a status as packet code 52, carrying a signed status id followed by a string
 * text. The fields can come from a constructor, from the setters or from a decoded payload. Each
 * setter and setPayload call invalidatePayload, which keeps this packet in step with the
 * prebuilt-packet base class.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSwitchStatusRequest extends PTTPrebuiltPacket {
	
	private int statusId;
	/**
	 * Stays null with the no-argument and one-argument constructors, and is still passed to
	 * writeString in that case.
	 */
	private String statusText;

	public PTTSwitchStatusRequest() {
	}

	public PTTSwitchStatusRequest(int statusId) {
		this.statusId = statusId;
	}

	public PTTSwitchStatusRequest(int statusId, String statusText) {
		this.statusId = statusId;
		this.statusText = statusText;
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		// Must stay in step with writePayload: the id comes first, then the text.
		statusId = PrimitiveReader.readSInt32(payload);
		statusText = PrimitiveReader.readString(payload);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, statusId);
		PrimitiveWriter.writeString(out, statusText);
	}
	/**
	 * @return the statusId
	 */
	public int getStatusId() {
		return statusId;
	}
	
	/**
	 * @param statusId the statusId to set
	 */
	public void setStatusId(int statusId) {
		this.statusId = statusId;
		invalidatePayload();
	}
	
	/**
	 * @return the statusText
	 */
	public String getStatusText() {
		return statusText;
	}
	
	/**
	 * @param statusText the statusText to set
	 */
	public void setStatusText(String statusText) {
		this.statusText = statusText;
		invalidatePayload();
	}
	
	@Override
	public int getCode() {
		return 52;
	}

}
