package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;

/**
 * Hands the result of a group create or update request to its {@link UpdateGroupCallback}.
 */
class GroupUpdateResponseHandler implements PTTResponseCallback {
    final UpdateGroupCallback callback;

    GroupUpdateResponseHandler(UpdateGroupCallback callback) {
        this.callback = callback;
    }

    public void onResponseReceived(PTTPacket packet) {
        if (callback != null) {
            callback.onUpdateGroupResponse(((PTTUpdateGroupResponse) packet).getResult());
        }
    }

    public void onRequestFailed(int requestId, int errorCode, String message) {
        if (callback != null) {
            callback.onRequestFailed(requestId, errorCode, message);
        }
    }
}
