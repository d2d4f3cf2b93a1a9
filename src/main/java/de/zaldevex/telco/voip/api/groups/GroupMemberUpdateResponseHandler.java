package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

/**
 * Hands the result of a group member update to its {@link UpdateGroupMemberCallback}.
 */
class GroupMemberUpdateResponseHandler implements PTTResponseCallback {
    private final UpdateGroupMemberCallback callback;

    GroupMemberUpdateResponseHandler(UpdateGroupMemberCallback callback) {
        this.callback = callback;
    }

    public void onResponseReceived(PTTPacket packet) {
        if (callback != null) {
            callback.onUpdateGroupMemberResponse(((SimpleResponse) packet).getResult());
        }
    }

    public void onRequestFailed(int requestId, int errorCode, String message) {
        if (callback != null) {
            callback.onRequestFailed(requestId, errorCode, message);
        }
    }
}
