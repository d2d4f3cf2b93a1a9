package de.zaldevex.telco.voip.api.groups;

/**
 * Result of changing the rights of a group member: 0 done.
 */
public interface UpdateGroupMemberCallback {
    public void onUpdateGroupMemberResponse(int result);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
