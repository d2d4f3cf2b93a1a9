package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.protocol.PTTPacket;

/**
 * Hands the result of a group delete request to its {@link UpdateGroupCallback}.
 */
class GroupDeleteResponseHandler extends GroupUpdateResponseHandler {
    private final int groupId;

    GroupDeleteResponseHandler(PTTConnector connector, int groupId, UpdateGroupCallback callback) {
        super(connector, callback);
        this.groupId = groupId;
    }

    public void onResponseReceived(PTTPacket packet) {
        GroupListControllerImpl.log.debug("delete group " + groupId + ": " + packet);
        super.onResponseReceived(packet);
    }
}
