package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Result of submitting a message, code 82. Success carries root and message ids; failure carries a
 * reason text.
 */
public class PTTUpdateMessageResponse extends PTTPrebuiltPacket implements PTTErrorCodes {

	/**
	 * this will be 0 if successful, result code otherwise
	 */
	private int result;
	
	private int rootId;
	
	private int messageId;
	
	private String failureReason;
	
	public PTTUpdateMessageResponse() {}
	
	/**
	 * Use this in order to create a successful response
	 * @param requestId
	 * @param rootId
	 * @param messageId
	 */
	public PTTUpdateMessageResponse(int requestId, int rootId, int messageId) {
		if (requestId < 0)
			throw new IllegalArgumentException("negative request id");
		// Ids must be non-negative. This constructor always sets result to 0.
		if (rootId < 0 || messageId < 0)
			throw new IllegalArgumentException("wrong message id");
		setRequestId(requestId);
		this.result = 0;
		this.rootId = rootId;
		this.messageId = messageId;
	}

	/**
	 * Use this in order to create an unsuccessful response
	 * @param requestId
	 * @param result
	 * @param failureReason
	 */
	public PTTUpdateMessageResponse(int requestId, int result, String failureReason) {
		if (requestId < 0)
			throw new IllegalArgumentException("negative request id");
		// A result of 0 passes here too, giving a response that reads as successful with ids 0.
		if (result < 0)
			throw new IllegalArgumentException("wrong result code");
		setRequestId(requestId);
		this.result = result;
		this.failureReason = failureReason;
	}

	public boolean isSuccessful() {
		return result == 0;
	}
	
	public String getFailureReason() {
		return failureReason;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public int getRootId() {
		return rootId;
	}
	
	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		result = PrimitiveReader.readSInt32(payload);
		// A result of 0 is followed by both ids. Any other value is followed by the reason string.
		if (isSuccessful()) {
			rootId = PrimitiveReader.readSInt32(payload);
			messageId = PrimitiveReader.readSInt32(payload);
		} else {
			failureReason = PrimitiveReader.readString(payload);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, result);
		// As in setPayload, 0 selects the ids and any other value, including a negative one read
		// from a payload, selects the reason.
		if (result != 0) 
			PrimitiveWriter.writeString(out, failureReason);
		else {
			PrimitiveWriter.writeSInt32(out, rootId);
			PrimitiveWriter.writeSInt32(out, messageId);
		}
		
	}

	@Override
	public int getCode() {
		return 82;
	}

}
