package de.zaldevex.telco.voip.api.clients;

import java.util.Vector;

/**
 * Notified by the {@link ClientListController} with the {@link ClientData} added, changed or
 * removed since the last notification.
 */
public interface ClientListListener
{
	public void onClientAdded(Vector clients);

	public void onClientChanged(Vector clients);

	public void onClientRemoved(Vector clients);
}
