package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.clients.ClientData;

import java.util.Vector;

/**
 * Result of a group members request: one {@link ClientData} per member, with the member's rights.
 */
public interface GroupMembersCallback {
    public void onResult(Vector<ClientData> members);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
