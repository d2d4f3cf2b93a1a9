/*
 * Packet base whose payload the subclass writes in full through writePayload. getPayloadBytes
 * builds and caches the bytes on first use, and invalidatePayload makes the next call rebuild
 * them.
 */
package de.zaldevex.telco.voip.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * For packets which are complete, when creating.
 */
public abstract class PTTPrebuiltPacket extends PTTPacket {
    /**
     * Guards the cached bytes in payload; invalidatePayload clears it.
     */
    private boolean written = false;
    private ByteArrayOutputStream payload = new ByteArrayOutputStream();

    @Override
    public InputStream getPayload() throws IOException {
        // Each call gets a fresh stream over a new copy of the cached bytes.
        return new ByteArrayInputStream(getPayloadBytes());
    }

    public byte[] getPayloadBytes() {
        if (!written) {
            synchronized (payload) {
                if (!written) {
                    try {
                        // Cleared first so a rebuild after invalidatePayload replaces the old
                        // bytes instead of appending to them.
                        payload.reset();
                        writePayload(payload);
                    }
                    catch (IOException e) {
                        // A checked IOException from writePayload is rethrown unchecked, carrying
                        // only its message.
                        throw new RuntimeException(e.getMessage());
                    }
                    written = true;
                }
            }
        }

        return payload.toByteArray();
    }

    /**
     * Call this after changing anything writePayload reads.
     */
    protected void invalidatePayload() {
        this.written = false;
    }

    @Override
    public int getPriority() {
        return PRIORITY_NORMAL;
    }

    public abstract void writePayload(OutputStream payload) throws IOException;
}
