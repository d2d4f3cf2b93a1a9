package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

/**
 * Hands the answer to a group switch request to its {@link SwitchGroupCallback}.
 */
class GroupSwitchResponseHandler implements PTTResponseCallback {
    private final int oldGroupId;
    private final int newGroupId;
    private final SwitchGroupCallback callback;

    GroupSwitchResponseHandler(int oldGroupId, int newGroupId, SwitchGroupCallback callback) {
        this.oldGroupId = oldGroupId;
        this.newGroupId = newGroupId;
        this.callback = callback;
    }

    public void onResponseReceived(PTTPacket packet) {
        boolean success = ((SimpleResponse) packet).isOk();
        GroupListControllerImpl.log.debug("switch from group " + oldGroupId + " to " + newGroupId + (success ? " done" : " failed"));
        if (callback != null) {
            callback.onGroupSwitchResponse(success);
        }
    }

    public void onRequestFailed(int requestId, int errorCode, String message) {
        if (callback != null) {
            callback.onRequestFailed(requestId, errorCode, message);
        }
    }
}
