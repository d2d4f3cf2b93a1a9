package de.zaldevex.telco.voip.api.calls;

/**
 * Notified when calls are added to or removed from an {@link IncomingCallHistory}.
 */
public interface IncomingCallHistoryListener {
    public void onCallAdded(IncomingCallData call);

    public void onCallRemoved(IncomingCallData call);
}
