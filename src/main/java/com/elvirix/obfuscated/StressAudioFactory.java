/*
 * Audio factory that each StressRunner installs on its client: calls record from the runner's
 * input stream through a SpeexRecorder, and incoming audio goes to a NoOpDecodingPlayer.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Audio factory that records from the runner's input stream
 * and discards everything that would be played.
 */
class StressAudioFactory implements PTTAudioFactory {
    /**
     * The runner whose input stream, config and client the recorders use.
     */
    final StressRunner runner;
    StressAudioFactory(StressRunner runner) {
        this.runner = runner;
    }

    @Override
    public int getCapabilities() {
        return 3;
    }

    @Override
    public DecodingPlayer createPlayer(PTTCodec usedCodec, String packetId, byte[] packetType, byte[] sendingUserId) throws IOException {
       // A fresh player for each incoming stream. The arguments are ignored.
       return new NoOpDecodingPlayer(this);
    }

    @Override
    public EncodingRecorder createRecorder() throws IOException {
        // A fresh recorder for each call. It reads the runner's stream only once its startRecorder
        // runs.
        return new SpeexRecorder(this);
    }

    @Override
    public void playTone(byte[] notificationSound, boolean looped) {
        //not used
    }

    @Override
    public void setMuted(boolean muted) {
        //not used
    }
}
