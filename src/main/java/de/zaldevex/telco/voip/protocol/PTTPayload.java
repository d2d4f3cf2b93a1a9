package de.zaldevex.telco.voip.protocol;

import java.io.InputStream;

/**
 * PTTPayload defines the payload of a PTTPacket.
 */
public abstract class PTTPayload extends InputStream {

    /**
     * Subclasses define what each index selects.
     */
    public abstract InputStream getStream(int index);
}
