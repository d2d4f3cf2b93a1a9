package de.zaldevex.telco.voip.api.groups;

/**
 * Result of creating, updating or deleting a group: 0 done, 1 awaiting confirmation, 2 rejected.
 */
public interface UpdateGroupCallback {
    public void onUpdateGroupResponse(int result);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
