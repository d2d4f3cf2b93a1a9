/*
 * Answers an invoke request under packet code 41 with priority 2. The payload holds an SInt32
 * result code followed by a raw object block, and setPayload takes every byte left after the code
 * as the object. The matching request is identified through the request id passed to the
 * constructor.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTInvokeResult extends PTTPrebuiltPacket {

	private int result;

	private byte[] object;

	public PTTInvokeResult(int requestId, int result, byte[] object) {
		super();
		this.result = result;
		this.object = object;
		// The request id goes through the inherited setRequestId, while result and object are
		// assigned straight to the fields.
		setRequestId(requestId);
	}

	public PTTInvokeResult() {
		super();
	}

	public void setPayload(PTTPayload payload) throws IOException {
		result = PrimitiveReader.readSInt32(payload);
		object = PrimitiveReader.readAllBytes(payload);
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, result);
		PrimitiveWriter.writeBytes(os, object);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
		invalidatePayload();
	}

	public byte[] getObject() {
		return object;
	}

	public void setObject(byte[] object) {
		this.object = object;
		invalidatePayload();
	}

	public int getCode() {
		return 41;
	}

	
	public int getPriority() {
		return 2;
	}

	/**
	 * These constants give the meaning of the result code read and written as an SInt32.
	 */
	public static final int RESULT_EXCEPTION = 2;

	public static final int RESULT_NORMAL = 1;

}
