package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

/**
 * Result of a group info request.
 */
public interface GroupRequestCallback {
    public void onGroupResponse(GroupDescriptor group);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
