package de.zaldevex.telco.voip.api.clients;

import java.util.Vector;

/**
 * Result of {@link ClientListController#searchUsers}.
 */
public interface SearchUserCallback
{
	public void onResult(Vector<ClientData> users);

	public void onRequestFailed(int requestId, int errorCode, String message);
}
