package com.elvirix.awesome.android.audio;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

import java.io.IOException;

/**
 * Plays an incoming call: the Speex decoder writes the PCM of each packet through a pipe into the
 * platform player, which plays the start tone before and the stop tone after the call. The player
 * starts with the first packet at the latest, so that a long recorded call handed over before
 * startPlayer() cannot fill the pipe and block.
 */
public class AndroidSpeexPlayer implements DecodingPlayer {

    private final AudioPlayer player;
    private final AndroidSpeexDecoder decoder;
    private boolean decoding = true;
    private boolean started = false;

    public AndroidSpeexPlayer(AndroidAudioFactory factory, byte[] startTone, byte[] stopTone) throws IOException {
        PipedInputStream pcmIn = new PipedInputStream();
        decoder = new AndroidSpeexDecoder(new PipedOutputStream(pcmIn));
        decoder.start();
        player = factory.getPlatformAudioPlayer(pcmIn);
        player.setStartSignal(startTone);
        player.setStopSignal(stopTone);
    }

    @Override
    public synchronized void startPlayer() {
        if (!started) {
            started = true;
            player.startPlayer();
        }
    }

    @Override
    public synchronized void processData(byte[] payload, int remainingPayloadMs) {
        if (decoding && payload != null) {
            startPlayer();
            decoder.processData(payload, payload.length);
        }
    }

    /**
     * Ends the input; the player stops once it has played what was decoded.
     */
    @Override
    public synchronized void stopDecoder() {
        if (decoding) {
            decoding = false;
            decoder.stop();
        }
    }

    @Override
    public void cancelPlayer() {
        stopDecoder();
        player.cancelPlayer();
    }

    @Override
    public void waitPlayerCompleted() throws InterruptedException {
        player.waitPlayerCompleted();
    }
}
