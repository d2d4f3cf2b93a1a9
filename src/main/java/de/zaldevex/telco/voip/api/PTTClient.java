/*
 * Abstract push-to-talk client that keeps one server connection alive on a background read thread.
 * startClient launches that thread, and the thread loops: it waits for account data, sleeps a
 * growing reconnect delay, opens and logs in a socket, and reads packets until the connection
 * fails, then reports the disconnect and starts over. handlePacket updates local state from the
 * packets it reads (current group, timestamp, status table, current status and server-pushed
 * settings) and then queues every packet for further handling. setAccount, reconnect and
 * stopClient steer the loop by changing accountInfo or closing the socket. Subclasses supply the
 * network socket, platform, client type, object stores and audio handling.
 */
package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.DataException;
import com.elvirix.obfuscated.Localization;
import com.elvirix.obfuscated.StringTable;
import com.elvirix.obfuscated.TextUtil;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTAddress;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTSocket;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateTimestamp;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.udp.UDPPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PTTClient extends PTTConnector implements PTTPropertyConstants {
  /**
   * Shared logger for all client instances.
   */
  static final Log log = LogFactory.getLog(PTTClient.class);

  /**
   * Holds the most recently constructed client, which the constructor sets; getInstance returns
   * null until one exists.
   */
  private static PTTClient instance = null;
  public static PTTClient getInstance() {
    return instance;
  }

  /**
   * Static flag that the read loop sets after a successful login and clears at the start of each
   * runReadLoop. The tone listener also clears it on logout or refusal, and it is passed to the
   * disconnect event.
   */
  protected static boolean wasConnected = false;

  /**
   * Volatile because the read thread polls it while stopClient clears it from another thread.
   */
  volatile boolean started = false;
  /**
   * Lazily filled by getStore, keyed by store name; stopClient stops every entry and empties the
   * table.
   */
  private final Hashtable stores = new Hashtable();
  /**
   * Holds connect data, login data and an account status; the read loop blocks on it in
   * waitForData until usable data is present.
   */
  private final PTTAccountInfo accountInfo = new PTTAccountInfo();

  /**
   * Capability flags sent to the server when connecting.
   */
  private int capabilities;

  /** delay until reconnects */
  private int retryDelay = 0;
  /**
   * Bounds for waitReconnectDelay; setRetryDelays changes them with limits, and configuration
   * codes 24 to 26 set them directly.
   */
  private int minRetryTime = PTTProtocol.MIN_RETRYTIME;
  private int maxRetryTime = PTTProtocol.MAX_RETRYTIME;
  private int retryTimeFactor = PTTProtocol.PTT_RETRYTIME_FACTOR;

  /**
   * Used as the idle timeout of each newly opened socket, so a change only affects the next
   * connection.
   */
  private int keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL;

  /**
   * A value of -1 means the server has not pushed a layer; getGeoLayer then falls back to the
   * ptt.geo.layer property.
   */
  private int serverSideGeoLayer = -1;

  private boolean notificationSoundsSuppressed = false;
  private boolean mapAllowed = true;

  /**
   * Reset to unknown on each pass of the read loop; setAccount and stopClient set LOGOUT before
   * closing the socket so the loop's exception handler keeps that reason instead of reporting a
   * network error.
   */
  private int disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN;
  /**
   * Zero means not yet loaded from properties; -1 marks a reset. The value is sent with each
   * login.
   */
  private long lastTimestamp = 0;
  private String disconnectMessage = null;

  private PTTClientSocket socket = null;
  private Thread readThread = null;

  /**
   * The constructor publishes this instance for getInstance and fills the status table with
   * built-in descriptors so lookups work before any server list arrives.
   */
  public PTTClient() {
    super();

    instance = this;
    // preload status list
    getStatusList();
  }

  public long getLastTimestamp() {
    // Loads the persisted value once; a missing property yields -1, which is non-zero, so the
    // property is not read again.
    if (lastTimestamp == 0) {
      setLastTimestamp(getLongProperty("user.lastTimestamp", -1));
    }
    return lastTimestamp;
  }
  public void setLastTimestamp(long timestamp) {
    // Keeps the field and the user.lastTimestamp property in step, stored as a decimal string.
    lastTimestamp = timestamp;
    setProperty("user.lastTimestamp", "" + timestamp);
  }

  /**
   * Implicitly called when store is reset.
   */
  @Override
  public void onStoreReset() {
    // Setting -1 makes the next login send -1 instead of the last known timestamp.
    setLastTimestamp(-1);
  }

  /**
   * Created at most once by ensureConnectorListener and removed again by setAudioFactory when
   * replay is false.
   */
  private PTTConnectorListener connectorListener = null;
  private void ensureConnectorListener() {
    if (connectorListener != null)
      return;
    // Plays the connected and lost tones around connection changes.
    connectorListener = new PTTConnectorListener() {
      public void onPTTConnected(PTTClientSocket socket, ClientDescriptor cd) {
        // A busy state of 1 is applied again after each connect, as the inline note says.
        if (getBusy() == 1)
          setBusy(getBusy()); // resend on reconnect

        // If a pending lost tone was still waiting and is cancelled here, the connection returned
        // within the delay, so neither tone is played and a quick reconnect stays silent.
        if (!cancelLostToneThread()) {
          if (TextUtil.isTrue(getProperty("ptt.sound.connected", "true"))
              && !suppressNotificationSounds()) {
            getAudioFactory().playTone(ToneGenerator.getConnectionEstablishedTone(), false);
          }
        }
      }

      public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
        // Connection attempts that never succeeded produce no tone.
        if (!wasConnected)
          return;
        switch (reason) {
        // A logout plays the lost tone almost at once (1 ms). Kicks and refusals wait 250 ms. Both
        // first cancel any pending tone and clear the static connected flag.
        case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
          PTTClient.wasConnected = false;
          cancelLostToneThread();
          startLostToneThread(1);
          break;
        case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
        case PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED:
        case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
          PTTClient.wasConnected = false;
          cancelLostToneThread();
          startLostToneThread(250);
          break;
        default:
          // Other reasons delay the tone by DEFAULT_CONNECTION_LOST_DELAY seconds, giving a
          // reconnect time to cancel it; a tone thread already waiting is kept because
          // startLostToneThread does nothing while the field is set.
          startLostToneThread(PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000);
        }
      }

      public void onPTTStatusChanged(int status) {
      }
    };
    addConnectorListener(connectorListener);
  }

  /**
   * Returns true only when a tone thread was still alive and got interrupted; the field is cleared
   * in both branches so a new tone can be scheduled.
   */
  final boolean cancelLostToneThread() {
    if (lostToneThread != null && lostToneThread.isAlive()) {
      lostToneThread.interrupt();
      lostToneThread = null;
      return true;
    } else {
      lostToneThread = null;
      return false;
    }
  }

  final void startLostToneThread(final long delay) {
    // Does nothing while a tone thread exists, so repeated disconnects do not stack tones.
    if (lostToneThread == null) {
      lostToneThread = new Thread() {
        public void run() {
          try {
            Thread.sleep(delay);
            if (getBoolProperty("ptt.sound.disconnect", true)
                && !suppressNotificationSounds()) {
              // The second playTone argument is true only for the 1 ms delay used on logout. An
              // interrupt during the sleep skips the tone.
              getAudioFactory().playTone(ToneGenerator.getConnectionLostTone(), delay == 1);
            }
          } catch (InterruptedException x) {
          }
        }
      };
      lostToneThread.start();
    }
  }

  private Thread lostToneThread = null;
  /**
   * Guarded by fieldsLockMonitor; set from PTTUpdateCurrentGroup packets.
   */
  private GroupDescriptor currentGroup = null;
  private String currentCustomer = null;
  private ClientDescriptor clientDescriptor = null;
  /**
   * Sent with every login; -1 until the first login response replaces it.
   */
  private long kickOtherClientId = -1;

  public void setNotificationSounds(boolean sounds) {
    // Stored inverted, so the default of false means sounds are played.
    notificationSoundsSuppressed = !sounds;
  }

  public boolean suppressNotificationSounds() {
    return notificationSoundsSuppressed;
  }

  public boolean isPttActive() {
    // Without a logged-in descriptor push-to-talk counts as inactive.
    if (clientDescriptor == null)
      return false;
    return isPttActive(clientDescriptor.currentStatusId);
  }

  public boolean isPttActive(int statusId) {
    // A status id missing from the table counts as push-to-talk active.
    synchronized (statusDescriptors) {
      StatusDescriptor sd = (StatusDescriptor) statusDescriptors.get(statusId);
      if (sd != null)
        return sd.isPttActive();
      else
        return true;
    }
  }

  public boolean isMapAllowed() {
    return mapAllowed;
  }
  
  public boolean isPositioningActive() {
    // Without a logged-in descriptor positioning counts as inactive.
    if (clientDescriptor == null)
      return false;
    return isPositioningActive(clientDescriptor.currentStatusId);
  }

  public boolean isPositioningActive(int statusId) {
    // Holding the table lock across the recursive call works because Java monitors are reentrant.
    synchronized (statusDescriptors) {
      StatusDescriptor sd = (StatusDescriptor) statusDescriptors.get(statusId);
      if (sd != null)
        return sd.isPositioningActive();
      else {
        // An unknown id defers to previousStatusId. The recursion ends when that id is unknown
        // too, returning false; for example, with previousStatusId 21 absent from the table,
        // isPositioningActive(7) for a missing 7 checks 21 and then returns false.
        if (statusId == previousStatusId)
          return false;
        return isPositioningActive(previousStatusId);
      }
    }
  }
  
  public void setLocale(String locale) {
	  if (!Localization.getLocale().equals(locale)) {
		  Localization.setLocale(locale);
	  }
  }

  public StatusDescriptor getStatusDescriptor(int statusId) {
    StatusDescriptor descriptor;
    // Status 0 always yields a fresh offline descriptor without consulting the table.
    if (statusId == 0) {
      descriptor = new StatusDescriptor(StatusDescriptor.STATUS_OFFLINE);
    } else {
      synchronized (statusDescriptors) {
        StatusDescriptor sd = (StatusDescriptor) statusDescriptors.get(statusId);
        if (sd != null) {
          // Returns a copy so callers can rename it without touching the shared table.
          descriptor = new StatusDescriptor(sd);
        } else {
          descriptor = new StatusDescriptor(StatusDescriptor.STATUS_UNKNOWN);
        }
      }
    }
    try {
      // Builds a localization key from a table prefix and the upper-cased name with spaces turned
      // into underscores, so "In other group" becomes prefix_IN_OTHER_GROUP. The name is replaced
      // only when the lookup returns something other than the key itself.
      String statusProp = StringTable.ENTRIES[2] + "_" + descriptor.name.toUpperCase().replace(' ', '_');
      String propVal = Localization.getString(statusProp);
      if (!statusProp.equals(propVal))
        descriptor.name = propVal;
    } catch (Exception x) {
      // ignore
    }
    return descriptor;
  }

  /**
   * The last status id of 20 or more that was left by a status switch; its push-to-talk and
   * positioning bits are copied onto the base statuses.
   */
  private int previousStatusId;
  /**
   * Maps an Integer status id to its StatusDescriptor and serves as its own lock for all readers
   * in this class.
   */
  private final Hashtable statusDescriptors = new Hashtable();

  private void updateStatusList(StatusDescriptor[] statusList) {
    // Derives the inherited bits from the previous status before the table is rebuilt: 2 for
    // positioning and 1 for push-to-talk.
    int flags = 0;
    if (isPositioningActive(previousStatusId))
      flags |= 2;
    if (isPttActive(previousStatusId))
      flags |= 1;
    // With no usable server list, built-in descriptors are added over the existing entries without
    // clearing them. Index 1 falls to default and is skipped.
    if (statusList == null || statusList.length == 0) {
      for (int i = -1; i <= 7; i++) {
        StatusDescriptor descr;
        switch (i) {
        case -1:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_UNKNOWN);
          break;
        case 0:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_OFFLINE);
          break;
        case 2:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_CONNECTION_LOST);
          break;
        case 3:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_UNAVAILABLE);
          break;
        case 4:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_BUSY);
          break;
        case 5:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_SOS);
          break;
        case 6:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_SPEAKING);
          break;
        case 7:
          descr = new StatusDescriptor(StatusDescriptor.STATUS_IN_OTHER_GROUP);
          break;
        default:
          continue;
        }
        // Ids below 20, except 5, keep their own bits 8 and 4 and take bits 2 and 1 from the
        // previous status. For example, own flags 13 with an inherited value of 2 give (13 & 12) |
        // 2 = 14.
        if (descr.statusId < 20
            && descr.statusId != 5) {
          descr.flags = (descr.flags & (8 | 4)) | flags;
        }
        statusDescriptors.put(descr.statusId, descr);
      }
      // The online descriptor is always stored under key 20, whatever its own id.
      statusDescriptors.put(20, new StatusDescriptor(StatusDescriptor.STATUS_ONLINE));
    } else {
      synchronized (statusDescriptors) {
        // A server list replaces the table completely, under its lock, and is the only path that
        // fires the status-list and current-status events.
        statusDescriptors.clear();
        for (int i = 0, l = statusList.length; i < l; i++) {
          StatusDescriptor sd = statusList[i];
          if (sd.statusId < 20
              && sd.statusId != 5) {
            sd.flags = (sd.flags & (8 | 4)) | flags;
          }
          statusDescriptors.put(sd.statusId, sd);
        }
      }
      connectListeners.fireOnPTTStatusListUpdate(getStatusList());
      if (clientDescriptor != null)
        connectListeners.fireOnPTTCurrentStatusChanged(clientDescriptor.currentStatusId);
    }
  }

  public StatusDescriptor[] getStatusList() {
    // Fills the table with built-in descriptors on first use.
    if (statusDescriptors.size() == 0)
      updateStatusList((StatusDescriptor[])null);
    synchronized (statusDescriptors) {
      // Returns copies ordered by ascending status id, so ids 20, 3 and 7 come back as 3, 7 and
      // 20.
      StatusDescriptor[] ssorted = new StatusDescriptor[statusDescriptors.size()];
      int[] x = new int[statusDescriptors.size()];
      int j = 0;
      for (Enumeration e = statusDescriptors.elements(); e.hasMoreElements(); ) {
        x[j++] = ((StatusDescriptor) e.nextElement()).statusId;
      }
      // sort int statusIds
      Arrays.sort(x);

      j = 0;
      for (int i = 0; i < x.length; i++) {
        ssorted[j++] = new StatusDescriptor((StatusDescriptor) statusDescriptors.get(x[i]));
      }
      return ssorted;
    }
  }

  /**
   * Sets delays in milliseconds for reconnect tries.
   * @param min minimum reconnect delay (default {@value PTTProtocol#MIN_RETRYTIME})
   * @param max maximum reconnect delay (default {@value PTTProtocol#MAX_RETRYTIME})
   * @param factor reconnect delay multiplies with factor (default {@value PTTProtocol#PTT_RETRYTIME_FACTOR})
   */
  public void setRetryDelays(int min, int max, int factor) {
    // Rejects non-positive bounds. Otherwise the minimum is raised to at least the protocol
    // minimum, the maximum is capped at 600000 ms (ten minutes) and the factor at 5; for example
    // (100, 900000, 8) becomes max(100, MIN_RETRYTIME), 600000 and 5.
    if (min <= 0 || max <= 0)
      throw new IllegalArgumentException();
    // bound the values given by the application
    minRetryTime = Math.max(min, PTTProtocol.MIN_RETRYTIME);
    maxRetryTime = Math.min(max, 600000);
    retryTimeFactor = Math.min(factor, 5);
  }

  /**
   * Sets interval for keep alive packets and connection idle timeouts.
   *
   * @param keepAliveInterval interval in milli seconds.
   */
  public void setKeepAliveInterval(int keepAliveInterval) {
    // Any negative value selects the moderate default. The result is then clamped between the fast
    // interval and the default interval, logging a warning when it is corrected.
    if (keepAliveInterval <= -1) {
      keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE;
    }
    if (keepAliveInterval < PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST) {
      log.warn("KeepAliveInterval set too small (< " + PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST + " ms) and corrected to " + PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST + "ms. Check config for: ptt.keepalivetime");
      keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST;
    } else if (keepAliveInterval > PTTProtocol.PTT_KEEPALIVE_INTERVAL) {
      log.warn("KeepAliveInterval set too big (> " + PTTProtocol.PTT_KEEPALIVE_INTERVAL + " ms) and corrected to " + PTTProtocol.PTT_KEEPALIVE_INTERVAL + " ms. Check config for: ptt.keepalivetime");
      keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL;
    }
    this.keepAliveInterval = keepAliveInterval;
  }

  /**
   * Sets client capabilities of various features implemented by deriving client class.
   *
   * @param cap capability flags
   */
  public void setCapabilities(int cap) {
    // Replaces all flags, including bits added by setAudioFactory; openConnection ORs the audio
    // factory's bits in again when it connects.
    capabilities = cap;
  }

  public boolean setAccount(PTTConnectData connectData, PTTLoginData loginData) throws IllegalStateException, IOException {
    // Only valid between startClient and stopClient.
    if (!started)
      throw new IllegalStateException("client not started");
    PTTConnectData oldConnectData = accountInfo.getConnectData();
    PTTLoginData oldLoginData = accountInfo.getLoginData();
    boolean connectDataChanged;
    // A null connectData keeps the current server.
    if (connectData == null) {
      connectData = oldConnectData;
      connectDataChanged = false;
    } else {
      connectDataChanged = !connectData.equals(oldConnectData);
    }
    // Two null login values count as unchanged; a null new value against an existing one counts as
    // a logout.
    boolean loginDataChanged = (loginData != null ? !loginData.equals(oldLoginData) : oldLoginData != null);
    // Identical non-null data only forces a reverified reconnect, and false tells the caller
    // nothing was replaced.
    if (!loginDataChanged && !connectDataChanged && loginData != null) {
      reconnect(true);
      return false;
    }
    // Login data is cleared first, so the read loop finds no usable login until the new data is
    // stored at the end.
    accountInfo.setAccount(connectData, null);
    // logout first
    PTTSocket socket = this.socket;
    if (socket != null && oldLoginData != null) {
      // The LOGOUT reason set here survives the read loop's exception handler, which only
      // overwrites an unknown reason.
      disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;
      try {
        socket.sendPacket(new PTTBye(0, ""));
        socket.close();
      } catch (Exception x) {
        log.error(x);
      }
    }
    if (connectData != null && loginData != null) {
      String id;
      // The account identity combines username or IMSI, customer, server and port, so a change of
      // any of these counts as a different account.
      id = new PTTAddress(loginData.useUsername() ? loginData.getUsername() : loginData.getImsi(), null,
          loginData.getCustomer(),
          connectData.getServer(),
          connectData.getPort()
      ).toString();
      String lastId = getProperty("lastAccountId");
      log.info("new account id: " + id
          + ", last account id: " + lastId
          + " (last timestamp: " + getLastTimestamp() + ")"
      );
      // When the account differs from the last one, user data is reset, listeners are told and the
      // new id is persisted before the login data is set.
      if (!id.equals(lastId)) {
        resetUserData();
        connectListeners.fireOnAccountDataChanged(connectData, loginData);
        setProperty("lastAccountId", id);
      }
      // A zero delay makes the first attempt for the new account wait only minRetryTime.
      retryDelay = 0; // reset, because this is new account
      accountInfo.setAccount(connectData, loginData);
    }
    return true;
  }

  /**
   * Called from setAccount when the account identity differs from the persisted one.
   */
  protected abstract void resetUserData() throws IOException;

  public final ObjectStore getStore(String name) {
    // Creates, caches and starts a store on first request. A start failure is only logged, and the
    // store is still cached and returned.
    ObjectStore store = (ObjectStore) stores.get(name);
    if (store == null) {
      store = newStore(name);
      stores.put(name, store);
      try {
        store.start();
      } catch (IOException x) {
        log.error("object store", x);
      }
    }
    return store;
  }

  protected abstract ObjectStore newStore(String name);

  public void startClient() {
    String currVersion = PTTProtocol.VERSION_IMPL.getVersionLine();
    // A changed version line resets the timestamp; this check runs before the started check, so a
    // repeated call still records the version before throwing.
    String lastVersion = getProperty("ptt.version", "");
    log.info("Starting client API v" + currVersion + ", last version was " + lastVersion);

    if (!currVersion.equals(lastVersion)) {
      setProperty("ptt.version", currVersion);
      /* version switch leads to timestamp reset for incrementally updated stores */
      setLastTimestamp(-1);
    }

    if (started)
      throw new IllegalStateException("Client already started");

    started = true;

    // The direct call history is emptied at start when the property asks for it.
    if (getBoolProperty("ptt.gui.callHistoryPanel.Clear", false)) {
      callController.getDirectCallHistory().clear();
    }

    // load the stored timestamp
    getLastTimestamp();

    connectListeners.fireOnConnectorStarted();
    // Each runReadLoop call loops on its own while started; this outer loop only restarts it after
    // an exception escapes.
    readThread = new Thread("pttReadThread") {
      public void run() {
        while (started) {
          try {
            runReadLoop();
          } catch (Exception x) {
            log.error("pttReadThread", x);
          }
        }
      }
    };
    readThread.start();
  }

  public boolean readAccountProperties() throws IllegalStateException, IOException {
    String domain = getProperty("ptt.host");
    // A missing or empty host falls back to a built-in server name.
    if (domain == null || domain.isEmpty())
       domain = "voice.example";

    int port = DEFAULT_PORT;
    try {
      // A missing property makes parseInt throw NumberFormatException, so both missing and
      // non-numeric ports keep DEFAULT_PORT.
      port = Integer.parseInt(getProperty("ptt.port"));
    } catch (RuntimeException x) {
      // port invalid use default port
    }

    // TLS is used only when ptt.notls is explicitly false, because the property defaults to true.
    boolean ssl = !getBoolProperty("ptt.notls", true);
    String customer = getProperty("ptt.customer");
    String username = getProperty("ptt.user");
    String imsi = getProperty("ptt.imsi");
    String password = getProperty("ptt.password");

    PTTConnectData connectData = new PTTConnectData(domain, port, ssl);
    // IMSI login takes precedence when IMSI and password are set; otherwise customer, username and
    // password are all needed. If neither set is complete, no account is set and false is
    // returned.
    PTTLoginData loginData = imsi != null && password != null
        ? new PTTLoginData(imsi, password)
        : username != null && customer != null && password != null
        ? new PTTLoginData(customer, username, password)
        : null
    ;

    if (loginData != null)
      return setAccount(connectData, loginData);
    else
      return false;
  }

  public void stopClient() {
    if (!started)
      return;
    log.info("stopClient()");
    // started is cleared first so the read loop and the read thread stop looping once they wake.
    started = false;

    disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;
    PTTSocket socket = this.socket;
    // The socket field is cleared before sending the bye, so sendPacket callers already see a
    // disconnected client.
    this.socket = null;
    if (socket != null && !socket.isClosed()) {
      try {
        socket.sendPacket(new PTTBye(0, ""));
      } catch (Exception x) {
        log.error(x);
      }
      socket.close();
      log.info("socket closed");
    } else {
      log.info("socket not connected");
    }
    if (readThread != null && readThread.isAlive()) {
      // The interrupt wakes the read thread from waitForData or the reconnect sleep.
      readThread.interrupt();
      log.info("thread exited");
    }
    // Clearing the account makes isConnected and getClientDescriptor report logged out.
    accountInfo.setAccount(null, null);
    connectListeners.fireOnConnectorStopped();
    for (Enumeration e = stores.elements(); e.hasMoreElements(); ) {
      ObjectStore store = (ObjectStore) e.nextElement();
      try {
        store.stop();
      } catch (IOException x) {
        log.error("stop object store", x);
      }
    }
    stores.clear();
    // short pause of up to about half a second
    for (int i = 1; i < 100; i++)
      try {
        // Ninety-nine 5 ms sleeps, i running from 1 to 99, give about 495 ms; an interrupt of the
        // calling thread ends the pause early.
        Thread.sleep(5);
      } catch (InterruptedException x) {
        log.error("sleep was interrupted");
        break;
      }
    log.info("stop event processed");
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Starts read loop by creating a {@link PTTClientSocket}, sending login command,
   * and then running loop with {@link PTTClientSocket#readPacket()}.
   * readThread gets stopped when {@link #stopClient}
   * is currently called.
   */
  final void runReadLoop() {
    try {
      // The static flag starts false on each run, so the wait and login debug lines stay silent
      // until a first login succeeds.
      wasConnected = false;
      // do this in infinite loop
      while (started) {
        disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN;
        disconnectMessage = null;
        // if login failed, wait for valid account info
        // before retrying
        if (wasConnected)
          log.debug("wait for login data");
        Object[] v;
        try {
          // Returns connect data, login data and an Integer status. An interrupt, for example from
          // stopClient, goes back to the started check.
          v = accountInfo.waitForData();
        } catch (InterruptedException x) {
          log.warn("Read loop stopped while waiting for login data: " + x.getMessage());
          continue;
        }
        PTTConnectData connectData = (PTTConnectData) v[0];
        PTTLoginData loginData = (PTTLoginData) v[1];
        int accountStatus = ((Integer) v[2]).intValue();
        int otherClientId = -1;
        try {
          // Status 1 is passed to openConnection as the first-try flag of the connect-started
          // event.
          boolean tryConnect = accountStatus == 1;

          try {
            if (wasConnected)
              log.debug("wait for reconnect delay");
            // Every attempt, including the first after setAccount, waits the reconnect delay
            // first.
            waitReconnectDelay();
            if (wasConnected)
              log.debug("trying to log in");
            setSocket(openConnection(connectData, loginData, tryConnect));
            // After a success the delay restarts from the protocol minimum rather than
            // minRetryTime, so with a factor of 2 the first retry after a dropped connection waits
            // twice MIN_RETRYTIME.
            retryDelay = PTTProtocol.MIN_RETRYTIME;

            if (clientDescriptor != null) {
              connectListeners.fireOnPTTCurrentStatusChanged(clientDescriptor.currentStatusId);
            }
            wasConnected = true;
            // Status 1 marks the account data as working.
            accountInfo.setStatus(connectData, loginData, 1);
            int value = getSubscriptionFlags();
            // The notification subscription is sent once per connection, and only when some flag
            // is set.
            if (value != 0) {
              sendPacket(new PTTChangeNotificationSubscription(value));
            }
            connectListeners.fireOnConnected(this.socket, clientDescriptor);
            // Reading ends only through an exception, such as a closed socket or an idle timeout,
            // which sends control to the handlers below.
            while (true) {
              PTTPacket packet = this.socket.readPacket();
              handlePacket(packet);
            }

          } catch (PTTConnectFailedException x) {
            disconnectReason = x.getReason();
            disconnectMessage = x.getMessage();
            log.warn("Connection failed, reason: " + disconnectReason
                + " - " + PTTProtocol.getReasonText(disconnectReason)
                + " - " + disconnectMessage
            );
            otherClientId = x.getOtherClientId();
            // Reasons that need new credentials get a user-facing message; except for reason 12
            // they also set account status 2, the status the login code uses to stop until the
            // account changes.
            if (needNewAccountInfo(disconnectReason)) {
              disconnectMessage = "Please, check account settings";
              if (disconnectReason != 12) {
                accountInfo.setStatus(connectData, loginData, 2);
              }
            }

          } catch (DataException x) {
            disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR;
            disconnectMessage = x.getMessage();
            log.warn("Connection lost, reason: " + disconnectReason
                + " - " + PTTProtocol.getReasonText(disconnectReason)
                + " - " + disconnectMessage
            );

          } catch (Exception x) {
            log.error("PTTClient exception " + x.toString());
            // A stopped client or removed login counts as logout. Otherwise an already-set reason,
            // such as LOGOUT from setAccount, is kept, and only an unknown reason becomes a
            // network error with the delay reset.
            if (!started || accountInfo.getLoginData() == null) {
              disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;
              disconnectMessage = x.getMessage();
            } else {
              log.warn("Read loop stopped: " + x.getMessage());
              if (disconnectReason == PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN) {
                disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR;
                disconnectMessage = x.getMessage();
                retryDelay = PTTProtocol.MIN_RETRYTIME;
              }
            }
          }
        } finally {
          // Closing and clearing the socket here also wakes a thread in waitUntilConnected through
          // setSocket.
          if (this.socket != null) {
            if (!this.socket.isClosed())
              this.socket.close();
            setSocket((PTTClientSocket) null);
          }
        }
        if (wasConnected)
          setSocket((PTTClientSocket) null);
        // otherClientId is only set when a connect failure carried one, as in the
        // already-logged-in case.
        connectListeners.fireOnDisconnected(wasConnected, disconnectReason, disconnectMessage, otherClientId);
      } // while (started)
    } catch (Throwable x) {
      // A Throwable ends this run; the read thread restarts runReadLoop while the client is still
      // started.
      fatalError("Read loop", x);
    }
  }

  private void handlePacket(PTTPacket packet) throws Exception {
    // Listeners see every packet first. The local updates below run on the read thread, and every
    // packet, handled or not, is queued afterwards.
    connectListeners.fireOnPTTPacketReceived(packet);
    if (packet instanceof PTTUpdateCurrentGroup) {
      PTTUpdateCurrentGroup pcg = (PTTUpdateCurrentGroup) packet;
      synchronized (fieldsLockMonitor) {
        currentGroup = pcg.getDescriptor();
        // Relies on clientDescriptor having been set by the login in openConnection before any
        // packet is read.
        clientDescriptor.currentGroupId = pcg.getDescriptor().getGroupId();
      }
      log.debug("updated current group in PTTClient");
    } else if (packet instanceof PTTConfigureParameter) {
      applyConfigurationSetting((PTTConfigureParameter) packet);
    } else if (packet instanceof PTTUpdateTimestamp) {
      // remember new timestamp
      PTTUpdateTimestamp pts = (PTTUpdateTimestamp) packet;
      synchronized (fieldsLockMonitor) {
        // The new timestamp is persisted so later logins send it.
        setLastTimestamp(pts.getTimestamp());
      }
    } else if (packet instanceof PTTStatusListMessage) {
      PTTStatusListMessage pslm = (PTTStatusListMessage) packet;
      StatusDescriptor[] statusList = null;
      try {
        // An unreadable list leaves statusList null, which makes updateStatusList install the
        // built-in descriptors.
        statusList = pslm.getStatusList();
      } catch (Exception e) {
        // invalid status list -> create dummy list
      }
      updateStatusList(statusList);
    } else if (packet instanceof PTTSwitchStatusMessage) {
      PTTSwitchStatusMessage ssm = (PTTSwitchStatusMessage) packet;
      // When leaving a status of 20 or more, that status becomes previousStatusId and the table is
      // rebuilt from a copy of itself, so base statuses below 20 take on its push-to-talk and
      // positioning bits.
      if (clientDescriptor.currentStatusId >= 20) {
        previousStatusId = clientDescriptor.currentStatusId;
        updateStatusList(getStatusList());
      }
      clientDescriptor.currentStatusId = ssm.getStatusId();
      // Persisted so getSavedPttStatus sends it with the next login.
      setProperty("user.ptt.status", "" + ssm.getStatusId());
      connectListeners.fireOnPTTCurrentStatusChanged(ssm.getStatusId());
    }
    queueIncomingPacket(packet); // normal handling out-of-readloop
  }

  /**
   * Guards socket publication in setSocket and the waiting in waitUntilConnected.
   */
  final private String notEmptyMonitor = "not empty";
  /**
   * Guards currentGroup and timestamp updates from the read thread.
   */
  final private String fieldsLockMonitor = "fields lock";

  /**
   * Long.MIN_VALUE means no offset is known; openConnection then runs a time sync, and serverTime
   * falls back to local time.
   */
  private long serverTimeOffset = Long.MIN_VALUE;

  protected void applyConfigurationSetting(PTTConfigureParameter packet) {
    String value = packet.getValue();
    // A value of "-1" generally means the server default. For example, code 9 with "-1" stores
    // "15", while code 22 with "-1" leaves the boost property unchanged.
    switch (packet.getConfigureCode()) {
    case 9:
      setProperty("user.lbs.locateInterval", value.equals("-1") ? "15" : value);
      break;
    case 10:
      setProperty("user.lbs.sendInterval", value.equals("-1") ? "30" : value);
      break;
    case 11:
      setProperty("user.lbs.gpsDelta", value.equals("-1") ? "50" : value);
      break;
    case 12:
      setProperty("user.lbs.forcedMethod", value);
      break;
    case 20:
      setProperty("ptt.sound.volume.voice", value);
      break;
    case 21:
      setSignalVolume(Integer.parseInt(value));
      break;
    case 22:
      if (!value.equals("-1"))
        setProperty("ptt.sound.volume.boost", value);
      break;
    case 0:
      // The value is in seconds. "20" sets a 20000 ms interval, clamped by setKeepAliveInterval,
      // while the property stores the unclamped milliseconds; "-1" uses the moderate interval.
      int keepAliveIntervalSec = Integer.parseInt(value.equals("-1") ? "" + (PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE / 1000) : value);
      setKeepAliveInterval(keepAliveIntervalSec * 1000);
      setIntProperty("ptt.keepalivetime", keepAliveIntervalSec * 1000);
      break;
    case 24:
      // Codes 24 to 26 assign the retry fields directly, without the bounds applied by
      // setRetryDelays.
      minRetryTime = Integer.parseInt(value.equals("-1") ? "" + PTTProtocol.MIN_RETRYTIME : value);
      break;
    case 25:
      maxRetryTime = Integer.parseInt(value.equals("-1") ? "" + PTTProtocol.MAX_RETRYTIME : value);
      break;
    case 26:
      retryTimeFactor = Integer.parseInt(value.equals("-1") ? "" + PTTProtocol.PTT_RETRYTIME_FACTOR : value);
      break;
    case 27:
      // The map is allowed for "-1", "0" or "s" and disallowed for any other value.
      mapAllowed = value.equals("-1")
          || value.equals("0") || value.equals("s");
      break;
    case 28:
      // A value that is not a block of ptt. key=value lines is stored as the passcode.
      if (value == null || value.isEmpty() || !value.startsWith("ptt.") || !value.contains("=")) {
        setProperty("ptt.settings.passcode", value);
      } else {
        final ArrayList<String> properties= new ArrayList<String>();
        try {
          BufferedReader bfr = new BufferedReader(new StringReader(value));
          String line = bfr.readLine();
          while (line != null) {
            properties.add(line);
            line = bfr.readLine();
          }
        } catch (IOException e) {
        }
        boolean applyAudioSettings = false;
        for (String s : properties) {
          try {
            // Each line is split at its first '='. A line without one makes substring throw
            // IndexOutOfBoundsException and is skipped.
            String key = s.substring(0, s.indexOf("="));
            String propertyValue = s.substring(s.indexOf("=") + 1);
            setProperty(key, propertyValue);
            if (key.contains("ptt.sound.sampling.rate")
                || key.contains("ptt.sound.speex.quality")
                || key.contains("ptt.sound.speex.complexity") 
                || key.contains("ptt.sound.volume.sfx"))
              applyAudioSettings = true;
          } catch (IndexOutOfBoundsException e) {
            // ignore
          }
        }
        // Audio settings are reapplied once, after all lines are stored, if any sampling, speex or
        // sfx volume key was among them; for example "ptt.sound.volume.sfx=5" triggers it.
        if (applyAudioSettings)
          applyAudioSettings();
      }
      break;
    // server side GeoLayer
    case 29:
      // Overrides the property-based layer in getGeoLayer until -1 is pushed again.
      serverSideGeoLayer = Integer.parseInt(value);
      break;
    default:
    }
  }

  /**
   * called by {@link #runReadLoop()} when unexpected error occurred. Default implementation logs the error.
   *
   * @param place name of the place that called this method.
   * @param x   {@link Throwable} that possibly occurred
   */
  public void fatalError(String place, Throwable x) {
    log.fatal(place, x);
  }

  /**
   * Reconnects to Server when connection is lost.
   *
   * @param reload if true the account information is verified again
   */
  public void reconnect(boolean reload) throws IllegalStateException, IOException {
    if (reload)
      accountInfo.reverify();
    PTTClientSocket socket = this.socket;
    if (socket != null) {
      // A closed socket on a started client is dropped and the account is applied again. With
      // unchanged data setAccount only calls reconnect(true), which now finds no socket and
      // returns.
      if (socket.isClosed()) {
        if (started) {
          log.warn("socket is already closed in reconnect, could be broken permanently");
          this.socket = null;
          if (accountInfo != null && accountInfo.getConnectData() != null && accountInfo.getLoginData() != null) {
            setAccount(accountInfo.getConnectData(), accountInfo.getLoginData());
          } else {
            log.warn("insufficient account info");
          }
        }
      } else {
        // Closing an open socket ends readPacket in the read loop, which then logs in again after
        // the reconnect delay.
        socket.close();
      }
    }
  }

  /**
   * Reconnects to Server and kicks other client before when necessary.
   */
  public void reconnectKickOtherClient(long otherClientId) throws IllegalStateException, IOException {
    // The id is sent with the next login attempt, which the reverified reconnect triggers.
    kickOtherClientId = otherClientId;
    reconnect(true);
  }

  public ClientDescriptor getClientDescriptor() {
    // The descriptor is hidden while no login data is set, even though the field keeps its last
    // value.
    return accountInfo.getLoginData() != null ? clientDescriptor : null;
  }

  public int getUserId() {
    return clientDescriptor == null ? -1 : clientDescriptor.userId;
  }

  public int getGroupId() {
    return clientDescriptor == null ? -1 : clientDescriptor.currentGroupId;
  }

  public int getStatusId() {
    return clientDescriptor == null ? -1 : clientDescriptor.currentStatusId;
  }

  public int getCustomerId() {
    return clientDescriptor == null ? -1 : clientDescriptor.customerId;
  }
  
  public String getUsername() {
      return clientDescriptor == null ? null : clientDescriptor.username;
  }

  private void setSocket(PTTClientSocket socket) {
    synchronized (notEmptyMonitor) {
      this.socket = socket;
      // Wakes a single waiter; waitUntilConnected is synchronized on the client, so other callers
      // queue on that lock rather than on this monitor.
      notEmptyMonitor.notify();
    }
  }

  /**
   * TCP handshake and first protocol messages with server.
   * <ul>
   * <li>connect socket (if failed, exit with a connect failure)</li>
   * <li>read the server greeting</li>
   * <li>if the connect data asks for TLS, a SSL handshake is started.</li>
   * <li>sync time with the server if the offset is not known yet</li>
   * <li>sends {@link PTTLoginData}, wait for the login response</li>
   * <li>fire onSoftwareOutOfDate event</li>
   * <li>if login ok, return client socket</li>
   * </ul>
   * @param connectData address to connect to
   * @param loginData    login name (includes customer)
   * @param firstTry passed on with the connect-started event
   * @return the socket
   * @throws de.zaldevex.telco.voip.api.PTTConnectFailedException if connecting or login fails
   */
  private PTTClientSocket openConnection(PTTConnectData connectData, PTTLoginData loginData, boolean firstTry)
      throws PTTConnectFailedException, InterruptedException {
    // Any failure below is reported as PTTConnectFailedException, and the final handler closes
    // whatever sockets were opened before rethrowing.
    connectListeners.fireOnConnectStarted(connectData, loginData, firstTry);

    PTTClientSocket clientSocket = null;
    PTTNetSocket netSocket = null;
    try {
      if (connectData == null)
        throw new IllegalStateException("account not set");

      log.info("Start connect to " + connectData);
      log.info("Login info to " + loginData);
      try {
        // Exceptions from the subclass socket factory become network errors with the cause
        // message.
        netSocket = createSocket(connectData.getServer(), connectData.getPort());
      } catch (Exception x) {
        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR,
            "cannot create socket: " + x.getMessage());
      }
      if (netSocket != null) {
        try {
          // The advertised capabilities combine the configured flags with the audio factory's
          // flags.
          clientSocket = new PTTClientSocket(netSocket, getPlatform(),
              capabilities | getAudioCapabilities(), getClientType());
        } catch (IOException e) {
          throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR, e.getMessage());
        }
        if (loginData != null)
          clientSocket.setDeviceTypeInformation(loginData.getDeviceTypeInfo());
        PTTServerGreeting greeting;
        try {
          greeting = clientSocket.readGreetingMessage();

          // The server version from the greeting is stored in a static field.
          PTTVersion.SERVER_VERSION = greeting.getPTTVersion();
          /* verify server time, if offset already determined */
          long serverTime = greeting.getServerTimeMs();
          // A known offset is dropped when the greeting's server time lies more than PTT_MAX_DELAY
          // ms before or after the local clock; for example, with a 5000 ms limit a greeting 7 s
          // behind invalidates it, and the time sync below runs again.
          if (serverTimeOffset != Long.MIN_VALUE
              && ((serverTime + PTTProtocol.PTT_MAX_DELAY < System.currentTimeMillis()
              || serverTime - PTTProtocol.PTT_MAX_DELAY > System.currentTimeMillis()))) {
            serverTimeOffset = Long.MIN_VALUE; /* invalid */
          }

        } catch (IOException e) {
          throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, "Probably not a PTT server. Details: " + e.getMessage());
        } catch (DataException e) {
          throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, "Not a PTT server");
        }

        if (connectData.useTls()) {
          try {
            // A failed TLS handshake is reported as a missing-certificate reason.
            clientSocket.startTls(false);
          } catch (IOException e) {
            throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NO_CERTIFICATE, "SSL handshake failed: " + e.getMessage());
          }
        }

        // start buffered I/O after SSL handshake
        clientSocket.allowBufferedInput();
        // Uses the keep-alive interval in effect at connect time.
        clientSocket.setIdleTimeoutValue(keepAliveInterval);

        // do time sync if the offset is not known yet
        if (serverTimeOffset == Long.MIN_VALUE) {
          try {
            serverTimeOffset = clientSocket.doTimesync();
          } catch (IOException e) {
            throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, e.getMessage());
          } catch (DataException e) {
            throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, e.getMessage());
          }
        }

        if (loginData != null) {
          PTTLoginResponse response;

          // The persisted status, 1 by default, is sent with the login.
          int pttStatus = getSavedPttStatus();
          try {
            log.info("trying to login with API v" + PTTProtocol.VERSION_IMPL.getVersionLine());
            // The password is sent as the MD5 hex of the stored password hash followed by this
            // connection's client id. Username logins send customer and username with an empty
            // IMSI field, and IMSI logins send no names and the MD5 hex of the IMSI.
            if (loginData.useUsername())
              response = clientSocket.sendLogin(loginData.getCustomer(),
                  loginData.getUsername(),
                  MD5.getMD5HexAscii(loginData.getMd5password() + clientSocket.getClientId()),
                  "",
                  pttStatus,
                  1,
                  getLastTimestamp(),
                  kickOtherClientId
              );
            else
              response = clientSocket.sendLogin(null,
                  null,
                  MD5.getMD5HexAscii(loginData.getMd5password() + clientSocket.getClientId()),
                  MD5.getMD5HexAscii(loginData.getImsi()),
                  pttStatus,
                  1,
                  getLastTimestamp(),
                  kickOtherClientId
              );

            // After a success the client's own greeting id is kept; after a failure the id of the
            // client already logged in is kept, and both are sent with the next login.
            if (response.getResult() == 1)
              kickOtherClientId = greeting.getClientId(); // remembered for the next login
            else
              kickOtherClientId = response.getLoggedInClientId();

            SoftwareUpdateDescriptor swud = response.getSoftwareUpdate();
            if (swud != null)
              connectListeners.fireOnSoftwareOutOfDate(swud);

            // A refused login closes the socket here, and the switch below throws the matching
            // reason.
            if (response.getResult() != 1) {
              clientSocket.close();
            } else {
              clientDescriptor = response.getDescriptor();
              setCurrentCustomer(response.getCustomer());

              if (hasUDP()) {
                // A negative UDP port in the response marks the server as too old.
                if (response.getUdpPort() < 0) {
                  throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_SERVER_TOO_OLD, "Unsupported server version");
                }
                int port = connectData.getPort();
                if (port != response.getUdpPort()) {
                  log.info("server sets UDP port to " + response.getUdpPort()
                      + ", which differs from TCP - maybe client connection is rerouted to a different port");
                }
                log.info("set UDP port = " + port);
                // The TCP port is tried first. If that fails and the server named a different
                // port, that port is tried; for example, TCP 5000 and response 5001 try 5000 and
                // then 5001, while equal ports fail at once.
                try {
                  clientSocket.setUdpPort(port);
                } catch (IOException x) {
                  if (port == response.getUdpPort()) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UDP_FAILED, x.getMessage());
                  } else {
                    log.info("failed to set UDP port, trying UDP port of response");
                    port = response.getUdpPort();
                    log.info("set UDP port = " + port);
                    try {
                      clientSocket.setUdpPort(port);
                    } catch (IOException y) {
                      throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UDP_FAILED, y.getMessage());
                    }
                  }
                }
              }
              return clientSocket;
            }

            // Maps login result codes to disconnect reasons. Result 3 and result 9 also pass the
            // logged-in client id to the exception, and result 9 sets account status 2 before
            // throwing.
            switch (response.getResult()) {
            case 2:
              throw new PTTConnectFailedException(4, null);
            case 3:
              int loggedInId = response.getLoggedInClientId();
              throw new PTTConnectFailedException(5, null, loggedInId);
            case 4:
              throw new PTTConnectFailedException(6, null);
            case 5:
              throw new PTTConnectFailedException(9, null);
            case 6:
              throw new PTTConnectFailedException(15, null);
            case 8:
              throw new PTTConnectFailedException(4, "deactivated");
            case 9:
              accountInfo.setStatus(connectData, loginData, 2); // stop until change
              int id = response.getLoggedInClientId();
              throw new PTTConnectFailedException(16, "2-Factor TAN required", id);
            default:
              throw new PTTConnectFailedException(1, null);
            }
          } catch (IOException e) {
            throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, e.getMessage());
          } catch (DataException e) {
            throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, e.getMessage());
          }
        }
      } else {
        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR, "cannot create Socket");
      }
    } catch (Throwable t) {
      // Both sockets are closed on any failure before the original exception is rethrown
      // unchanged.
      if (clientSocket != null)
        clientSocket.close();
      if (netSocket != null) {
        try {
          netSocket.close();
        } catch (IOException x) {
          /*ignore*/
        }
      }
      throw t;
    }

    // Reached only without login data, as in requestAutoConfig, which returns the connected socket
    // without logging in.
    return clientSocket;
  }

  public Date serverTime() {
    // Local time is returned while the offset is unknown.
    if (serverTimeOffset == Long.MIN_VALUE)
      return new Date();
    else
      return new Date(System.currentTimeMillis() + serverTimeOffset);
  }

  public void resyncServerTime() {
    try {
      // Uses the current socket; IO and protocol errors are only logged and leave the old offset.
      serverTimeOffset = socket.doTimesync();
    } catch (IOException e) {
      log.error(e);
    } catch (DataException e) {
      log.error(e);
    }
  }

  protected void onException(PTTPacket packet, Throwable x) {
    log.error(packet.toString(), x);
  }

  private int getSavedPttStatus() {
    // Defaults to status 1 when nothing is persisted.
    return getIntProperty("user.ptt.status", 1);
  }

  /**
   * @param reason disconnect reason
   * @return true if the client should update its credential data before any further attempts to login. False means we retry
   * using the current credential data.
   */
  public boolean needNewAccountInfo(final int reason) {
    // Reasons in this list make the read loop show the check-account message and, for all but 12,
    // set account status 2.
    switch (reason) {
      case 4:
      case 5:
      case 8:
      case 9:
      case 12:
        return true;
      default:
        return false;
    }
  }

  private final void waitReconnectDelay() throws InterruptedException {
    // The delay starts at minRetryTime and is multiplied by the factor on each later call, up to
    // the maximum. With 1000, 2000 and 8000 ms bounds and a factor of 2, the waits are 1000, 2000,
    // 4000, 8000, 8000 ms.
    if (retryDelay == 0) {
      retryDelay = minRetryTime;
    } else {
      retryDelay *= retryTimeFactor;
    }
    if (retryDelay > maxRetryTime) {
      retryDelay = maxRetryTime;
    }
    Thread.sleep(retryDelay);
  }

  public PTTSocket getSocket() {
    return socket;
  }

  public PTTConnection getConnection() {
    // The returned connection keeps the socket current at this call even after a reconnect; a null
    // socket makes its sends throw and its client id read 0.
    final PTTClientSocket currentSocket = socket;
    return new PTTConnection() {
      private final PTTClientSocket socket = currentSocket;
      public void sendPacket(PTTPacket p) throws IOException {
        if (socket == null)
          throw new IOException("Disconnected");
        socket.sendPacket(p);
      }
      public int getClientId() {
        return socket == null ? 0 : socket.getClientId();
      }
      public void sendPacket(UDPPacket p) throws IllegalStateException,
          IOException {
        if (socket == null)
          throw new IOException("Disconnected");
        socket.sendPacket(p);
      }
      public boolean isConnected() {
        return this.socket != null;
      }
    };
  }

  public boolean isConnected() {
    // Connected means a socket exists, the client is started and login data is set.
    return socket != null && started && accountInfo != null && accountInfo.getLoginData() != null;
  }

  /**
   * Causes request being sent after socket timeout and will cause reconnect if necessary.
   */
  public boolean checkConnection() throws IllegalStateException, IOException {
    // Returns false only when the client is not started.
    if (!started)
      return false;
    if (socket != null && !socket.isClosed()) {
      if (!socket.isTimedout()) {
        log.debug("forced connection check");
        // Marks a live socket as timed out, which per the method doc sends a request and
        // reconnects if needed; a missing or closed socket gets a reconnect without reverifying.
        socket.timedout();
      }
    } else {
      reconnect(false);
    }
    return true;
  }

  
  public void sendPacket(UDPPacket p) throws PTTRemoteException {
    if (socket == null)
      throw new PTTRemoteException("Disconnected");
    try {
      socket.sendPacket(p);
    } catch (IOException e) {
      throw new PTTRemoteException("PTTClientBase sendPacket IO error", e);
    }
  }
  
  
  /**
   * Sends packet to the server.
   *
   * @param packet the packet to send.
   */
  public void sendPacket(PTTPacket packet) throws PTTRemoteException {
    sendPacket(packet, false);
  }

  public void sendPacket(PTTPacket packet, boolean force) throws PTTRemoteException {
    // The field is read once, so a concurrent setSocket(null) cannot change the socket between the
    // null check and the send.
    PTTSocket socket = this.socket;
    if (socket == null)
      throw new PTTRemoteException("Disconnected");
    try {
      // With force the packet goes through sendPacketAndWait; IO failures become
      // PTTRemoteException in both branches.
      if (force)
        socket.sendPacketAndWait(packet, false);
      else
        socket.sendPacket(packet);
    } catch (IOException e) {
      throw new PTTRemoteException("PTTClientBase sendPacket IO error", e);
    }
  }

  /**
   * Requests the automatic configuration from the server, connecting first if needed.
   */
  public void requestAutoConfig (
      String imei, 
      String imsi, 
      String msisdn,  
      PTTConnectData connectData, 
      PTTResponseCallback responseCallback) {
    // Without an open socket, connects without logging in. The request carries the IMEI, the MD5
    // hex of the IMSI, the MSISDN, client type, platform and version, and the next packet is read
    // on the calling thread. Every failure is reported with id 0 and code 201.
    if (socket == null || socket.isClosed()) {
      try {
        setSocket(openConnection(connectData, null, false));
      } catch (PTTConnectFailedException e1) {
        log.error("PTTConnectFailedException " + e1);
        e1.printStackTrace();
        responseCallback.onRequestFailed(0, 201, "no connection");
        return;
      } catch (InterruptedException e1) {
        e1.printStackTrace();
        responseCallback.onRequestFailed(0, 201, "connection broken");
        return;
      }
    }
    
    PTTAutoConfigRequest pkg = new PTTAutoConfigRequest();
    pkg.setImei(imei);
    pkg.setImsiMd5(MD5.getMD5HexAscii(imsi));
    pkg.setMsisdn(msisdn);
    pkg.setClientType(getClientType());
    pkg.setPlattform(getPlatform());
    pkg.setVersionMajor(PTTProtocol.VERSION_IMPL.getVersionMajor());
    pkg.setVersionMinor(PTTProtocol.VERSION_IMPL.getVersionMinor());
    pkg.setVersionBuild(PTTProtocol.VERSION_IMPL.getVersionBuild());
    try {
      sendPacket(pkg);
    } catch (PTTRemoteException e) {
      e.printStackTrace();
      socket.close();
      responseCallback.onRequestFailed(0, 201, "connection broken");
      return;
    }
    
    try {
      PTTPacket packet = socket.readPacket();
      // Any packet other than code 17 counts as a protocol error.
      if (packet.getCode() != 17) {
        throw new DataException ("Try to read PTT_AUTO_CONFIG_RESPONSE (code 17). got: " + packet.getCode());
      }
      responseCallback.onResponseReceived(packet);
    } catch (DataException e) {
      e.printStackTrace();
      if (socket != null)
        socket.close();
      responseCallback.onRequestFailed(0, 201, "protocol error");
    } catch (IOException e) {
      e.printStackTrace();
      if (socket != null)
        socket.close();
      responseCallback.onRequestFailed(0, 201, "connection broken");
    }
  }
  
  
  public void sendRequest(PTTPacket packet, PTTResponseCallback callback) {
    // Without a socket the callback, if any, fails with code 1 and the packet's id; otherwise the
    // socket delivers the response.
    if (socket == null) {
      if (callback != null)
        callback.onRequestFailed(packet.getId(), 1, "socket is null");
    } else {
      socket.sendRequest(packet, callback);
    }
  }

  /**
   * Sends a request packet and waits for a response packet.
   *
   * @param pk Packet to be sent
   * @return Response packet
   * @throws IOException
   */
  public PTTPacket sendRequest(PTTPacket pk) throws IOException, InterruptedException {
    // Blocks until the socket returns the response.
    if (socket == null)
      throw new IOException("Disconnected");
    return socket.sendRequest(pk);
  }

  public synchronized void waitUntilConnected() throws InterruptedException {
    waitUntilConnected(-1);
  }

  public synchronized boolean waitUntilConnected(long timeout) throws InterruptedException {
    // A negative timeout waits until connected. Otherwise the remaining time is recomputed after
    // each wake; for example, with 3000 ms and a wake after 1000 ms, the next wait is about 2000
    // ms. A timeout of 0 returns the current state at once.
    long tm = System.currentTimeMillis();
    while (true) {
      synchronized (notEmptyMonitor) {
        if (isConnected())
          return true;
        long rest = (tm + timeout - System.currentTimeMillis());
        if (timeout < 0)
          notEmptyMonitor.wait();
        else if (rest > 0)
          notEmptyMonitor.wait(rest);
        else
          return isConnected();
      }
    }
  }

  /**
   * Starts with a no-op factory, so tone playback works before a real factory is set.
   */
  private PTTAudioFactory audioFactory = new NullAudioFactory();

  public void setAudioFactory(PTTAudioFactory audioFactory) {
    setAudioFactory(audioFactory, true);
  }
  public void setAudioFactory(PTTAudioFactory audioFactory, boolean replay) {
	// Swaps the audio capability bits: the old factory's bits are removed and the new one's are
	// added. For example, flags 0111 with old bits 0110 become 0001, and new bits 1000 give 1001.
	if(this.audioFactory!=null){
		this.capabilities&=~this.audioFactory.getCapabilities();
	}
    this.audioFactory = audioFactory;
    this.capabilities|=this.audioFactory.getCapabilities();
    // true registers the tone listener; false removes it so no connect or lost tones play.
    if (replay)
      ensureConnectorListener();
    else if (connectorListener != null) {
      removeConnectorListener(connectorListener);
      connectorListener = null;
    }
  }

  public PTTAudioFactory getAudioFactory() {
    return audioFactory;
  }

  private int getAudioCapabilities() {
    // Reports no audio capabilities when no factory is set.
    return getAudioFactory() == null
        ? 0
        : getAudioFactory().getCapabilities()
        ;
  }

  public abstract PTTClientType getClientType();

  public abstract PTTNetSocket createSocket(String host, int port) throws PTTConnectFailedException;

  public GroupDescriptor getCurrentGroup() {
    synchronized (fieldsLockMonitor) {
      return currentGroup;
    }
  }
  public String getCurrentCustomer() {
    return currentCustomer;
  }

  public void setCurrentCustomer(String currentCustomer) {
    this.currentCustomer = currentCustomer;
  }

  public int getGeoLayer() {
    // A layer pushed by the server wins; otherwise the ptt.geo.layer property, default 1, is used.
    int layer = serverSideGeoLayer;
    if (layer == -1)
      layer = Integer.parseInt(getProperty("ptt.geo.layer", "1"));
    return layer;
  }

  public int getSignalVolume() {
    // -1 here and the empty setter below are defaults for subclasses; configuration code 21 calls
    // the setter.
    return -1;
  }

  public void setSignalVolume(int signalVolume) {
  }

  public int getServerSideGeoLayer() {
    return serverSideGeoLayer;
  }

  public StatusDescriptor getStatusDescriptor() {
    // Without a logged-in descriptor the shared unknown constant is returned instead of a
    // localized copy.
    if (clientDescriptor == null)
      return StatusDescriptor.STATUS_UNKNOWN;
    else
      return getStatusDescriptor(clientDescriptor.currentStatusId);
  }

  /**
   * Stores whether offline users are shown and requests the position list of the group.
   * @param flag whether offline users are shown
   * @param groupId group to request, -1 for the current group
   */
  public void showOfflineUsersForGroup(boolean flag, int groupId) {
    setBoolProperty("user.ptt.gui.ShowOfflineUser", flag);
    log.info("showOfflineUsersForGroup " + flag + " groupId " + groupId);
    // A groupId of -1 means the current group, or -1 again when not logged in.
    if (groupId == -1)
      groupId = getGroupId();
    PTTClientPositionListRequest pkg = new PTTClientPositionListRequest(groupId);
    pkg.setFlags(2);
    pkg.setFlags(flag ? 1 : 4);
    // Sent without a callback, so a missing socket makes the request silently do nothing.
    sendRequest(pkg, null);
  }

  public abstract void applyAudioSettings();

  public abstract PTTPlatform getPlatform();
  
  
  /**
   * Whether the establishing of UDP connection is required
   * by the deriving class. If <code>false</code>, no UDP port is assigned.
   */
  public boolean hasUDP() {
	// The default requests UDP, so login assigns a UDP port and fails when the server gives none.
	return true;
  }
}
