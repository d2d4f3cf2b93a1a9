package de.zaldevex.telco.voip.api.calls;

/**
 * Events of the {@link CallController}.
 */
public interface CallControllerListener {
    public void onPlaybackStarted(IncomingCallData call);

    public void onPlaybackCompleted(IncomingCallData call);

    /**
     * A session was created, by this user or by another one who invites this user.
     */
    public void onSessionRequest(SessionController session);

    public void onSessionAccepted(SessionController session);
}
