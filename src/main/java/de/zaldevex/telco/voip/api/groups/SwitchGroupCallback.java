package de.zaldevex.telco.voip.api.groups;

/**
 * Result of switching the active group.
 */
public interface SwitchGroupCallback {
    public void onGroupSwitchResponse(boolean success);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
