/*
 * Carries a call by name under packet code 40 with priority 2. The payload holds an interface
 * string, a method string and a raw argument block, in that order. setPayload reads the two
 * strings and then hands every remaining byte to args, so writePayload must also keep the argument
 * block last.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTInvokeRequest extends PTTPrebuiltPacket {

	private String intf;

	private String method;

	private byte[] args;

	public PTTInvokeRequest() {
		super();
	}

	/**
	 * All three fields are assigned directly here, while the setters each call invalidatePayload
	 * after assigning.
	 */
	public PTTInvokeRequest(String intf, String method, byte[] args) {
		super();
		this.intf = intf;
		this.method = method;
		this.args = args;
	}

	public String getMethod() {
		return method;
	}

	public String getIntf() {
		return intf;
	}

	public byte[] getArgs() {
		return args;
	}

	public void setIntf(String intf) {
		this.intf = intf;
		invalidatePayload();
	}

	public void setMethod(String method) {
		this.method = method;
		invalidatePayload();
	}

	public void setArgs(byte[] args) {
		this.args = args;
		invalidatePayload();
	}

	public void setPayload(PTTPayload payload) throws IOException {
		intf = PrimitiveReader.readString(payload);
		method = PrimitiveReader.readString(payload);
		// readAllBytes takes whatever follows the two strings, which is why args is read last.
		args = PrimitiveReader.readAllBytes(payload);
		invalidatePayload();
	}

	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeString(os, intf);
		PrimitiveWriter.writeString(os, method);
		PrimitiveWriter.writeBytes(os, args);
	}

	public int getCode() {
		return 40;
	}

	
	public int getPriority() {
		return 2;
	}
}
