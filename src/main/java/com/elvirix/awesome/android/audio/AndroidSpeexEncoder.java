/*
 * Turns raw 16-bit little-endian PCM from an input stream into Speex-encoded packets. Each
 * getNextPacket() call reads up to 1600 bytes, encodes every whole 320-byte frame in it as one
 * native block and returns the packed bytes. It returns null once the stream has ended or failed,
 * or the encoder was stopped. stopEncoder() shares encoderLock with getNextPacket(), so the native
 * handle is deleted only when no packet is being encoded; afterwards encoder is 0 and
 * getNextPacket() returns null.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AndroidSpeexEncoder implements Encoder {

	private final String TAG = this.getClass().getSimpleName();
	// FIXME remove before flight!
	private boolean DEBUG = false;

	public static final int BYTES_PER_SAMPLE = 2;
	public static final int SAMPLES_PER_FRAME = 160;
	public static final int AUDIO_PACKET_SIZE = 1600;
	public static final int SPEEX_FRAME_SIZE = SAMPLES_PER_FRAME * BYTES_PER_SAMPLE;

	
	/**
	 * Input stream from which to read sampled PCM data
	 */
	private InputStream pcmIn = null;
	/**
	 * These field defaults are overwritten by the constructor; the one-argument constructor uses
	 * SPEEX_QUALITY_MEDIUM.
	 */
	private int speexQuality = SPEEX_QUALITY_HIGH;
	private int speexComplexity = SPEEX_COMPLEXITY;

    /**
     * 1600 bytes is five frames of 160 samples at 2 bytes each.
     */
    private byte[] buffer = new byte[AUDIO_PACKET_SIZE];
    private boolean stopped = false;
    /**
     * last is set once the input reaches end of stream or throws; the packet being built is still
     * returned, and the next call closes the stream and returns null.
     */
    private boolean last = false;

    /**
     * The native speex encoder
     */
	private long encoder = 0;
	private NativeSpeexLibrary nativeSpeexLibrary = null;
	/**
	 * Monitor held while a packet is encoded and while the native encoder is deleted;
	 * getNextPacket() notifies it after each packet to wake stopEncoder().
	 */
	private final Object encoderLock = new Object();

	public static int SPEEX_QUALITY_LOW = 2;
	public static int SPEEX_QUALITY_MEDIUM = 4;
	public static int SPEEX_QUALITY_HIGH = 6;
	public static int SPEEX_COMPLEXITY = 10;
	
	@Override
	public void setInputStream(InputStream in) {
		pcmIn = in;
	}

	/**
	 * Create and start a speex encoder
	 * 
	 * @param inputStream
	 *            Stream from which to read raw PCM data
	 * @throws Exception 
	 */
	public AndroidSpeexEncoder(InputStream inputStream)  throws Exception {
		this(inputStream, SPEEX_QUALITY_MEDIUM, SPEEX_COMPLEXITY);
	}

	/**
	 * Create and start a speex encoder
	 * 
	 * @param inputStream
	 *            Stream from which to read raw PCM data
	 * @param speexQuality
	 *            the speex quality level
	 * @param speexComplexity
	 *            the speex complexity level
	 * @throws Exception 
	 */
	public AndroidSpeexEncoder(InputStream inputStream, int speexQuality,
			int speexComplexity) throws Exception {

		nativeSpeexLibrary = new NativeSpeexLibrary();
		Log.i(TAG, "Android native Speex encoder started.");

		this.pcmIn = inputStream;
		this.speexQuality = speexQuality;
		this.speexComplexity = speexComplexity;
	
		 try {			 
			 // The client property ptt.sound.low_quality forces SPEEX_QUALITY_LOW whatever quality
			 // was passed; any failure reading it keeps the given value.
			 if(PTTService.getInstance().getClient().getBoolProperty("ptt.sound.low_quality"	,false)){
				 speexQuality=SPEEX_QUALITY_LOW;
			 }
		 } catch (Exception e) {
		}
			
		try {
			encoder = nativeSpeexLibrary.encoderNew(speexQuality, speexComplexity);
		} catch (Error e) {
			Log.e(TAG, "Exception trying to load speex library " + e);
			// An Error from encoderNew triggers one explicit library load and retry; a second
			// failure propagates out of the constructor.
			System.loadLibrary("newspeex");
			encoder = nativeSpeexLibrary.encoderNew(speexQuality, speexComplexity);
		}
				
	}

	/**
	 * Waits up to 120 ms for getNextPacket() to finish a packet and notify before deleting the
	 * native encoder. If the wait times out, deletion goes ahead once no packet is being encoded.
	 */
	public void stopEncoder(){
		Log.i(TAG, "Android native Speex encoder stop called.");
		stopped  = true;
		
		synchronized (encoderLock) {
			try {
				encoderLock.wait(120);
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		
		if (encoder != 0) {
			nativeSpeexLibrary.encoderDelete(encoder);
			encoder = 0;
			Log.i(TAG, "Android native Speex encoder stopped.");
		}
		}
	}

	@Override
	public byte[] getNextPacket() {
		byte encodedPacket[] = null;
		
		if(last||stopped){
			try {
				pcmIn.close();
			} catch (IOException e) {
				Log.e(TAG,"IOException when trying to close audio inputstream");
			}
			return null;
		}
		
		//reset buffer here		
		buffer = new byte[AUDIO_PACKET_SIZE];
		int numReadBytes;
		
		int pos = 0;
		
		// read() may return fewer bytes than asked, so reading continues at pos until the buffer
		// holds 1600 bytes or input ends.
		while (pos < AUDIO_PACKET_SIZE) {

			try {
				numReadBytes = pcmIn.read(buffer, pos, AUDIO_PACKET_SIZE - pos);
				if (numReadBytes >= 0){					
					pos += numReadBytes;
					
				} else {
					// end of stream
					last = true;
					break;
				}
			} catch (IOException e) {
				last = true;
				Log.d(TAG,"InputStream closed");
				break;				
			} catch (Exception e) {
				last = true;
				Log.e(TAG, "InputStream closed", e);
				break;
			}
		}
				
		// Trailing bytes short of a whole frame are dropped: with pos = 1000, frameCount is 3 and
		// the last 40 bytes are not encoded. Fewer than 320 bytes gives no packet; the stream is
		// closed and null returned.
		int frameCount = pos / SPEEX_FRAME_SIZE;
		
		if(frameCount > 0) {
			synchronized (encoderLock) {
			
			short[] shortFromBuffer = new short[SAMPLES_PER_FRAME];
			
			// A zero handle means stopEncoder() has already deleted the encoder.
			if(encoder!=0){
				nativeSpeexLibrary.encoderStartBlock(encoder);
			}else{
				Log.e(TAG,"encoder is null");
				return null;
			}
			
			for (int i = 0; i < frameCount; i++) {
				
				byte[] temp = new byte[SPEEX_FRAME_SIZE];
				
				System.arraycopy(buffer, (i * SPEEX_FRAME_SIZE), temp, 0, SPEEX_FRAME_SIZE);
				
				//byte[] to short[]
				ByteBuffer temp2 = ByteBuffer.wrap(temp);
				// Little-endian pairs: the bytes 0x34, 0x12 become the sample 0x1234.
				temp2.order(ByteOrder.LITTLE_ENDIAN);
				try{
					for (int u = 0; u < shortFromBuffer.length; u++) {
						shortFromBuffer[u] = temp2.getShort();
					}
				}catch (BufferUnderflowException bofe){
					Log.e(TAG,"Error while casting byte-Array to short-Array");
					return null;
				}
				
				//encode
				if(encoder!=0)
					nativeSpeexLibrary.encoderEncodeFrame(encoder, shortFromBuffer);
				else{
					Log.e(TAG,"encoder is null");
					return null;
				}
			}
						int byteNum;
			
			// The count returned by encoderPackBytes sizes the array that encoderGetBytes fills
			// with the block's encoded output.
			if(encoder!=0) 	byteNum = nativeSpeexLibrary.encoderPackBytes(encoder);
			else {
				Log.e(TAG,"encoder is null");
				return null;
			}
			encodedPacket = new byte[byteNum];			
			if(encoder!=0) nativeSpeexLibrary.encoderGetBytes(encoder, encodedPacket);
			else {
				Log.e(TAG,"encoder is null");
				return null;
			}
			
			if(DEBUG){
				String temp = "";
				for(int i = 0; i < encodedPacket.length; i++){
					int a = encodedPacket[i];
					temp += a;
				}
				Log.d(TAG, "encoded " + frameCount + " frames: " +encodedPacket.length + " - " + temp );
			}
			
			// Wakes stopEncoder() if it is waiting; the monitor is already held here, so this
			// nested block just re-enters it.
			synchronized (encoderLock) {
				encoderLock.notify();
			}
			
			return encodedPacket;
			}
		}
		
		// Reached only when no whole frame was read.
		try {
			pcmIn.close();
		} catch (IOException e) {
			Log.e(TAG,"IOException when trying to close audio inputstream");
		}
		return null;
	}
	
}
