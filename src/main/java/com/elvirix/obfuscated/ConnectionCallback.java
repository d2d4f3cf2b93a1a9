package com.elvirix.obfuscated;

/**
 * Hands a session over for handling of its received packets.
 */
public interface ConnectionCallback {

    void enqueueSession(VoipClient session);

}
