package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

/**
 * The descriptors' reader: the encodings of PrimitiveReader, under the names those descriptors use.
 */
public class StreamReader extends PrimitiveReader {

	public static int readInt(InputStream in) throws IOException {
		return readSInt32(in);
	}

	public static long readLong(InputStream in) throws IOException {
		return readSInt64(in);
	}

	/**
	 * Two bytes, big-endian, unsigned.
	 */
	public static int readShort(InputStream in) throws IOException {
		byte[] b = readBytes(in, 2);
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}
}
