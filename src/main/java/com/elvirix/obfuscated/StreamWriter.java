package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The descriptors' writer: the encodings of PrimitiveWriter, under the names those descriptors use.
 */
public class StreamWriter extends PrimitiveWriter {

	public static void writeInt(OutputStream out, int value) throws IOException {
		writeSInt32(out, value);
	}

	public static void writeLong(OutputStream out, long value) throws IOException {
		writeSInt64(out, value);
	}

	/**
	 * Two bytes, big-endian: the low 16 bits of value.
	 */
	public static void writeShort(OutputStream out, int value) throws IOException {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}
}
