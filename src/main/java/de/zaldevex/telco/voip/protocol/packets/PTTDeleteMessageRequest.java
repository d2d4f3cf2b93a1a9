/*
 * Code 89 request naming a message by a root id and a message id, sent as two signed 32-bit
 * integers in that order. newResponse builds the reply packet for it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * request to delete a message
 */
public class PTTDeleteMessageRequest extends PTTPrebuiltPacket {
	private int rootId;
	private int messageId;

	public PTTDeleteMessageRequest() {
	}
	
	public PTTDeleteMessageRequest(int rootId_, int messageId_) {
		rootId = rootId_;
		messageId = messageId_;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public int getRootId() {
		return rootId;
	}

	/**
	 * Reads the two ids in the same order writePayload writes them.
	 */
	public void setPayload(PTTPayload pp) throws IOException {
		rootId = PrimitiveReader.readSInt32(pp);
		messageId = PrimitiveReader.readSInt32(pp);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, rootId);
		PrimitiveWriter.writeSInt32(os, messageId);
	}

	/**
	 * The reply's first argument is this packet's getId() value, followed by the given state and
	 * an empty text argument.
	 */
	public PTTUpdateMessageResponse newResponse(int state) {
		return new PTTUpdateMessageResponse(getId(), state, "");
	}

	public int getCode() {
		return 89;
	}
}
