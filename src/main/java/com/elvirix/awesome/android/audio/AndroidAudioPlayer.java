/*
 * Streams 16-bit mono PCM from an input stream into an AudioTrack on its own thread. The
 * constructor claims a speaker through the service's AndroidAudioManager, and startPlayer lazily
 * builds the track and starts the thread. run writes an optional start tone, then feeds chunks
 * read from the stream and starts playback once a voice buffer's worth is queued. At the end it
 * writes an optional stop tone and silent padding, waits briefly, then stops and releases the
 * track. state moves from NONE through INITIALISED, STARTED and PLAYING to STOPPED and RELEASED,
 * and prepareNewMixedStream lets the factory feed extra streams into a running player.
 */
package com.elvirix.awesome.android.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays audio, as long as there is audio to read
 * Listening to an input stream.
 */
public class AndroidAudioPlayer extends Thread implements AudioPlayer{

    private final String TAG = this.getClass().getSimpleName();
    private boolean debugLogging = false;
    /**
     * DEFAULT_AUDIO_BUFFER, SAMPLERATE and FEED_BUFFER_SIZE are statics shared by all players;
     * they are set when the class loads and set again by every init from the current sampling
     * rate. At 8000 Hz, DEFAULT_AUDIO_BUFFER is 8000 * 16 / 40 = 3200 bytes and FEED_BUFFER_SIZE
     * is 800 bytes, so each read takes at most 800 bytes.
     */
    private static int DEFAULT_AUDIO_BUFFER;
    public static final int CHANNELS = 1;
    public static final int BITSPERSAMPLE = 16;
    public static int SAMPLERATE;
    private InputStream in;
    private AudioTrack player;
    private AndroidAudioManager audioManager;
    private byte[] startSignal = new byte[0];
    private byte[] stopSignal = new byte[0];
    /**
     * Set once the constructor has claimed a speaker; releasePlayer hands the speaker back only
     * when this is true and then clears it, so it is released at most once per player.
     */
    private volatile boolean speakerSet = false;
    private int state = STATE_NONE;
    private int bufferSize;
    private PTTService service;
    private int minBufferSize;
    /** voice buffer: how many ms of voice are queued before the track plays (ptt.sound.buffer) */
    private static int audioBufferMs = 200;
    private int startThreshold;

    /**
     * Size of the chunks read from the input stream and fed into the AudioTrack
     */
    private static int FEED_BUFFER_SIZE = (DEFAULT_AUDIO_BUFFER = (SAMPLERATE = CommonAudioFactory.getSamplingRate())
            * BITSPERSAMPLE / 40) / 4;

    static int STATE_NONE = 0,
            STATE_INITIALISED = 1,
            STATE_STARTED = 2,
            STATE_PLAYING = 3,
            STATE_STOPPED = 4,
            STATE_RELEASED = 5;


    public AndroidAudioPlayer(InputStream in) {
        super();
        this.in = in;
        service = PTTService.getInstance();
        audioManager = service.getAudioManager();
        if (debugLogging){
            Log.d(TAG, "AudioPlayer constructed " + this);

        }
        // speakerSet is always false on a new object, so in practice this only tests for an audio
        // manager. waitForSpeaker is given 2000 ms, and the -1 passed here matches the one later
        // given to releaseSpeaker.
        if (!speakerSet && audioManager != null) {
            audioManager.setSpeaker(-1);
            audioManager.waitForSpeaker(2000L, false);
            speakerSet = true;
        } else {
            Log.w(TAG, "no audio manager, could not set a speaker");
        }
    }

    /**
     * Resets a playing player to the started state, so that a new stream
     * can be mixed into its input.
     *
     * @return true if the player was playing
     */
    @Override
    public boolean prepareNewMixedStream() {
        if (debugLogging){
            Log.d(TAG, "AudioPlayer prepareNewMixedStream " + this);
        }
        // Because the written total is already past startThreshold, moving PLAYING back to STARTED
        // makes the next successful write in run set PLAYING and call play() again. A player in
        // any other state refuses, and the factory then builds a new one.
        synchronized (this) {
            if (state == STATE_PLAYING) {
                state = STATE_STARTED;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * @param ms the voice buffer for players initialised from now on
     */
    public static void setAudioBuffer(int ms) {
        audioBufferMs = ms;
    }

    private void init() {
        if (debugLogging){
            Log.d(TAG, "AudioPlayer init " + this);
        }

        int samplingRate = CommonAudioFactory.getSamplingRate();
        SAMPLERATE = samplingRate;

        DEFAULT_AUDIO_BUFFER = SAMPLERATE * BITSPERSAMPLE / 40;
        FEED_BUFFER_SIZE = DEFAULT_AUDIO_BUFFER / 4;

        minBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // bufferSize ends up as the largest of these values: start tone plus 1600 bytes, start
        // tone plus stop tone, DEFAULT_AUDIO_BUFFER, the platform minimum, and startThreshold.
        bufferSize = Math.max(startSignal.length + 1600, startSignal.length
                + stopSignal.length);
        bufferSize = Math.max(bufferSize, Math.max(DEFAULT_AUDIO_BUFFER, minBufferSize));
        // Playback starts once the voice buffer is queued, and the track holds at least that much.
        startThreshold = Math.max(minBufferSize, SAMPLERATE * BITSPERSAMPLE / 8 * audioBufferMs / 1000);
        // startThreshold above is bytes per second times the buffer milliseconds. At 8000 Hz and
        // the default 200 ms this is 8000 * 16 / 8 * 200 / 1000 = 3200 bytes, raised to
        // minBufferSize if that is larger. This line makes the track big enough to hold that
        // amount before play().
        bufferSize = Math.max(bufferSize, startThreshold);
        if (debugLogging){
            Log.d(TAG, "bufferSize "+bufferSize);
        }
        Log.d(TAG, "StreamType " + AndroidAudioManager.audioStream);
        // From API 34 the track is built from AudioAttributes for voice-communication speech with
        // a newly generated session id. Earlier versions use the legacy constructor with the
        // stream type chosen in AndroidAudioManager. Both use streaming mode, so run must push the
        // data in with write.
        if(Build.VERSION.SDK_INT >= 34) {
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLERATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                    .build();
            player = new AudioTrack(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                    format, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }else{
            player = new AudioTrack(AndroidAudioManager.audioStream, SAMPLERATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
        }
        state = STATE_INITIALISED;
    }

    @Override
    public void startPlayer() {
        if (debugLogging){
            Log.d(TAG, "AudioPlayer startPlayer " + this);
        }
        // Without an audio manager the track is never built and the thread never started, so the
        // state stays NONE.
        if (audioManager == null) {
            Log.w(TAG, "player not started, no AudioManager");
            return;
        }
        if (debugLogging){
            Log.d(TAG, "AudioPlayer start");
        }
        synchronized (this) {
            // init runs only for a fresh player. A second call finds STARTED or a later state and
            // returns, which also keeps Thread.start from being called twice and throwing
            // IllegalThreadStateException.
            if (state < STATE_INITIALISED) {
                init();
            }
            if (state != STATE_INITIALISED) {
                Log.i(TAG, "player already running");
                return;
            }
            start();
            state = STATE_STARTED;
            // Wakes any thread waiting on this player's monitor for the state change.
            this.notify();
        }
    }

    @Override
    public void run() {
        if (debugLogging){
            Log.d(TAG, "AudioPlayer run " + this);
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        if (in != null) {
            byte[] buf = new byte[FEED_BUFFER_SIZE];
            byte[] stuffArray;
            int overallBytes = 0;
            int bytesWritten = 0;
            int bytesRead = 0;
            if (debugLogging){
                Log.d(TAG, "StartSignal length "+startSignal.length);
            }
            // A start tone is written before any stream data and counts toward the threshold that
            // triggers play().
            if (startSignal.length > 0) {
                try {
                    Log.d(TAG, "waitFor startSignal "+startSignal.length);
                    bytesWritten = player.write(startSignal, 0,
                            startSignal.length);
                } catch (IllegalStateException ex) {
                    Log.e(TAG, "Writing process was interrupted "+ex.toString());
                }
            }
            if (bytesWritten > 0) {
                overallBytes += bytesWritten;
            }



            // The loop ends when state becomes STOPPED, which happens here on a write error or at
            // end of stream. It also ends on any exception from read, which is treated as the end
            // of the audio.
            while (state != STATE_STOPPED){
                try {
                    bytesRead = in.read(buf, 0, buf.length);
                    if (debugLogging){
                        Log.d(TAG, "recently read no of bytes: "+ bytesRead +" bufferSize "+bufferSize);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "reached end of audio stream", e);
                    break;
                } catch (NullPointerException e) {
                    Log.e(TAG,
                            "NullPointerException during audio playback, uninitialized buffer");
                    break;
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG,
                            "IndexOutOfBoundsException during audio playback, buffer overrun");
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "unknown error during audio playback", e);
                    break;
                }
                if (bytesRead > 0) {
                    // Each chunk is scaled by the manager's targetVolume before writing, and the
                    // returned array becomes the read buffer for the next pass.
                    buf = CommonAudioFactory.boostVolumeByLevel(buf, audioManager.targetVolume);
                    try {
                        bytesWritten = player.write(buf, 0, bytesRead);
                    } catch (IllegalStateException ex) {
                        Log.e(TAG,"Writing process was interrupted ",ex);
                    }

                    // Any result other than these four AudioTrack error codes is added to the
                    // running total; one of them ends playback by moving to STOPPED.
                    if (bytesWritten != AudioTrack.ERROR_DEAD_OBJECT
                            && bytesWritten != AudioTrack.ERROR_INVALID_OPERATION
                            && bytesWritten != AudioTrack.ERROR_BAD_VALUE
                            && bytesWritten != AudioTrack.ERROR) {
                        overallBytes += bytesWritten;
                        if (debugLogging){
                            Log.d(TAG, "overall bytes written: " + overallBytes);
                        }
                        // play() waits until the voice buffer (at least minBufferSize bytes) is queued, so playback
                        // starts with a full buffer.
                        if (state != STATE_PLAYING
                                && overallBytes >= startThreshold) {
                            // For example, with a 3200-byte threshold and no start tone, the
                            // fourth 800-byte write reaches 3200 and starts playback. An exception
                            // from play() is only logged, and the state stays PLAYING.
                            state = STATE_PLAYING;
                            try{
                                player.play();
                            } catch (Exception e){
                                Log.e(TAG,"error not initializied " +e);
                            }

                            if (debugLogging){
                                Log.i(TAG, "audio track started, overallBytes = "
                                        + overallBytes + ", startSignal = "
                                        + startSignal.length + ", minBufferSize = "
                                        + minBufferSize);
                            }
                        }
                    } else {
                        Log.w(TAG, "AudioPlayer troubles: " + bytesWritten);
                        synchronized (this) {
                            state = STATE_STOPPED;
                        }
                    }
                }
                synchronized (this) {
                    // A negative read, meaning end of stream, stops the loop only once the track
                    // is playing; before that, the loop keeps reading.
                    if (state == STATE_PLAYING && bytesRead < 0) {
                        state = STATE_STOPPED;
                    }
                    this.notify();
                }
            }

            // close input stream
            if (in != null) {
                try {
                    in.close();
                    Log.d(TAG,"closed input stream");
                } catch (IOException ex) {
                    // ignore
                }
            } else if (debugLogging) {
                Log.d(TAG,"input stream was null");
            }

            if (debugLogging){
                Log.d(TAG,"StopSignal length "+stopSignal.length);
            }
            int writtenBytes;
            try {
                /**
                 * Start the player if it is not playing yet, so that the
                 * buffered data gets played
                 */
                if (state != STATE_PLAYING) {
                    // If the threshold was never reached, as with a short stream, play() is called
                    // here so that whatever was queued is heard.
                    player.play();
                    if (debugLogging){
                        Log.i(TAG, "audio track started");
                    }
                }
                // The stop tone is skipped when targetVolume is 0 or less, and only a positive
                // write result is added to the total.
                if (stopSignal.length > 0 && audioManager.targetVolume > 0) {
                    writtenBytes = player.write(stopSignal, 0, stopSignal.length);
                    overallBytes += writtenBytes > 0 ? writtenBytes : 0;
                }
                // padding

                int padding = bufferSize - (overallBytes % bufferSize) + bufferSize;
                // The silent padding rounds the written total up to a multiple of bufferSize and
                // then adds one more full buffer. With bufferSize 3200 and 5000 bytes written,
                // 3200 - 1800 + 3200 = 4600 zero bytes are added, bringing the total to 9600.
                stuffArray = new byte[padding];
                player.write(stuffArray, 0, stuffArray.length);
            } catch (Exception ex) {
                Log.e(TAG, "Writing process was interrupted ", ex);
            }
        }

        // give the track time to play the buffered data before stopping it
        int sleepTime = 50;
        // The default wait is 50 ms; a start tone of 3600 bytes or more lengthens it to length /
        // 16 - 50 ms, so 4000 bytes gives 200 ms.
        if (startSignal.length >= 3600) {
            sleepTime = startSignal.length / 16 - 50;
        }

        if (debugLogging) {
            Log.d(TAG, "sleepTime " + sleepTime);
        }
        try {
            // Only a playing track is slept on and stopped; notifyAll on the AudioTrack object
            // then wakes threads waiting on it for playback to end.
            if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e){
                    // do nothing
                }

                player.stop();
                synchronized (player) {
                    if (debugLogging){
                        Log.d(TAG, "player stopped, notify others " + player);
                    }
                    player.notifyAll();
                }
            }
            if (debugLogging){
                Log.i(TAG, "run() done");
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "stopping audio player was interrupted", ex);
        }
        releasePlayer();
    }

    @Override
    public void cancelPlayer() {
        if (debugLogging){
            Log.d(TAG,"AudioPlayer cancel "+this);
        }
        // A playing track is paused and flushed so that queued audio is dropped instead of played
        // out, and then stopped.
        if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            if (debugLogging){
                Log.i(TAG, "still playing, cancel that track");
            }
            player.pause();
            player.flush();
            player.stop();
        }
        releasePlayer();
    }

    /**
     * Releases the track only if it was initialised, gives back the speaker claimed in the
     * constructor, and marks the player RELEASED.
     */
    private void releasePlayer() {
        if (debugLogging){
            Log.d(TAG,"AudioPlayer release "+this);
        }

        if (player.getState() == AudioTrack.STATE_INITIALIZED) {
            player.release();
        }
        if (speakerSet) {
            audioManager.releaseSpeaker(-1);
            speakerSet = false;
        }
        state = STATE_RELEASED;
    }

    @Override
    public void waitPlayerCompleted() {
        if (debugLogging){
            Log.d(TAG,"AudioPlayer waitPlayerCompleted "+this);
        }
    }

    @Override
    public void setStartSignal(byte[] startSignal) {
        // Null is ignored, so startSignal and stopSignal are never null and the length checks in
        // init and run need no null test.
        if (startSignal != null) {
            this.startSignal = startSignal;
        }
    }

    @Override
    public void setStopSignal(byte[] stopSignal) {
        if (stopSignal != null) {
            this.stopSignal = stopSignal;
        }
    }

}
