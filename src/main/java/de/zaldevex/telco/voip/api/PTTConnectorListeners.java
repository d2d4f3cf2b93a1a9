package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The listeners of a {@link PTTConnector}. Each event goes to a copy of the list, so listeners may
 * add or remove listeners while being called; a failing listener does not stop the others.
 */
public class PTTConnectorListeners {
  private static final Log log = LogFactory.getLog(PTTConnectorListeners.class);

  private final Vector<PTTConnectorListener> listeners = new Vector<PTTConnectorListener>();

  public void add(PTTConnectorListener listener) {
    if (listener != null && !listeners.contains(listener))
      listeners.addElement(listener);
  }

  public void remove(PTTConnectorListener listener) {
    listeners.removeElement(listener);
  }

  private PTTConnectorListener[] copy() {
    synchronized (listeners) {
      return listeners.toArray(new PTTConnectorListener[listeners.size()]);
    }
  }

  private void failed(Throwable x) {
    log.warn("unhandled exception in PTTConnectorListener", x);
  }

  public void fireOnConnectorStarted() {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onConnectorStarted();
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnConnectorStopped() {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onConnectorStopped();
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnConnectStarted(PTTConnectData connectData, PTTLoginData loginData, boolean firstTry) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onConnectStarted(connectData, loginData, firstTry);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnConnected(PTTClientSocket socket, ClientDescriptor descriptor) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onPTTConnected(socket, descriptor);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onPTTDisconnected(wasConnected, reason, message, otherClientId);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onAccountDataChanged(connectData, loginData);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnPTTPacketReceived(PTTPacket packet) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onPTTPacketReceived(packet);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnPTTStatusListUpdate(StatusDescriptor[] statusList) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onPTTStatusListUpdate(statusList);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnPTTCurrentStatusChanged(int statusId) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onPTTStatusChanged(statusId);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }

  public void fireOnSoftwareOutOfDate(SoftwareUpdateDescriptor update) {
    for (PTTConnectorListener l : copy()) {
      try {
        l.onPTTClientOutOfDate(update);
      } catch (RuntimeException x) {
        failed(x);
      }
    }
  }
}
