/*
 * Carries a root id, a message id and a parameter list, encoded as two signed int32 values
 * followed by the list's own encoding. newResponse builds the matching reply, tied to this
 * packet's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateRecipientInfoRequest extends PTTPrebuiltPacket {

	private int rootId;
	private int messageId;
	/**
	 * Starts as an empty list so that a packet made with the no-argument constructor can be filled
	 * by setPayload, which reads into this existing object.
	 */
	private ParameterList params = new ParameterList();

	public PTTUpdateRecipientInfoRequest() {
		super();
	}


	public PTTUpdateRecipientInfoRequest(int rootId, int messageId, ParameterList params) {
		super();
		// Null is rejected because setPayload and writePayload call methods on params directly.
		if(params == null) {
			throw new IllegalArgumentException("params is null");
		}
		this.rootId = rootId;
		this.messageId = messageId;
		this.params = params;
	}
	
	public int getMessageId() {
		return this.messageId;
	}
	
	public ParameterList getParams() {
		return params;
	}
	
	public int getRootId() {
		return this.rootId;
	}
	
	@Override
	public void setPayload(PTTPayload payload) throws IOException {
		rootId = PrimitiveReader.readSInt32(payload);
		messageId = PrimitiveReader.readSInt32(payload);
		params.readParams(payload);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		PrimitiveWriter.writeSInt32(out, rootId);
		PrimitiveWriter.writeSInt32(out, messageId);
		params.writeParams(out);
	}


	/**
	 * The reply carries this packet's id, the given error code and an empty string.
	 */
	public PTTUpdateMessageResponse newResponse(int errorCode) {
		return new PTTUpdateMessageResponse(getId(), errorCode, "");
	}


	@Override
	public int getCode() {
		return 88;
	}
}
