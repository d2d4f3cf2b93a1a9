/*
 * Mixes signed 16-bit little-endian PCM from a changing set of input streams into one caller
 * buffer by adding samples and clipping them. read copies the stream list, pulls a block from each
 * stream that reports data, and adds it into the zeroed output. It drops streams whose available()
 * is negative or that throw, and pauses 40 ms when nothing arrived but streams remain.
 * addInputStream may run on another thread and wakes a waiting reader. close marks the mixer
 * closed, which ends the read loop and makes addInputStream refuse new streams.
 */
package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RAW PCM data from multiple input streams is read out and mixed into a new buffer. The buffer may
 * be used as a new stream input.
 *
 */

public class MixedAudioInputStream extends InputStream implements NoObfuscate {

	private static final Log log = LogFactory.getLog(MixedAudioInputStream.class);
	/**
	 * print additional debug log messages, false for normal operation
	 *
	 */
	private boolean debugLogging = false;

	/**
	 * Add and remove may happen on other threads; read iterates over a copy, so changes made
	 * during a pass do not disturb that pass.
	 */
	private Vector<InputStream> streams = new Vector<InputStream>();

	private boolean isClosed = false;

	/**
	 * Used only in the non-clipping branch of mixByteArray; at 1 an in-range sum is stored
	 * unchanged.
	 */
	private float scalingFactor = 1;

	public MixedAudioInputStream() {
		super();
	}

	public MixedAudioInputStream(InputStream[] newStreams) {
		super();
		if (newStreams == null) {
			throw new IllegalArgumentException("no stream");
		}

		for (int i = 0; i < newStreams.length; i++) {
			if (newStreams[i] != null) {
				streams.addElement(newStreams[i]);
				if (this.debugLogging) {
					log.info("add initial input stream " + newStreams[i]);
				}
			}
		}

	}

	public MixedAudioInputStream(InputStream newStream) {
		this(new InputStream[] { newStream });
	}

	public boolean addInputStream(InputStream stream) {
		synchronized (this) {
			if (this.isClosed) {
				return false;
			}
			this.streams.addElement(stream);
			if (this.debugLogging) {
				log.info("add input stream " + stream);
			}
			this.notify();
			return true;
		}
	}

	public int read() throws IOException {
		throw new UnsupportedOperationException(
			"MixedAudioInputStream does not support reading unspecified length from stream");
	}

	@SuppressWarnings("unchecked")
	public int read(byte[] b, int off, int len) throws IOException {

		int maxStreamRead;
		int streamRead;
		int streamId;
		int inputStreamCount = this.streams.size();
		int notAvailableCount = 0;

		// The output starts as silence so each stream's block can be added onto it; a pass with no
		// data returns zeros.
		Arrays.fill(b, off, off + len, (byte) 0);

		Vector streamsExecuted = new Vector(streams);
		Iterator stream;
		// -2 marks that no stream was polled yet; any poll raises it to at least -1, so the loop
		// ends after one pass over a non-empty copy.
		maxStreamRead = -2;

		while ((maxStreamRead == -2 && !this.isClosed)) {
			stream = streamsExecuted.iterator();
			streamId = 0;
			while (stream.hasNext()) {
				InputStream i = (InputStream) stream.next();
				streamId++;
				streamRead = -1;
				// The scratch buffer matches b's length because mixByteArray requires equal
				// lengths, and data lands at the same offset as in b.
				byte streamReadBuffer[] = new byte[b.length];
				try {

					int available = i.available();
					if (this.debugLogging) {
						log.debug("stream " + streamId + " available: " + available);
					}
					if (available > 0) {
						streamRead = i.read(streamReadBuffer, off, len);
					} else {
						if (available == 0) {
							streamRead = 0;
						} else {
							if (this.debugLogging) {
								log.debug("no data in stream " + i);
							}
						}
					}
				} catch (IOException e) {
					if (this.debugLogging) {
						log.debug("end of stream");
					}
					notAvailableCount += 1;
				}
				// The result is the longest read, e.g. reads of 320 and 160 bytes return 320, and
				// the shorter stream's tail adds nothing.
				maxStreamRead = Math.max(maxStreamRead, streamRead);
				if (this.debugLogging) {
					log.info("read input stream " + i);
				}
				if (streamRead == -1) {
					try {
						i.close();
					} catch (Exception e3) {
						// ignore failures while closing
					}
					// packet or file end
					if (this.debugLogging) {
						log.info("remove input stream " + i);
					}
					this.streams.remove(i);
				} else {
					mixByteArray(b, streamReadBuffer);
				}
			}
			synchronized (this) {
				// Fails only when every stream counted at the start threw an IOException and none
				// remain.
				if (notAvailableCount == inputStreamCount && this.streams.isEmpty()) {
					close();
					throw new IOException("end of all streams");
				}
				// Some streams ended but others remain, so the caller gets an empty read instead
				// of end-of-stream.
				if (maxStreamRead == -1 && !this.streams.isEmpty()) {
					maxStreamRead = 0; // wait for more data
				}
			}
			if (maxStreamRead == 0) {
				try {
					// wait if no input is available but input streams still exist
					synchronized (this) {
						this.notify();
						// A short pause before returning 0 keeps a looping caller from spinning.
						this.wait(40);
					}
				} catch (InterruptedException e4) {
					e4.printStackTrace();
				}
			}
		}
		return maxStreamRead;
	}

	/**
	 * Mixes whole arrays, not just off..len; a sum at or beyond the short range is clipped, e.g.
	 * 30000 + 10000 becomes 32767.
	 */
	private void mixByteArray(byte[] baseBuffer, byte[] newInput) {
		if (baseBuffer.length != newInput.length) {
			log.error("can't mix audio buffers with different length");
			throw new IllegalArgumentException("can't mix audio buffers with different length");
		}
		if (baseBuffer.length % 2 > 0) {
			log.error("PCM stream buffer is uneven, 16Bit samples are expected");
			return;
		}

		int basePos = 0;
		float baseSample = 0;
		float newSample = 0;

		for (int i = 0; i < baseBuffer.length; i = i + 2) {
			// signed 16 bit little endian samples
			basePos = (baseBuffer[i] & 0xFF) | (baseBuffer[i + 1] << 8);
			baseSample = basePos;
			basePos = (newInput[i] & 0xFF) | (newInput[i + 1] << 8);
			newSample = basePos;

			if (baseSample + newSample >= Short.MAX_VALUE) {
				baseBuffer[i] = (byte) (0xFF);
				baseBuffer[i + 1] = (byte) (0x7F);
			} else {
				if (baseSample + newSample <= Short.MIN_VALUE) {
					baseBuffer[i] = (byte) (0x00);
					baseBuffer[i + 1] = (byte) (0x80);
				} else {
					basePos = (int) ((baseSample + newSample) * scalingFactor);
					baseBuffer[i] = (byte) (basePos & 0xFF);
					baseBuffer[i + 1] = (byte) ((basePos >> 8) & 0xFF);
				}
			}
		}
	}

	public boolean isActive() {
		synchronized (this) {
			return !this.isClosed;
		}
	}

	public void close() {
		synchronized (this) {
			this.isClosed = true;
			this.notify();
		}
		// Works on a copy because read may remove entries at the same time.
		for (InputStream inputStream : new Vector<InputStream>(this.streams)) {
			try {
				if (this.debugLogging) {
					log.info("close input stream " + inputStream);
				}
				inputStream.close();
			} catch (Exception e) {
				// ignore failures while closing
			}
		}
	}

}
