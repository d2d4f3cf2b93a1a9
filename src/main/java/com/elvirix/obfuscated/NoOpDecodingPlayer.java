/*
 * Player that StressAudioFactory hands out for every incoming stream. Each method returns at once,
 * so all received audio is discarded.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

class NoOpDecodingPlayer implements DecodingPlayer {
    /**
     * The creating factory. No method here reads it.
     */
    final StressAudioFactory factory;

    NoOpDecodingPlayer(final StressAudioFactory factory) {
        this.factory = factory;
    }

    @Override
    public void waitPlayerCompleted() throws InterruptedException {
        //not used
    }

    @Override
    public void stopDecoder() {
        //not used
    }

    @Override
    public void cancelPlayer() {
        //not used
    }

    @Override
    public void startPlayer() {
        //not used
    }

    @Override
    public void processData(byte[] buffer, int number) {
        //not used
    }
}
