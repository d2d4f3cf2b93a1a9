package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

/**
 * Notified when the playback of an {@link IncomingCallData} starts and completes.
 */
public interface IncomingCallDataListener {
    public void onPlaybackStarted(IncomingCallData call);

    public void onPlaybackCompleted(IncomingCallData call, DecodingPlayer player);
}
