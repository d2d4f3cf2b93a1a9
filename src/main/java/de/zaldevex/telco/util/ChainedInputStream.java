package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads its streams one after another, as one stream.
 */
public class ChainedInputStream extends InputStream {

	private final Vector<InputStream> streams = new Vector<InputStream>();

	public ChainedInputStream() {
	}

	public ChainedInputStream(InputStream first, InputStream second) {
		appenInputStream(first);
		appenInputStream(second);
	}

	public ChainedInputStream(InputStream[] streams) {
		for (int i = 0; i < streams.length; i++) {
			appenInputStream(streams[i]);
		}
	}

	public void appenInputStream(InputStream in) {
		if (in != null) {
			streams.addElement(in);
		}
	}

	@Override
	public int read() throws IOException {
		while (!streams.isEmpty()) {
			int ch = streams.firstElement().read();
			if (ch >= 0) {
				return ch;
			}
			streams.remove(0).close();
		}
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (!streams.isEmpty()) {
			int n = streams.firstElement().read(b, off, len);
			if (n > 0) {
				return n;
			}
			if (n < 0) {
				streams.remove(0).close();
			}
		}
		return -1;
	}

	@Override
	public int available() throws IOException {
		return streams.isEmpty() ? 0 : streams.firstElement().available();
	}

	@Override
	public void close() throws IOException {
		while (!streams.isEmpty()) {
			streams.remove(0).close();
		}
	}
}
