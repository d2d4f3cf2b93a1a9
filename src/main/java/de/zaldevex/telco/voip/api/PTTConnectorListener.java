package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

/**
 * Events of a {@link PTTConnector}. All methods are empty: a listener overrides the ones it needs.
 */
public abstract class PTTConnectorListener {

  public void onConnectorStarted() {
  }

  public void onConnectorStopped() {
  }

  public void onConnectStarted(PTTConnectData connectData, PTTLoginData loginData, boolean firstTry) {
  }

  public void onPTTConnected(PTTClientSocket socket, ClientDescriptor descriptor) {
  }

  /**
   * @param wasConnected whether the connection had been established
   * @param reason disconnect reason
   * @param message details, may be null
   * @param otherClientId id of the client logged in with the same account, or -1
   */
  public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
  }

  public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
  }

  public void onPTTPacketReceived(PTTPacket packet) {
  }

  public void onPTTStatusListUpdate(StatusDescriptor[] statusList) {
  }

  public void onPTTStatusChanged(int statusId) {
  }

  public void onPTTClientOutOfDate(SoftwareUpdateDescriptor update) {
  }
}
