package de.zaldevex.telco.voip.api.calls;

/**
 * Events of a {@link SessionController}.
 */
public interface SessionControllerListener {
    public void onMembersChanged();

    public void onSessionCompleted();
}
