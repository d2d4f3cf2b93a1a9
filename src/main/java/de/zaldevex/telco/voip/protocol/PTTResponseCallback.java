package de.zaldevex.telco.voip.protocol;

/**
 * Answer to a request sent with PTTSocket.sendRequest: the response packet, or the failure (1
 * socket closed, 2 unknown or aborted packet, 3 read error, 4 closed while pending).
 */
public interface PTTResponseCallback {

	public void onResponseReceived(PTTPacket response);

	public void onRequestFailed(int requestId, int result, String message);
}
