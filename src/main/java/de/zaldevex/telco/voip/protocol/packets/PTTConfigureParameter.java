/*
 * Code 5 packet carrying a configuration code and a string value, encoded as a signed 32-bit
 * integer followed by a string. It implements PTTConfigure through getConfigureCode and the value
 * accessors.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTConfigureParameter extends PTTPrebuiltPacket implements PTTConfigure {

	private int code;
	private String value;

	public PTTConfigureParameter() {
	}

	public PTTConfigureParameter(int code_, String value_) {
		code = code_;
		value = value_;
	}

	public void setPayload(PTTPayload pp) throws IOException {
		code = PrimitiveReader.readSInt32(pp);
		value = PrimitiveReader.readString(pp);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, code);
		PrimitiveWriter.writeString(os, value);
	}

	/**
	 * This is the configuration code carried in the payload, which is distinct from the packet
	 * code that getCode returns.
	 */
	public int getConfigureCode() {
		return code;
	}

	public void setConfigureCode(int c) {
		code = c;
		invalidatePayload();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String s) {
		value = s;
		invalidatePayload();
	}

	public int getCode() {
		return 5;
	}
}
