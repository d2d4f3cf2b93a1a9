package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;

/**
 * Hands the result of a group create or update request to its {@link UpdateGroupCallback}, after
 * the notifications that the server sent ahead of it (a new group's entry among my groups).
 */
class GroupUpdateResponseHandler implements PTTResponseCallback {
    final PTTConnector connector;
    final UpdateGroupCallback callback;

    GroupUpdateResponseHandler(PTTConnector connector, UpdateGroupCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    public void onResponseReceived(final PTTPacket packet) {
        if (callback != null) {
            connector.queueTask(new Runnable() {
                public void run() {
                    callback.onUpdateGroupResponse(((PTTUpdateGroupResponse) packet).getResult());
                }
            });
        }
    }

    public void onRequestFailed(int requestId, int errorCode, String message) {
        if (callback != null) {
            callback.onRequestFailed(requestId, errorCode, message);
        }
    }
}
