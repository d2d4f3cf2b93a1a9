/*
 * Generic reply whose packet code is chosen by the caller at construction rather than fixed by the
 * class. The payload is one signed int32 result.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class SimpleResponse extends PTTPrebuiltPacket implements PTTErrorCodes {

	private int code;
	/**
	 * Defaults to -1 until a constructor, setResult or setPayload supplies a value.
	 */
	private int result = -1;
	
	public SimpleResponse(int code) {
		this.code = code;
	}
	
	public SimpleResponse(int code, int requestId) {
		this.code = code;
		setRequestId(requestId);
	}

	public SimpleResponse(int code, int requestId, int result) {
		this.code = code;
		setRequestId(requestId);
		this.result = result;
	}
	
	public int getResult() {
		return result;
	}
	
	public void setResult(int result) {
		this.result = result;
		invalidatePayload();
	}
	
	public boolean isOk() {
		// Only results 0 and 1 count as success, so any other value, including the -1 default,
		// reports not ok.
		return result == 0 || result == 1;
	}
	
	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, result);
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		result = PrimitiveReader.readSInt32(payload);
	}
	
	@Override
	public String toString() {
		return "<SimpleResponse code=\"" + code + "\" result=\"" + result + "\" />";
	}

}
