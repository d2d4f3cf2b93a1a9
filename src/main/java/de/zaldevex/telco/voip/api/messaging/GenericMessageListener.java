package de.zaldevex.telco.voip.api.messaging;

/**
 * Events of a {@link GenericMessageTypeHandler}.
 */
public interface GenericMessageListener {
	public void onControllerLoadOrReset();

	/**
	 * A message of another user arrived.
	 */
	public void onMessageArrived(GenericMessage message);

	/**
	 * @param sent whether the message was sent by this client
	 */
	public void onMessageCreatedOrChanged(GenericMessage message, boolean sent);

	/**
	 * @param deleted true if deleted, false if only detached
	 */
	public void onMessageDeleted(GenericMessage message, boolean deleted);
}
