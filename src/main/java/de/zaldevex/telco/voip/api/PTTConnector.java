package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.TextUtil;

import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the client: holds the controllers, the connector listeners, the packet handlers per
 * packet code, the notification subscriptions and the busy state. Packets handed to
 * {@link #queueIncomingPacket(PTTPacket)} are passed to their handlers on a thread of their own,
 * in the order they arrived.
 */
public abstract class PTTConnector {
  private static final Log log = LogFactory.getLog(PTTConnector.class);

  protected GroupListController groupListController;
  protected ClientListController clientListController;
  protected CallController callController;
  protected GenericMessageController messageController;
  protected final PTTConnectorListeners connectListeners = new PTTConnectorListeners();

  private final Hashtable<Integer, Vector<PTTPacketHandler>> packetHandlers = new Hashtable<Integer, Vector<PTTPacketHandler>>();
  /** packets, and tasks queued by {@link #queueTask(Runnable)} */
  private final Vector<Object> incomingPackets = new Vector<Object>();
  private Thread dispatchThread = null;

  private int subscriptionFlags = 0;
  /** 0 not busy, 1 busy, 3 busy and shown as unavailable */
  private int busy = 0;

  public abstract String getProperty(String key);

  public abstract void setProperty(String key, String value);

  public String getProperty(String key, String defaultValue) {
    String value = getProperty(key);
    return value != null ? value : defaultValue;
  }

  /**
   * @return the boolean property, false when it is not set
   */
  public boolean getBoolProperty(String key) {
    return getBoolProperty(key, false);
  }

  public boolean getBoolProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value != null ? TextUtil.isTrue(value) : defaultValue;
  }

  public void setBoolProperty(String key, boolean value) {
    setProperty(key, "" + value);
  }

  public int getIntProperty(String key, int defaultValue) {
    try {
      return Integer.parseInt(getProperty(key).trim());
    } catch (RuntimeException x) {
      return defaultValue;
    }
  }

  public void setIntProperty(String key, int value) {
    setProperty(key, "" + value);
  }

  public long getLongProperty(String key, long defaultValue) {
    try {
      return Long.parseLong(getProperty(key).trim());
    } catch (RuntimeException x) {
      return defaultValue;
    }
  }

  public void addConnectorListener(PTTConnectorListener listener) {
    connectListeners.add(listener);
  }

  public void removeConnectorListener(PTTConnectorListener listener) {
    connectListeners.remove(listener);
  }

  /**
   * Registers a handler for packets with the given code; several handlers per code are called in
   * the order they were added.
   */
  public void addPacketHandler(int code, PTTPacketHandler handler) {
    synchronized (packetHandlers) {
      Vector<PTTPacketHandler> handlers = packetHandlers.get(code);
      if (handlers == null) {
        handlers = new Vector<PTTPacketHandler>();
        packetHandlers.put(code, handlers);
      }
      handlers.addElement(handler);
    }
  }

  /**
   * Queues a received packet for its handlers, so that the read loop is not held up by them.
   */
  public void queueIncomingPacket(PTTPacket packet) {
    queue(packet);
  }

  /**
   * Runs the task on the thread that hands packets to their handlers, after the packets queued
   * before it: a response's callback so sees what the notifications sent ahead of the response
   * changed.
   */
  public void queueTask(Runnable task) {
    queue(task);
  }

  private void queue(Object packetOrTask) {
    synchronized (incomingPackets) {
      incomingPackets.addElement(packetOrTask);
      if (dispatchThread == null) {
        dispatchThread = new Thread("pttDispatchThread") {
          public void run() {
            dispatchPackets();
          }
        };
        dispatchThread.setDaemon(true);
        dispatchThread.start();
      }
      incomingPackets.notify();
    }
  }

  final void dispatchPackets() {
    while (true) {
      Object next;
      synchronized (incomingPackets) {
        while (incomingPackets.isEmpty()) {
          try {
            incomingPackets.wait();
          } catch (InterruptedException x) {
            dispatchThread = null;
            return;
          }
        }
        next = incomingPackets.remove(0);
      }
      if (next instanceof Runnable) {
        try {
          ((Runnable) next).run();
        } catch (Throwable x) {
          log.error("queued task failed", x);
        }
        continue;
      }
      PTTPacket packet = (PTTPacket) next;
      Vector<PTTPacketHandler> handlers;
      synchronized (packetHandlers) {
        handlers = packetHandlers.get(packet.getCode());
        handlers = handlers == null ? null : new Vector<PTTPacketHandler>(handlers);
      }
      if (handlers == null)
        continue;
      for (PTTPacketHandler handler : handlers) {
        try {
          handler.processPacket(packet);
        } catch (Throwable x) {
          onException(packet, x);
        }
      }
    }
  }

  /**
   * Called when a packet handler fails.
   */
  protected abstract void onException(PTTPacket packet, Throwable x);

  public int getSubscriptionFlags() {
    return subscriptionFlags;
  }

  /**
   * Adds subscription flags and tells the server when connected.
   */
  public void setSubscription(int flags) {
    subscriptionFlags |= flags;
    sendSubscription();
  }

  public void clearSubscription(int flags) {
    subscriptionFlags &= ~flags;
    sendSubscription();
  }

  private void sendSubscription() {
    if (!isConnected())
      return;
    try {
      sendPacket(new PTTChangeNotificationSubscription(subscriptionFlags));
    } catch (PTTRemoteException x) {
      log.warn("subscription not sent: " + x.getMessage());
    }
  }

  public int getBusy() {
    return busy;
  }

  /**
   * Sets the busy state (0 not busy, 1 busy, 3 busy and shown as unavailable) and switches the
   * status on the server: busy, unavailable, or back to the default status.
   */
  public void setBusy(int busy) {
    this.busy = busy;
    if (!isConnected())
      return;
    int statusId = busy == 0 ? StatusDescriptor.STATUS_ID_REQUEST_DEFAULT
        : busy == 3 ? StatusDescriptor.STATUS_ID_UNAVAILABLE
        : StatusDescriptor.STATUS_ID_BUSY;
    try {
      sendPacket(new PTTSwitchStatusRequest(statusId));
    } catch (PTTRemoteException x) {
      log.warn("busy state not sent: " + x.getMessage());
    }
  }

  /**
   * Called when the stored user data is reset.
   */
  public void onStoreReset() {
  }

  /**
   * Halts the playback of the incoming calls.
   *
   * @return true if a call was playing
   */
  public boolean haltCall() {
    return callController != null && callController.interruptIncomingCalls();
  }

  public GroupListController getGroupListController() {
    return groupListController;
  }

  public void setGroupListController(GroupListController groupListController) {
    this.groupListController = groupListController;
  }

  public ClientListController getClientListController() {
    return clientListController;
  }

  public void setClientListController(ClientListController clientListController) {
    this.clientListController = clientListController;
  }

  public CallController getCallController() {
    return callController;
  }

  public void setCallController(CallController callController) {
    this.callController = callController;
  }

  public GenericMessageController getMessageController() {
    return messageController;
  }

  public void setMessageController(GenericMessageController messageController) {
    this.messageController = messageController;
  }

  public abstract ObjectStore getStore(String name);

  public abstract void sendPacket(PTTPacket packet) throws PTTRemoteException;

  public abstract void sendRequest(PTTPacket packet, PTTResponseCallback callback);

  /**
   * Sends the request and waits for its response.
   */
  public abstract PTTPacket sendRequest(PTTPacket packet) throws IOException, InterruptedException;

  public abstract PTTConnection getConnection();

  public abstract ClientDescriptor getClientDescriptor();

  public abstract int getUserId();

  public abstract int getGroupId();

  public abstract int getCustomerId();

  public abstract PTTAudioFactory getAudioFactory();

  public abstract boolean hasUDP();

  public abstract boolean isConnected();

  public abstract Date serverTime();

  public abstract void resyncServerTime();
}
