/*
 * Carries a chunk of voice data for one call: a signed int32 call id followed by the raw bytes.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTVoiceData extends PTTPrebuiltPacket {
	private int callId;
	private byte[] data;
	
	public PTTVoiceData(){ }
	/**
	 * Stores the array as passed, without copying it.
	 */
	public PTTVoiceData(int callId, byte[] data){ 
		this.callId = callId;
		this.data = data;
	}
	
	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		callId = PrimitiveReader.readSInt32(payload);
		// No length is written before the data, so the reader takes every remaining byte. The data
		// must therefore stay the last field in writePayload.
		data = PrimitiveReader.readAllBytes(payload);
		invalidatePayload();
	}
	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, callId);
		PrimitiveWriter.writeBytes(out, data);
	}
	
	
	
	public byte[] getData() {
		return this.data;
	}
	public void setData(byte[] Data) {
		this.data = Data;
		invalidatePayload();
	}
	public int getCallId() {
		return this.callId;
	}
	public void setCallId(int CallId) {
		this.callId = CallId;
		invalidatePayload();
	}
	
	@Override
	public String toString() {
		// Reports only the data length and never the bytes; a missing array prints as len=null.
		if(data == null) {
			return "<PTTVoiceData len=null/>";
		} else {
			return "<PTTVoiceData len=" + data.length + "/>";
		}
	}
	
	@Override
	public int getPriority() {
		return 0;
	}
	
	@Override
	public int getCode() { return 14; }
}
