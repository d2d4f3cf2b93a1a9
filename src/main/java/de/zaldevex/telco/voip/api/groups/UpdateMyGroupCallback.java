package de.zaldevex.telco.voip.api.groups;

/**
 * Result of joining, leaving or changing the own settings of a group: 0 done, 1 failed.
 */
public interface UpdateMyGroupCallback {
    public void onUpdateMyGroupResponse(int result);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
