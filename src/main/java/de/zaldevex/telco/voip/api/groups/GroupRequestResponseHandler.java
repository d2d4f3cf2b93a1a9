package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;

/**
 * Hands the group of a group info request to its {@link GroupRequestCallback}.
 */
class GroupRequestResponseHandler implements PTTResponseCallback {
    private final GroupRequestCallback callback;

    GroupRequestResponseHandler(GroupRequestCallback callback) {
        this.callback = callback;
    }

    public void onResponseReceived(PTTPacket packet) {
        if (callback != null) {
            callback.onGroupResponse(((PTTGroupResponse) packet).getGroup());
        }
    }

    public void onRequestFailed(int requestId, int errorCode, String message) {
        if (callback != null) {
            callback.onRequestFailed(requestId, errorCode, message);
        }
    }
}
