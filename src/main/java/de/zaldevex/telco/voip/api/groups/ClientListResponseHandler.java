package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersResponse;

import java.util.Vector;

/**
 * Turns the answer to a group members request into {@link ClientData} with the members' rights.
 * Members whose user the server did not send are left out.
 */
class ClientListResponseHandler implements PTTResponseCallback {
    private final GroupMembersCallback callback;

    ClientListResponseHandler(GroupMembersCallback callback) {
        this.callback = callback;
    }

    public void onResponseReceived(PTTPacket packet) {
        PTTGroupMembersResponse response = (PTTGroupMembersResponse) packet;
        Vector<ClientData> members = new Vector<ClientData>();
        for (GroupMemberDescriptor member : response.getMembers()) {
            ClientDescriptor user = response.getUser(member.getUserId());
            if (user != null) {
                ClientData data = new ClientData(user);
                data.setRights(member.getRights());
                members.addElement(data);
            }
        }
        if (callback != null) {
            callback.onResult(members);
        }
    }

    public void onRequestFailed(int requestId, int errorCode, String message) {
        if (callback != null) {
            callback.onRequestFailed(requestId, errorCode, message);
        }
    }
}
