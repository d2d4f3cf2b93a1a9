package de.zaldevex.telco.voip.protocol;

import java.io.InputStream;

/**
 * PTTPayload defines the payload of a PTTPacket.
 */
public abstract class PTTPayload extends InputStream {

    /**
     * Returns a stream over the next <code>length</code> bytes, or over the rest when length is -1,
     * and moves past them.
     */
    public abstract InputStream readStream(int length);
}
