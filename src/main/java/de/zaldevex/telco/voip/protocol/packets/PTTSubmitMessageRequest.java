/*
 * Carries a message descriptor followed by message parts as packet code 81, without a prebuilt
 * payload. getPayload serialises the descriptor into memory and returns a stream that yields those
 * bytes and then the parts' own payload stream. setPayload reads the descriptor and then hands the
 * rest of the same payload to the parts object. For that reason the descriptor must be read before
 * the parts. close releases the parts, and newResponse answers with a code 82 response.
 */
package de.zaldevex.telco.voip.protocol.packets;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a plain old PTTPacket allowing Streamed access.
 * Watch your step while using this packet!
 *
 */
public class PTTSubmitMessageRequest extends PTTPacket {

	/**
	 * Null after the no-argument constructor, and getPayload dereferences it, so either setPayload
	 * or the descriptor constructor must run before getPayload.
	 */
	private MessageDescriptor message = null;
	/**
	 * Created eagerly, so getParts, close and setPayload never see null here.
	 */
	private MessageParts parts = new MessageParts();
	
	public PTTSubmitMessageRequest() {
	}
	
	public PTTSubmitMessageRequest(MessageDescriptor message) {
		if (message == null)
			throw new IllegalArgumentException("message is null");
		this.message = message;	
	}

	public MessageDescriptor getMessage() {
		return message;
	}

	public int getCode() {
		return 81;
	}

	@Override
	public InputStream getPayload() throws IOException {
		// Only the descriptor is buffered in memory; the parts are chained on as a stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return new ChainedInputStream(new ByteArrayInputStream(out.toByteArray()), parts.getPayload());
	}
	
	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		message = new MessageDescriptor();
		message.readFrom(payload);
		
		// Consumes whatever the descriptor read left in the payload.
		parts.setPayload(payload);
	}
	
	public void close() {
		parts.close();
	}

	public MessageParts getParts() {
		return parts;
	}
	
	/**
	 * Uses the failure constructor, so a negative result or request id throws
	 * IllegalArgumentException; a result of 0 yields a response that writes root and message ids
	 * of 0.
	 */
	public PTTUpdateMessageResponse newResponse(int result) {
		return new PTTUpdateMessageResponse(getId(), result, "");
	}
	

	public int getPriority() {
		return 2;
	}
}
