/*
 * Audio factory for Android that hands out playback and recording objects and the codec player and
 * recorder. All playback goes through one shared player. While that player is playing, a new input
 * stream is mixed into its live MixedAudioInputStream; only otherwise are a fresh mix stream and
 * player created. The pair sits in static fields, so every factory instance sees and replaces the
 * same one.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.util.MixedAudioInputStream;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidAudioFactory extends CommonAudioFactory{


    /**
     * Both statics are assigned only together, so they always point at the most recently created
     * player and the mixed stream it reads.
     */
    protected static MixedAudioInputStream activeMixedAudioStream;
    protected static AudioPlayer activeAudioPlayer;
    private final String TAG = this.getClass().getSimpleName();
    private boolean debugLogging = true;


    /**
     * Reuses the active audio player by mixing the new stream into its
     * MixedAudioInputStream when possible; otherwise a new player is created
     * for the stream.
     */
    @Override
    public AudioPlayer getPlatformAudioPlayer(InputStream in) {
        boolean addedStream = false;
        boolean haveAudioPlayer = activeAudioPlayer != null;
        boolean haveActiveMixStream = activeMixedAudioStream != null;
        // Mixing needs an existing player, its mix stream and that stream still being active.
        // prepareNewMixedStream then succeeds only if the player is playing, and it moves the
        // player back to the started state.
        if (activeAudioPlayer != null && activeMixedAudioStream != null && activeMixedAudioStream.isActive()){
            Log.d(TAG, "trying to reuse active audio player, mixing new audio input stream");
            if (activeAudioPlayer.prepareNewMixedStream()){
                addedStream = activeMixedAudioStream.addInputStream(in);
                Log.i(TAG, "added new stream to mixed audio input stream");
            }
        }
        if (debugLogging){
            Log.d(TAG, "AudioFactory addedStream " + addedStream + " to activeAudioPlayer " + haveAudioPlayer + " activeMixAudioStream " + haveActiveMixStream);
        }
        // If any check failed or addInputStream refused the stream, the old pair is dropped from
        // the statics. A new mix stream wrapping just this input then feeds a new player, which
        // still has to be started through startPlayer.
        if (!addedStream){
            activeMixedAudioStream = new MixedAudioInputStream(in);
            activeAudioPlayer = new AndroidAudioPlayer(activeMixedAudioStream);
        }
        return activeAudioPlayer;
    }

    @Override
    public AudioPlayer getAudioExporter(InputStream in) {
        // audio export is not supported on Android
        return null;
    }

    @Override
    public AudioRecorder getPlatformAudioRecorder(OutputStream out) {
        return new AndroidAudioRecorder(out);
    }

    @Override
    public EncodingRecorder createRecorder() throws IOException {
        return new AndroidSpeexRecorder(this);
    }

    @Override
    public DecodingPlayer createPlayer(PTTCodec codec, String fileName, byte[] startTone, byte[] stopTone)
            throws IOException {
        return new AndroidSpeexPlayer(this, startTone, stopTone);
    }
}
