/*
 * Desktop implementation of the push-to-talk client. On construction it loads the profile's
 * properties and builds the group list, client list, call and message controllers. It also applies
 * the audio, retry and keepalive settings. It opens the server connection by trying each resolved
 * host address with a timed connect, then wraps the socket in a traffic counter. Remote editors
 * and the user session are proxies created on first use and cached; a change of connection state
 * drops the session, user, group and device proxies. Property reads and writes go through
 * J2SEClientProperties, which checks transient, then stored, then design values.
 */
package de.zaldevex.telco.voip.j2seapi;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectFailedException;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.j2seapi.audio.J2SEAudioFactory;
import de.zaldevex.telco.voip.j2seapi.rmi.ProxyFactory;
import de.zaldevex.telco.voip.j2seapi.storage.FileObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.TrafficCounter;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CustomerEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DeviceEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.StatusEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserSession;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEClient extends PTTClient implements PTTPropertyConstants {
	protected final static Log log = LogFactory.getLog(J2SEClient.class);

	// lazily created remote editors and session
	private UserSession userSession = null;
	private UserEditor userEditor = null;
	private GroupEditor groupEditor = null;
	private StatusEditor statusEditor = null;
	private CustomerEditor customerEditor = null;
	private DeviceEditor deviceEditor = null;
	private TrafficCounter trafficCounter = null;

	/**
	 * Starts at -1 until a caller sets a group id through the setter below; the client itself only
	 * stores and returns it.
	 */
	private int activeGroupId = -1;

	protected String profile;
	public J2SEClientProperties props;

	/**
	 * A null profile is rejected. The profile names the config directory, so the empty profile
	 * used by the no-argument constructor resolves to ".ptt" plus a separator in the working
	 * directory.
	 */
	public J2SEClient(String profile) {
		if (profile == null) {
			throw new IllegalArgumentException("Client name missing.");
		}
		this.profile = profile;
		try {
			props = new J2SEClientProperties(this.profile);
		} catch (FileNotFoundException e) {
			log.error("Can't access working dir to handle properties.", e);
			props = null;
			// The properties constructor throws FileNotFoundException when the config directory
			// does not exist; that case is turned into an unchecked error, so no half-built client
			// is returned.
			throw new IllegalArgumentException("No working directory.");
		}

		// Runs last because the settings it applies are read through getProps, which must already
		// be set.
		Construct();
	}

	public J2SEClient() {
		this("");
	}

	public void Construct() {
		groupListController = new GroupListControllerImpl(this);
		clientListController = new ClientListController(this);

		callController = new CallController(this, clientListController, 100);

		messageController = new GenericMessageController(this);
		
		getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE);
		
		setCapabilities(19);		
		setRetryDelays(PTTProtocol.MIN_RETRYTIME, PTTProtocol.MAX_RETRYTIME, PTTProtocol.PTT_RETRYTIME_FACTOR);
		// The keepalive interval comes from "ptt.keepalivetime" and falls back to the protocol's
		// moderate interval when the key is absent.
		setKeepAliveInterval(getIntProperty("ptt.keepalivetime", PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE));
		
		subscribePositionUpdates();
		applyAudioSettings();
	}
	
	@Override
	public void applyAudioSettings() {
		// Codec settings are pushed into CommonAudioFactory before the J2SE audio factory is
		// installed. The defaults are 8000 Hz sampling, Speex quality 8 and complexity 10.
		CommonAudioFactory.setSamplingRate(getProps().getInteger("ptt.sound.sampling.rate", 8000));
		CommonAudioFactory.setSpeexQuality(getProps().getInteger("ptt.sound.speex.quality", 8));
		CommonAudioFactory.setSpeexComplexity(getProps().getInteger("ptt.sound.speex.complexity", 10));
		
		setAudioFactory(new J2SEAudioFactory());
		
		// The local effects volume falls back to the shared effects volume, which falls back to 3.
		// For example, with only "ptt.sound.volume.sfx=5" set, ToneGenerator gets 5.
		int sfx_volume = getProps().getInteger("ptt.sound.volume.sfx", 3);
		ToneGenerator.setVolume(getProps().getInteger("ptt.sound.volume.sfx.local", sfx_volume));
	}

	protected void setConnected(boolean connected) {
		// Wakes any thread waiting on this client's monitor. It then drops the cached proxies so
		// the next getter call builds them against the current connection.
		synchronized (this) {
			notifyAll();
		}
		userSession = null;
		userEditor = null;
		groupEditor = null;
		deviceEditor = null;
	}

	public UserSession getUserSession() {
		if (userSession != null)
			return userSession;
		// Created once and reused until setConnected clears it.
		return userSession = (UserSession) ProxyFactory.createProxy(UserSession.class, this);
	}

	public UserEditor getUserEditor() {
		if (userEditor != null)
			return userEditor;
		return userEditor = (UserEditor) ProxyFactory.createProxy(UserEditor.class, this);

	}

	public GroupEditor getGroupEditor() {
		try {
			if (groupEditor != null) {
				return groupEditor;
			}
		} catch(Exception e){
			log.error("failed to initialize groupEditor");
		}
		try {
			// If proxy creation throws, the error is logged and the field stays as it was, so the
			// caller can receive null.
			groupEditor = (GroupEditor) ProxyFactory.createProxy(GroupEditor.class,this);
		} catch(Exception e){
			log.error("failed to get groupEditor");
		}
		return groupEditor;
	}

	public StatusEditor getStatusEditor() {
		if (statusEditor != null)
			return statusEditor;
		return statusEditor = (StatusEditor) ProxyFactory.createProxy(StatusEditor.class, this);
	}

	public CustomerEditor getCustomerEditor() {
		if (customerEditor != null)
			return customerEditor;
		return customerEditor = (CustomerEditor) ProxyFactory.createProxy(CustomerEditor.class, this);
	}

	public DeviceEditor getDeviceEditor() {
		if (deviceEditor != null)
			return deviceEditor;
		return deviceEditor = (DeviceEditor) ProxyFactory.createProxy(DeviceEditor.class, this);
	}

	/**
	 * Unlike switchStatus, this fails fast with PTTRemoteException when not connected. An
	 * IOException from sending is rethrown wrapped rather than logged.
	 */
	public void asyncSwitchStatus(int status) throws PTTRemoteException {
		if (!isConnected())
			throw new PTTRemoteException("Not connected");
		try {
			sendPacket(new PTTSwitchStatusRequest(status));
		} catch (IOException e) {
			throw new PTTRemoteException("IO exception", e);
		}
	}

	/**
	 * Sets the position subscription if positioning is enabled and the map is allowed
	 */
	public void subscribePositionUpdates() {
		// Subscribes only when both the map panel property is true and the map is allowed.
		if (hasPositioningFeature() && isMapAllowed()) {
			log.debug("subscribe position updates");
			setSubscription(2);
		}
	}

	/**
	 * Clears the position subscription
	 */
	public void unsubscribePositionUpdates() {
		log.debug("unsubscribe position updates");
		clearSubscription(2);
	}

	public boolean hasPositioningFeature() {
		// A missing key gives false. Only y, on, yes, true or 1 count as true, in any letter case.
		return J2SEClientProperties.stringIsTrue(getProperty("ptt.gui.geoMapPanel.Visible"));
	}

	public void close() {
		stopClient();
	}

	public String getRemoteAddress() {
		// Returns a readable placeholder instead of asking a socket that may not exist.
		return isConnected() ? getSocket().getRemoteAddress() : "not connected";
	}

	public List<WaypointTO> getLocationTracking(int cId, Date d1, Date d2, Set<Integer> clientIds) {
		// Open ends of the range are filled in: a null start becomes one year before now and a
		// null end becomes now. For example, calling with both null asks for the last twelve
		// months.
		if (d1 == null) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, -1);
			d1 = new Date(c.getTimeInMillis());
		}
		if (d2 == null) {
			Calendar c = Calendar.getInstance();
			d2 = new Date(c.getTimeInMillis());
		}
		log.debug("" + cId + " " + d1 + " " + d2);
		try {
			// The request is scoped by the given client id and this client's customer id. Remote,
			// access and not-found errors are logged and turn into a null result.
			return getUserEditor().getWaypoints(cId, getCustomerId(), d1, d2);
		} catch (PTTRemoteException e) {
			log.error(e);
		} catch (AccessDeniedException e) {
			log.error(e);
		} catch (ObjectNotExistsException e) {
			log.error(e);
		}
		return null;
	}

	public int getGroupIdCurrentlyColoredAsActive() {
		return activeGroupId;
	}

	public void setGroupIdCurrentlyColoredAsActive(int activeGroupId) {
		this.activeGroupId = activeGroupId;
	}

	// PTTClient implementations
	@Override
	public PTTNetSocket createSocket(String address, int port) throws PTTConnectFailedException {
		if (address == null) {
			throw new IllegalArgumentException("host is null");
		}
		try {
			// The counter wrapping the new socket is kept so getTrafficCounter reports the most
			// recent connection.
			// A socket that failed to connect is closed and cannot be reused, so each resolved
			// address gets its own socket.
			TimedSocket socket = null;
			IOException failure = null;
			// An UnknownHostException from resolving is caught below, before the general
			// IOException handler because it is a subclass. It becomes a HOST_UNKNOWN disconnect
			// reason with no message.
			for (InetAddress inetAddress : InetAddress.getAllByName(address)) {
				try {
					// Passing the literal host address makes TimedSocket resolve just that one
					// address. For a host with two addresses where the first refuses, the first
					// attempt's IOException is kept as the failure and the second socket ends the
					// loop.
					socket = new TimedSocket(inetAddress.getHostAddress(), port);
					break;
				} catch (IOException e) {
					failure = e;
				}
			}
			if (socket == null) {
				// When every address fails, the last connect error is rethrown and reported as a
				// network error carrying its message.
				throw failure;
			}
			PTTNetSocketImpl sock = new PTTNetSocketImpl(socket);
			return trafficCounter = new TrafficCounter(sock);
		} catch (UnknownHostException e) {
			throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN, null);
		} catch (IOException e) {
			throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR, e.getMessage());
		}

	}

	public ClientData findClient(int clientId) {
		return clientListController.getClientData(clientId);
	}

	public String getAlias(int clientId) {
		ClientData data = clientListController.getClientData(clientId);
		// The locally known descriptor is preferred. The server is asked only when the client is
		// missing from the list or has no descriptor.
		ClientDescriptor cd = data != null ? data.getDescriptor() : null;
		if (cd == null) {
			try {
				return getUserEditor().getUser(clientId).getAlias();
			} catch (Exception e) {
				return "Unknown";
			}
		} else
			return cd.alias;
	}

	public GenericMessageTypeHandler getMessageController(MessageType messageType) {
		return messageController.getHandler(messageType);
	}

	public TrafficCounter getTrafficCounter() {
		return trafficCounter;
	}

	public void sendTextMessage(String receiver, String text, Object address) {

	}

	public void switchStatus(int status) {
		sendPacketSafely(new PTTSwitchStatusRequest(status));
	}

	/**
	 * Only PTTRemoteException is caught here; it is logged and the caller is not told the send
	 * failed.
	 */
	private void sendPacketSafely(PTTPacket packet) {
		try {
			sendPacket(packet);
		} catch (PTTRemoteException e) {
			log.error(e);
		}
	}

	public void createSession(String arg) {
		// The argument must be a decimal client id; any other text throws NumberFormatException
		// before the call controller is reached.
		int clientId = Integer.parseInt(arg);
		getCallController().createSession(0, clientId, true, "");
	}

	public void startSessionCall(String arg) {
		int clientId = Integer.parseInt(arg);
		getCallController().startSessionCall(3, clientId);
	}

	public void startDirectCall(String arg) {

		int clientId = Integer.parseInt(arg);
		getCallController().startDirectCall(1, clientId);
	}

	public void startGroupCall() {
		getCallController().startDirectCall(0, -1);
	}

	public void stopGroupCall() {
		getCallController().stopCall();
	}

	@Override
	public String getProperty(String key) {
		// Lookup order is transient, then stored, then design values; null when none has the key.
		return getProps().getValue(key);
	}

	@Override
	public void setProperty(String key, String value) {
		// With persistable true the value goes into all three property sets and the stored set is
		// written to the user properties file. A null value removes the key from every set.
		getProps().setValue(key, value, true);
		getProps().store();
	}
	
	@Override
	public ObjectStore newStore(String name) {
		// Stores are kept per profile, so two profiles never share store files.
		return new FileObjectStore(profile, name);
	}

	@Override
	public void resetUserData() throws IOException {
		// Removes "user." keys from the in-memory property sets first. It then empties every store
		// whose name starts with "user." and finally clears the direct call history.
		getProps().resetUserData();
		onStoreReset();
		String[] stores = FileObjectStore.listStores(profile);
		for (int i = 0; i < stores.length; i++) {
			log.info("found store: " + stores[i]);
			if (stores[i].startsWith("user.")) {
				log.info("cleanup store: " + stores[i]);
				String storeName = stores[i];
				ObjectStore store = getStore(storeName);
				store.deleteAll();
			}
		}
		getCallController().getDirectCallHistory().clear();
	}

	@Override
	public PTTPlatform getPlatform() {
		return PTTPlatform.PLATTFORM_GENERIC_J2SE_API;
	}

	@Override
	public PTTClientType getClientType() {
		return PTTClientType.UNKNOWN_CLIENT;
	}

	public J2SEClientProperties getProps() {
		return props;
	}

	/**
	 * Socket that tries every resolved address of the host with a connect timeout
	 */
	class TimedSocket extends Socket {

		public TimedSocket(String address, int port) throws IOException, UnknownHostException {
			InetAddress[] addresses = InetAddress.getAllByName(address);
			for (InetAddress inetAddress : addresses) {
				try {
					// Each attempt waits at most 8500 milliseconds. A failure is logged as a
					// warning and the next address is tried, and the first success ends the loop.
					connect(new InetSocketAddress(inetAddress.getHostAddress(), port), 8500);
					break;
				} catch (Exception e) {
					log.warn("could not connect to " + (inetAddress != null ? inetAddress.getHostAddress() : "null"), e);
				}
			}
			// Reaching here unconnected means no address accepted the connection. The IOException
			// lets createSocket record the failure and move on to the next address.
			if (!isConnected()) {
				throw new IOException("Unknown connect error.");
			}
		}
	}
}
