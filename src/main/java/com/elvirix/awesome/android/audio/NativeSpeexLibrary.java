package com.elvirix.awesome.android.audio;

import org.xiph.speex.Bits;
import org.xiph.speex.NbDecoder;
import org.xiph.speex.NbEncoder;

import java.io.StreamCorruptedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Speex codec (narrowband, 8000 Hz, 160 samples a frame) behind AndroidSpeexEncoder and
 * AndroidSpeexDecoder, with the calls of a native codec library. No native library can be loaded
 * here: a handle stands for a coder of the pure-Java JSpeex (org.xiph.speex), and a packet holds
 * the frames of one block, closed with a Speex terminator.
 */
public class NativeSpeexLibrary {

    private static final int SUBMODE_BITS = 5; // wideband flag and narrowband mode of a frame

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, EncoderState> encoders = new ConcurrentHashMap<Long, EncoderState>();
    private static final Map<Long, DecoderState> decoders = new ConcurrentHashMap<Long, DecoderState>();

    /** Bits that count what is packed into them and read from them. */
    private static class CountingBits extends Bits {
        int packed;
        int unpacked;
        int length;

        @Override
        public void init() {
            super.init();
            packed = 0;
        }

        @Override
        public void pack(int data, int nbBits) {
            super.pack(data, nbBits);
            packed += nbBits;
        }

        @Override
        public void read_from(byte[] newbytes, int offset, int len) {
            if (getBuffer().length < len) {
                setBuffer(new byte[len]);
            }
            super.read_from(newbytes, offset, len);
            unpacked = 0;
            length = len;
        }

        @Override
        public int unpack(int nbBits) {
            unpacked += nbBits;
            return super.unpack(nbBits);
        }

        @Override
        public void advance(int n) {
            unpacked += n;
            super.advance(n);
        }

        int remaining() {
            return length * 8 - unpacked;
        }
    }

    private static class EncoderState {
        final NbEncoder encoder = new NbEncoder();
        final CountingBits bits = new CountingBits();
        final float[] frame;

        EncoderState(int quality, int complexity) {
            bits.init();
            encoder.nbinit();
            encoder.setQuality(quality);
            encoder.setComplexity(complexity);
            frame = new float[encoder.getFrameSize()];
        }
    }

    private static class DecoderState {
        final NbDecoder decoder = new NbDecoder();
        final CountingBits bits = new CountingBits();
        final float[] frame;

        DecoderState() {
            bits.init();
            decoder.nbinit();
            decoder.setPerceptualEnhancement(true);
            frame = new float[decoder.getFrameSize()];
        }
    }

    public static long encoderNew(int quality, int complexity) {
        long handle = nextHandle.getAndIncrement();
        encoders.put(handle, new EncoderState(quality, complexity));
        return handle;
    }

    /** Begins a new packet. */
    public static void encoderStartBlock(long handle) {
        EncoderState state = encoders.get(handle);
        if (state != null) {
            state.bits.init();
        }
    }

    /** Encodes one frame of 160 samples into the current packet. */
    public static void encoderEncodeFrame(long handle, short[] samples) {
        EncoderState state = encoders.get(handle);
        if (state == null) {
            return;
        }
        for (int i = 0; i < state.frame.length; i++) {
            state.frame[i] = samples[i];
        }
        state.encoder.encode(state.bits, state.frame);
    }

    /**
     * Closes the packet with a terminator (a 0 bit, then 1 bits up to the byte end).
     *
     * @return the length of the packet in bytes
     */
    public static int encoderPackBytes(long handle) {
        EncoderState state = encoders.get(handle);
        if (state == null) {
            return 0;
        }
        if (state.bits.packed % 8 != 0) {
            state.bits.pack(0, 1);
            while (state.bits.packed % 8 != 0) {
                state.bits.pack(1, 1);
            }
        }
        return state.bits.packed / 8;
    }

    /**
     * Copies the packet closed by encoderPackBytes.
     *
     * @return the number of bytes copied
     */
    public static int encoderGetBytes(long handle, byte[] packet) {
        EncoderState state = encoders.get(handle);
        if (state == null) {
            return 0;
        }
        int length = Math.min(packet.length, state.bits.packed / 8);
        System.arraycopy(state.bits.getBuffer(), 0, packet, 0, length);
        return length;
    }

    public static void encoderDelete(long handle) {
        encoders.remove(handle);
    }

    public static long decoderNew() {
        long handle = nextHandle.getAndIncrement();
        decoders.put(handle, new DecoderState());
        return handle;
    }

    /** Takes the next packet, whose frames decoderReadFrame then hands out. */
    public static void decoderStartBlock(long handle, byte[] packet) {
        DecoderState state = decoders.get(handle);
        if (state != null) {
            state.bits.read_from(packet, 0, packet.length);
        }
    }

    /**
     * Decodes the next frame of the packet into 160 samples.
     *
     * @return the number of bytes of the frame's PCM (320), or -1 at the end of the packet
     */
    public static int decoderReadFrame(long handle, short[] samples) {
        DecoderState state = decoders.get(handle);
        if (state == null || state.bits.remaining() < SUBMODE_BITS) {
            return -1;
        }
        try {
            if (state.decoder.decode(state.bits, state.frame) != 0 || state.bits.remaining() < 0) {
                return -1;
            }
        } catch (StreamCorruptedException | RuntimeException e) {
            return -1;
        }
        for (int i = 0; i < state.frame.length; i++) {
            float sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, state.frame[i]));
            samples[i] = (short) Math.round(sample);
        }
        return state.frame.length * 2;
    }

    public static void decoderDelete(long handle) {
        decoders.remove(handle);
    }
}
