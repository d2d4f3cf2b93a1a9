/*
 * Supplies the voice of a group call: it reads the runner's input stream through a
 * ThrottledInputStream and encodes it with J2SESpeexEncoder. startRecorder must run before
 * getNextPacket, because the encoder is created only there.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.Encoder;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

class SpeexRecorder implements EncodingRecorder {
    ThrottledInputStream stream;
    private Encoder encoder;
    final StressAudioFactory factory;
    SpeexRecorder(final StressAudioFactory factory) {
        this.factory = factory;
    }

    @Override
    public void deconstructRecorder() {
        //not used
    }

    @Override
    public void stopRecorder() {
        if (stream != null) {
            try {
                // A failed close is ignored, since the stream is dropped anyway.
                stream.close();
            } catch (IOException e) {
                //could not close, cant do anything
            }
        }
    }

    @Override
    public void startRecorder() throws IOException {
        // Opens the runner's stream with the config's byte count and interval, by default 1600 and
        // 100 in StressConfig.
        stream = new ThrottledInputStream(factory.runner.getInputStream(),
            factory.runner.config.speechRateBytes, factory.runner.config.speechRateMs);
        encoder = new J2SESpeexEncoder(stream);
    }

    @Override
    public byte[] getNextPacket() {
        byte[] result = encoder.getNextPacket();
        if (result == null) {
            // A null packet from the encoder ends the runner client's group call, so each call
            // lasts as long as the input stream.
            factory.runner.client.stopGroupCall();
        }
        return result;
    }

    @Override
    public PTTCodec getCodec() {
        return PTTCodec.DEFAULT_CODEC;
    }
}
