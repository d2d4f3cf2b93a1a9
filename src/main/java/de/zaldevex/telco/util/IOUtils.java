package de.zaldevex.telco.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

	/**
	 * Reads until len bytes are in buf or the stream ends. Returns the number of bytes read, or -1
	 * when the stream ended before the first byte.
	 */
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(buf, off + total, len - total);
			if (n < 0) {
				return total == 0 ? -1 : total;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Skips exactly count bytes; EOFException when the stream ends first.
	 */
	public static void skipAtLeast(InputStream in, int count) throws IOException {
		readAtLeast(in, count);
	}

	/**
	 * Reads exactly count bytes; EOFException when the stream ends first.
	 */
	public static byte[] readAtLeast(InputStream in, int count) throws IOException {
		byte[] buf = new byte[count];
		if (count > 0 && readFully(in, buf, 0, count) != count) {
			throw new EOFException("stream ended before " + count + " bytes");
		}
		return buf;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
	}

	public static void copyNclose(InputStream in, OutputStream out) throws IOException {
		try {
			copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}
}
