/*
 * Decodes Speex packets into 16-bit little-endian PCM and writes the result to an output stream.
 * start() creates the native decoder handle that processData() uses for each packet, and stop()
 * deletes that handle and closes the stream, so calls must run start, then processData, then stop.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.voip.api.audio.Decoder;

import java.io.IOException;
import java.io.OutputStream;

public class AndroidSpeexDecoder implements Decoder {

	private final String TAG = this.getClass().getSimpleName();
	private final boolean DEBUG = false;
	
	private OutputStream out;
	private long totalTime;
	private long totalTime2;
	private int frameCount;
	

	public static final int BYTES_PER_SAMPLE = 2;
	public static final int SAMPLES_PER_FRAME = 160;
	public static final int AUDIO_PACKET_SIZE = 1600;
	public static final int SPEEX_FRAME_SIZE = SAMPLES_PER_FRAME * BYTES_PER_SAMPLE;
	


	/**
	 * the native speex-decoder
	 */
	private NativeSpeexLibrary nsl;
	private long nativeDecoder;

	public AndroidSpeexDecoder(OutputStream out) {
		try {
			
			nsl = new NativeSpeexLibrary();
		} catch (Exception e) {
			
		}
		this.out = out;
	}

	@Override
	public void processData(byte[] speexData, int length) {
		if (speexData == null || speexData.length == 0) return;

		// A zero length ends here; only the first length bytes are copied, so length must not
		// exceed speexData.length.
		if (length != 0) {

			byte[] packet = new byte[length];
			System.arraycopy(speexData, 0, packet, 0, length);

			int bytecount = 0;
			short[] output = new short[SAMPLES_PER_FRAME];
			byte[] decodedAsBytes = new byte[SPEEX_FRAME_SIZE];

			// start decoding speex
			nsl.decoderStartBlock(nativeDecoder, packet);
			// One packet can hold several frames; decoderReadFrame yields 160 samples per call and
			// returns a negative count once the block is exhausted.
			while (true) {
				long time = System.currentTimeMillis();
				bytecount = nsl.decoderReadFrame(nativeDecoder, output);

				// end of decoding reached
				if (bytecount < 0) break;

				frameCount++;
				
				//short array to bytearray
				for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
					// Low byte first: a sample of 0x1234 becomes the bytes 0x34, 0x12.
					decodedAsBytes[i*BYTES_PER_SAMPLE] = (byte) output[i];
					decodedAsBytes[i*BYTES_PER_SAMPLE+1] = (byte) (output[i] >> 8);
				}
						
				if (out != null) {
					try {
						out.write(decodedAsBytes);
					} catch (IOException e) {
						
						
						try {
							out.close();
						} catch (IOException e1) {
						}
						// After a write failure the stream is dropped, so later frames are still
						// decoded but discarded.
						out = null;
					}
				}

				
			}

		}
	}


	@Override
	public void start() {
		try {
			nativeDecoder = nsl.decoderNew();
		} catch (Error e) {
			Log.e(TAG, "Exception trying to load speex library " + e);
			// If creating the decoder throws an Error, the library is loaded by name and the call
			// is retried once; a second failure propagates.
			System.loadLibrary("newspeex");
			nativeDecoder = nsl.decoderNew();
		}
		frameCount = 0;
		totalTime = 0;
	}

	@Override
	public void stop() {
		nsl.decoderDelete(nativeDecoder);

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}
		
	}
}
