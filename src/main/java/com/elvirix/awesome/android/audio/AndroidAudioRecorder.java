/*
 * Captures microphone PCM on its own thread and writes it to an output stream. The constructor
 * claims a process-wide recording slot, which is the static recordDeviceLock flag changed under
 * recordLOCK. It then prepares the audio manager's speaker routing and builds an AudioRecord, and
 * failed() reports whether that last step happened. Calls are expected in the order constructor,
 * startRecorder, stopRecorder, deconstructRecorder. startRecorder launches run(), which reads
 * 320-byte frames under recordLOCK until stopRecorder releases the device and nulls recorder;
 * deconstructRecorder then closes the stream and undoes the routing.
 */
package com.elvirix.awesome.android.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidAudioRecorder extends Thread implements AudioRecorder {


	/**
	 * Static, so every instance shares the manager last fetched from PTTService; it stays null if
	 * that lookup throws, and the uses below check for null.
	 */
	public static AndroidAudioManager audiomanager;
	public static AudioManager audioService; 	
	
	private final String TAG = this.getClass().getSimpleName();
	private final boolean DEBUG = false;
	private AudioRecord recorder = null;

	public volatile int btvolume = -1;
	public volatile int musicvolume = -1;
	public volatile int callvolume = -1;
	
	private OutputStream output;
	
	private static final int BYTES_IN_SAMPLE = 2;
	private static final int SAMPLES_IN_FRAME = 160;
	/**
	 * 320 bytes, which is 160 mono samples of 16-bit PCM; this is the size of each read in run().
	 */
	private static final int BYTES_IN_FRAME = SAMPLES_IN_FRAME * BYTES_IN_SAMPLE;
	
	private static final int REC_GAIN_dB = 10;
	/**
	 * 10 dB expressed as an amplitude factor: 10^(10/20) ≈ 3.162, applied in run() only when
	 * AndroidAudioManager.micBoost is set.
	 */
	private static final double REC_GAIN_FACTOR = Math.pow(10, ((double)REC_GAIN_dB / 20));
	/**
	 * Minimum buffer for the factory's sampling rate; the AudioRecord is given ten times this
	 * size.
	 */
	private static final int BUFF_SIZE = AudioRecord.getMinBufferSize(
			CommonAudioFactory.getSamplingRate(), 
			AudioFormat.CHANNEL_CONFIGURATION_MONO, 
			AudioFormat.ENCODING_PCM_16BIT
		) ;
	
	/**
	 * True while some instance holds the recording device; the constructor sets it, and
	 * stopRecorder or the constructor's own failure paths clear it.
	 */
	private static volatile Boolean recordDeviceLock = false;
	/**
	 * Fair lock that serializes claiming the device, each frame read and the release in
	 * stopRecorder, so the recorder cannot be released in the middle of a read.
	 */
	public static final Lock recordLOCK = new ReentrantLock(true);
	public static final Condition recordLockRel = AndroidAudioRecorder.recordLOCK.newCondition();
	
	
	private NoiseSuppressor ns; 
	private AcousticEchoCanceler aec; 
   
	public static boolean activateBTMic = false;
	
	
	
	public AndroidAudioRecorder(OutputStream out) {
		
        // Fast check without the lock; it is repeated under recordLOCK below because another
        // instance may claim the device in between.
        if(recordDeviceLock) {
        	Log.w(TAG, "could not get the recording device");
			return;
		}
        
		try {
			
			audiomanager = PTTService.getInstance().getAudioManager();
			
		} catch (Exception e) {
			Log.d(TAG,"Exception",e);
		}
		
		if(audiomanager!=null)  audioService = audiomanager.getAudioService();
		
	    
		// create record device
		boolean claimed = false;
		try {
			
			// Waits at most 1.5 s for the lock; an interrupt while waiting lands in the outer
			// catch.
			if (recordLOCK.tryLock(1500, TimeUnit.MILLISECONDS)) {
				
				try {
					
					 if(recordDeviceLock) {
					    	Log.w(TAG, "could not get the recording device");
							return;
					}
	
					 recordDeviceLock = true;
					 // claimed records that this instance set the flag, so the failure paths below
					 // clear it only in that case.
					 claimed = true;
					 recordLockRel.signal();
				
				} catch (Exception e) {
						Log.e(TAG, "waitForSpeaker was interrupted " + e);
				} finally {
					recordLOCK.unlock();
				}
			}			
			
		} catch (Exception e) {
			Log.e(TAG, "AndroidAudioRecorder was interrupted in constructor " + e);
		}
		
		this.output = out;
		
        if (audiomanager != null) {
            // setSpeaker(-2) here is paired with releaseSpeaker(-2) in deconstructRecorder.
            audiomanager.setSpeaker(-2);

            
			 audiomanager.waitForSpeaker(500,true);
            
		}
       
        if(AndroidAudioManager.BTinUse){
        	// When Bluetooth is in use and the device type is not MODE_IN_CALL, silence production
        	// is started, and activateBTMic tells deconstructRecorder to cancel it.
        	if(audiomanager!=null && audiomanager.getDeviceType()!=AudioManager.MODE_IN_CALL){
        		
        		
        		activateBTMic=true;
        		PTTService.getInstance().produceSilence(PTTService.useSilence,1900);
        	}
        }
        
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On Android 6.0 and later, a revoked RECORD_AUDIO permission is requested again,
				// the claim is dropped and recorder stays null, so failed() returns true.
				if (ElvirixTabActivity.getInstance()!=null && ActivityCompat.checkSelfPermission(ElvirixTabActivity.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG,"request Audio Permission which is no longer granted!!!");
					ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},144471);
					if (claimed) recordDeviceLock = false;
					return;
				}
			}
			// Falls back to the plain microphone source when no audio manager is available.
			recorder = new AudioRecord(audiomanager!=null? audiomanager.getAudioSource(): MediaRecorder.AudioSource.MIC, CommonAudioFactory.getSamplingRate(), 
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFF_SIZE*10);
		} catch (Exception e) {
			Log.e(TAG, "Could not create a recorder instance", e);
			if (claimed) recordDeviceLock = false;
			return;
		}
		
	

        		
	}


	/**
	 * Lazily creates each available platform effect bound to the recorder's audio session and
	 * enables it, so recorder must be non-null; deconstructRecorder later disables both.
	 */
	private void recordingEffects(){
		boolean effectsOn=true;
		if (NoiseSuppressor.isAvailable()){
			if (ns==null){
				ns = NoiseSuppressor.create(recorder.getAudioSessionId());
			}
			ns.setEnabled(effectsOn);
		}
		
		if(AcousticEchoCanceler.isAvailable()){
			if (aec==null){
				aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
			}
			aec.setEnabled(effectsOn);
		}
		
	}
	
	
	public boolean failed() {
		return (recorder == null) ? true : false;
	}
	
	@Override
	public void startRecorder() {	
		Log.d(TAG,"waitFor starting recorder");
		
		// A recorder that was never built, or was already released, is ignored.
		if(recorder==null) return;
		
		// Thread.start() may run only once per instance, so this method must not be called twice
		// on the same recorder.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.startRecording();
			this.start();
		}
	}


	@Override
	public void stopRecorder() {
		
			if(PTTService.getInstance()!=null) PTTService.getInstance().showCallingState(false);
			
			if(recorder==null) return;
			
			try {
				
				// Taking recordLOCK waits for an in-progress read in run() to finish; if the lock
				// is not obtained within 1.5 s, the device stays claimed and recorder stays set.
				if (recordLOCK.tryLock(1500, TimeUnit.MILLISECONDS)) {
				
					try{
					
						 if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					         try {
								recorder.stop();
							} catch (IllegalStateException e) {
							}
					     }
					
					     try {
					    	 recorder.release();
					     } catch (Exception e) {
					    	 Log.e(TAG, "Error while releasing record device", e);
					     }
					
					     // Nulling recorder is what ends the loop in run() at its next check.
					     recorder = null;
					     recordDeviceLock = false;
					     recordLockRel.signal();
					     
					 }
		         	catch (Exception e) {
		         		Log.e(TAG, "AndroidAudioRecorder stopRecorder recordLOCK was interrupted " + e);
		         	} finally {
		         		recordLOCK.unlock();
		         	}
				}			
			
		} catch (Exception e) {
			Log.e(TAG, "AndroidAudioRecorder stopRecorder was interrupted " + e);
		}
			
		// In toggle mode, a stop while the button is still held down resets PTTService's button
		// and call state.
		if(PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT){
			PTTService.BUTTON_DOWN_EVENT=false;
			PTTService.BUTTON_DOWN=0L;
			PTTService.callStarted=false;
			Log.d(TAG,"Call interrupted from server");
		}
	}

	/**
	 * The Real Recording Loop Thread
	 */
	@Override
	public void run() {
	    
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
		try {		
			byte[] buffer = new byte[BYTES_IN_FRAME];
			int read =0;
		
			// Reads one frame per pass. The loop ends when stopRecorder nulls recorder or when the
			// lock cannot be taken within 1.5 s. It also ends when writing fails, because that
			// exception is caught outside the loop and ends the thread.
			while ( (recorder != null) && (recorder.getState() == AudioRecord.STATE_INITIALIZED) ) {
				
				
				try {
					if (recordLOCK.tryLock(1500, TimeUnit.MILLISECONDS)) {
						
						try {
						
		        			// read holds the number of bytes delivered or a negative error code,
		        			// so only positive counts are written below.
		        			read = recorder.read(buffer, 0, buffer.length);
		        			try {
		        				recordLockRel.signal();
		        			} catch (Exception e) {
		        			}

		     
		    			} catch (Exception e) {
		    				// a failed read is skipped, the loop goes on
		    				read=0;
		    			} finally {
		    				recordLOCK.unlock();
		    			}
	        		
		             }
		    		else{
	    				read=0;
	    				break;
	
	    			}
				} catch (Exception e) {
					read=0;
    				Log.e(TAG, "AudioRecorder run couldn't enter lock");
    				break;

				}
				
				
				if(read>0) {
					if (AndroidAudioManager.micBoost)
						CommonAudioFactory.boostVolumeByFactor(buffer, REC_GAIN_FACTOR);
					
					output.write(buffer, 0, read);
					output.flush();
	
				}
			}
		} catch (Exception e) {
			
		} 
	}
	
	@Override
	public void deconstructRecorder() {
		
		try {
			
		      output.close();
		     
		} catch (Exception e) {
			Log.w(TAG, "could not close encoded output stream", e);
		}
		
		 
		if (activateBTMic) PTTService.getInstance().cancelSilenceProduction();
	    
		  if (audiomanager != null) {
              audiomanager.releaseSpeaker(-2);
          }
		  
		  if(ns!=null) ns.setEnabled(false);
		  if(aec!=null) aec.setEnabled(false);
		  

    
	}
}
