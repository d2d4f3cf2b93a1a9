/*
 * One numbered parameter, an int code and a string value, written to a stream as the int followed
 * by the string.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ParameterDescriptor extends DescriptorBlock {

	private int code;
	private String value;

	/**
	 * Fields stay at 0 and null until readData fills them.
	 */
	public ParameterDescriptor() {
	}

	public ParameterDescriptor(int code) {
		this.code = code;
	}

	public ParameterDescriptor(int code, String value) {
		this.code = code;
		this.value = value;
	}

	public int getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		code = StreamReader.readInt(in);
		value = StreamReader.readString(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {

		StreamWriter.writeInt(out, code);
		StreamWriter.writeString(out, value);
	}
	
	/**
	 * False for both null and the empty string, so an empty value counts as absent.
	 */
	public boolean hasValue() {
		return value != null && value.length() > 0;
	}	
	
	/**
	 * Renders as code=value, for example 7=abc; a null value prints as null.
	 */
	@Override
	public String toString() {
		return code + "=" + value;
	}

}
