package com.elvirix.awesome.android.audio;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Records the microphone for an outgoing call: the PCM of the platform recorder goes through a pipe
 * into the Speex encoder, which hands out the packets.
 */
public class AndroidSpeexRecorder implements EncodingRecorder {

    private final AudioRecorder recorder;
    private final AndroidSpeexEncoder encoder;

    public AndroidSpeexRecorder(AndroidAudioFactory factory) throws IOException {
        PipedInputStream pcmIn = new PipedInputStream();
        recorder = factory.getPlatformAudioRecorder(new PipedOutputStream(pcmIn));
        try {
            encoder = new AndroidSpeexEncoder(pcmIn);
        } catch (Exception e) {
            throw new IOException("Speex encoder: " + e, e);
        }
    }

    @Override
    public void startRecorder() throws IOException {
        recorder.startRecorder();
    }

    @Override
    public void stopRecorder() {
        recorder.stopRecorder();
    }

    /**
     * Closes the recorder's stream and frees the encoder.
     */
    @Override
    public void deconstructRecorder() {
        recorder.deconstructRecorder();
        encoder.stopEncoder();
    }

    @Override
    public byte[] getNextPacket() {
        return encoder.getNextPacket();
    }

    @Override
    public PTTCodec getCodec() {
        return PTTCodec.DEFAULT_CODEC;
    }
}
