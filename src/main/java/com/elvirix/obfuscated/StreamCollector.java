package com.elvirix.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end on a thread of its own and keeps what it read as text.
 */
public class StreamCollector extends Thread {
	private final InputStream in;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public StreamCollector(InputStream in) {
		this.in = in;
	}

	public void run() {
		byte[] buffer = new byte[1024];
		try {
			int count;
			while ((count = in.read(buffer)) >= 0) {
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			// what was read so far is kept
		}
	}

	public String getOutput() {
		return output.toString();
	}
}
