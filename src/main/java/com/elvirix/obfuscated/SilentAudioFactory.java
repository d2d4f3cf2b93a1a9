/*
 * Audio factory for clients that neither play nor record: it returns no player and no recorder,
 * and ignores tones and muting.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Audio factory that provides neither a player nor a recorder.
 */
@SuppressWarnings("ALL")
public final class SilentAudioFactory implements PTTAudioFactory {
    @Override
    public int getCapabilities() {
        // Reports the same capability value as StressAudioFactory, even though no player or
        // recorder is returned.
        return 3;
    }

    @Override
    public DecodingPlayer createPlayer(PTTCodec codec, String packetID, byte[] packetType, byte[] sendingUserId)
        throws IOException {
        // Always null, for every codec and packet.
        return null;
    }

    @Override
    public EncodingRecorder createRecorder() throws IOException {
        // Always null, so there is never a recorder.
        return null;
    }

    @Override
    public void playTone(byte[] ioBuffer, boolean stop) {
    }

    @Override
    public void setMuted(boolean mute) {
    }
}
