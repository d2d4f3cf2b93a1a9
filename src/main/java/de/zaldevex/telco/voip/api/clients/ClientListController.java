/*
 * Keeps the in-memory roster of other users known to a push-to-talk client: members of its groups,
 * saved contacts ("buddies") and session partners, each held once as a ClientData keyed by user
 * id. Packets about users joining, changing and leaving arrive through handlers registered on the
 * PTTConnector. The handlers apply them on short-delay timer threads and record affected clients
 * in three pending queues. A repeating timer drains those queues into ClientListListener
 * callbacks: removals first, then changes, then additions. Buddies are saved in the connector's
 * object store and reloaded during construction, where initStore must run before loadContacts.
 */
package de.zaldevex.telco.voip.api.clients;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTDataComparator;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientListController
{
	final static Log log = LogFactory.getLog(ClientListController.class);
	/**
	 * Static and volatile, so one delayed-offline thread is shared by every instance; it is
	 * started on a network-type disconnect and interrupted on reconnect.
	 */
	volatile static Thread disconnectTimer = null;

	/**
	 * Store named user.contacts, opened in initStore; saveContacts writes the buddy object into
	 * it.
	 */
	private ObjectStore store;

	/**
	 * Member data list each for a single member. This list contains all members
	 * of all groups this application's user is member of.
	 */
	final Hashtable<Integer, ClientData> clientsById = new Hashtable<Integer, ClientData>();
	/**
	 * List with known member id's for each group this user is member of.
	 */
	private final Hashtable<Integer, Set<Integer>> groupMemberIds = new Hashtable<Integer, Set<Integer>>();
	/**
	 * List with known contact id's this user is member of as buddy.
	 */
	private Set<Integer> buddyIds = new HashSet<Integer>();
	/**
	 * List with known member id's this user has a session with. This member can
	 * be no group member and no buddy.
	 */
	private Set<Integer> sessionMemberIds = new HashSet<Integer>();
	/**
	 * Synchronize all searches before using {@link #searchResults}
	 */
	Set<Integer> searchLock = new HashSet<Integer>();
	/**
	 * User ids picked for a selection, kept in insertion order; addContactToSelection prevents
	 * duplicates.
	 */
	private ArrayList<Integer> selectedContactIds = new ArrayList<Integer>();
	/**
	 * Ordering used for every sorted list this class returns, search results included.
	 */
	Comparator<Object> comparator = new PTTDataComparator();

	/**
	 * Pending event queues. Each add is guarded by a contains check under the queue's own lock, so
	 * a client sits in a queue at most once until the event timer snapshots and clears it.
	 */
	final Vector<ClientData> addedClients = new Vector<ClientData>();
	final Vector<ClientData> changedClients = new Vector<ClientData>();
	final Vector<ClientData> removedClients = new Vector<ClientData>();
	/**
	 * Status a user had before setSpeaking marked them speaking; restored when speaking stops, and
	 * replaced by resolveStatus when the server reports a new status mid-speech.
	 */
	Hashtable<Integer, Integer> speakingPreviousStatus = new Hashtable<Integer, Integer>();

	private PTTConnector connector;
	/**
	 * Store object holding the serialized buddies, or null when none was found or saving failed;
	 * saveContacts replaces it on each save.
	 */
	private StoredObject buddyStoredObject = null;
	/**
	 * Own user's entry, built from the connector's descriptor by updateMyself; getClientData
	 * returns it for the connector's user id instead of looking in clientsById.
	 */
	ClientData myself = null;
	private Timer asyncFireEvent = new Timer("AsyncFireClientListEventTimer");
	/**
	 * Registered listeners; dispatch iterates a clone, so registration changes during a callback
	 * do not disturb the loop.
	 */
	private Vector<ClientListListener> listeners = new Vector<ClientListListener>();
	/**
	 * Results of the latest searchUsers response only, replaced wholesale each time.
	 */
	Hashtable<Integer, ClientData> searchResults = new Hashtable<Integer, ClientData>();
	/**
	 * Relation value per group and member pair, keyed by the group id shifted into the upper 32
	 * bits plus the member id.
	 */
	private Hashtable<Long, Integer> groupRelations = new Hashtable<Long, Integer>();
	/**
	 * Used only as a monitor in synchronized blocks guarding groupRelations.
	 */
	private Object relationLock = new ReentrantLock();

	/**
	 * Order matters: the offline-user preference is reset, initStore finds the buddy object, and
	 * loadContacts reads it, all before any handler is registered.
	 */
	public ClientListController(PTTConnector ctrl)
	{
		this.connector = ctrl;
		// Forced to false, so resolveStatus removes users reporting status 0 from all groups
		// unless something sets the property back.
		this.connector.setBoolProperty("user.ptt.gui.ShowOfflineUser", false);
		initStore();
		loadContacts();
		this.searchLock.addAll(this.buddyIds);

		this.connector.addConnectorListener(new PTTConnectorListener() {
			public void onPTTConnected(PTTClientSocket socket, ClientDescriptor desc)
			{
				// Cancelling a pending delayed-offline thread lets a quick reconnect leave
				// statuses untouched.
				interruptDisconnectTimer();
				// Own entry is rebuilt only when the connect event carries a descriptor.
				if (desc != null) {
					updateMyself();
				}
				// Buddies are not covered by group lists, so each is requested individually after
				// every connect.
				requestBuddyUpdates();
				onEventsFired();
			}

			private boolean interruptDisconnectTimer()
			{
				if (disconnectTimer != null && disconnectTimer.isAlive()) {
					disconnectTimer.interrupt();
					disconnectTimer = null;
					return true;
				} else {
					disconnectTimer = null;
					return false;
				}
			}

			// Starts the grace-period thread only if none is alive, so repeated losses do not
			// extend the wait; it counts from the first loss.
			private void startDisconnectTimer(final long delay)
			{
				if (disconnectTimer == null || !disconnectTimer.isAlive()) {
					disconnectTimer = new Thread("DisconnectInformationTimer") {
						public void run()
						{
							try {
								// An interrupt during the sleep skips markAllOffline entirely.
								Thread.sleep(delay);
								markAllOffline();
							} catch (InterruptedException ex) {
								// timer was interrupted
							}
						}
					};
					disconnectTimer.start();
				}
			}

			// Sets own status to 2 and every other known client to STATUS_UNKNOWN, queuing each as
			// changed. It iterates over a copy of the clientsById values rather than the table
			// itself.
			final void markAllOffline()
			{
				synchronized (clientsById) {
					if (myself != null) {
						myself.getDescriptor().currentStatusId = 2;
						synchronized (changedClients) {
							if (!changedClients.contains(myself)) {
								changedClients.add(myself);
							}
						}
					}

					HashSet<ClientData> clients = new HashSet<ClientData>(clientsById.values());

					for (ClientData data : clients) {
						if (data == null) {
							continue;
						}
						data.getDescriptor().currentStatusId = StatusDescriptor.STATUS_UNKNOWN.statusId;
						synchronized (changedClients) {
							if (!changedClients.contains(data)) {
								changedClients.add(data);
							}
						}
					}
				}
				onEventsFired();
			}

			public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId)
			{
				// Cannot-connect, network-error, unknown and unknown-host reasons start a grace
				// period of DEFAULT_CONNECTION_LOST_DELAY seconds, converted to milliseconds (a
				// value of 10 waits 10000 ms). Any other reason clears saved speaking statuses and
				// marks everyone offline at once.
				if (reason == PTTProtocol.PTT_DISCONNECT_REASON_CANT_CONNECT || reason == PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR || reason == PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN || reason == PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN) {
					startDisconnectTimer(PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000);
				} else {
					speakingPreviousStatus.clear();
					markAllOffline();
				}
			}

			public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData)
			{
			}

			// An own status change refreshes only myself.
			public void onPTTStatusChanged(int statusId)
			{
				updateMyself();
			}
		});

		// Each packet handler ignores response packets and applies the rest on a new
		// java.util.Timer after a short delay, 25 ms here and for user-left, 5 ms for list
		// responses. Each Timer has its own thread, so updates from different packets can overlap;
		// the locks inside the on* methods keep them apart.
		connector.addPacketHandler(PTTProtocol.PTT_USER_CHANGED, new PTTPacketHandler() {
			public void processPacket(final PTTPacket packet) throws IOException
			{
				if (!packet.isResponsePacket()) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run()
						{
							onUserChanged((PTTUserChanged) packet);
							log.debug("onUserChanged process packet " + packet);
							onEventsFired();
						}
					}, 25);
				}
			}
		});

		connector.addPacketHandler(PTTProtocol.PTT_USER_LEFT, new PTTPacketHandler() {
			public void processPacket(final PTTPacket packet) throws IOException
			{
				if (!packet.isResponsePacket()) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run()
						{
							onClientLeft((PTTClientLeft) packet);
							onEventsFired();
						}
					}, 25);
				}
			}
		});

		connector.addPacketHandler(PTTProtocol.PTT_CLIENT_LIST_RESPONSE, new PTTPacketHandler() {
			public void processPacket(final PTTPacket packet) throws IOException
			{
				if (!packet.isResponsePacket()) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run()
						{
							onClientListResponse((PTTClientListResponse) packet);
							onEventsFired();
						}
					}, 5);
				}
			}
		});

		// Position lists reuse onClientListResponse, which reads each entry's position only when
		// the packet is this subclass.
		connector.addPacketHandler(PTTProtocol.PTT_CLIENT_POSITION_LIST_RESPONSE, new PTTPacketHandler() {
			public void processPacket(final PTTPacket packet) throws IOException
			{
				if (!packet.isResponsePacket()) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run()
						{
							onClientListResponse((PTTClientPositionListResponse) packet);
							onEventsFired();
						}
					}, 5);
				}
			}
		});

		// client list listeners are notified asynchronously by a timer
		asyncFireEvent.schedule(createEventTask(), 2500, 500);
	}

	/**
	 * Runs every 500 ms after a 2500 ms start. The isEmpty checks are unlocked peeks; the fire
	 * methods re-read under lock. The catch matters because an exception escaping a TimerTask
	 * would stop the whole Timer.
	 */
	private TimerTask createEventTask()
	{
		return new TimerTask() {
			@Override
			public void run()
			{
				long time = System.currentTimeMillis();
				try {
					// always remove first, then fire changed and after that
					// added events
					if (!removedClients.isEmpty()) {
						fireClientRemoved();
					}
					if (!changedClients.isEmpty()) {
						fireClientChanged();
					}
					if (!addedClients.isEmpty()) {
						fireClientAdded();
					}
				} catch (Exception ex) {
					log.warn("failed to fire events", ex);
				}
			}
		};
	}

	/**
	 * Creates or refreshes myself from the connector's descriptor and resets its known groups to
	 * exactly the connector's current group with that descriptor's relation id. Every call queues
	 * myself as added, not changed, so listeners see it through onClientAdded. Without a connector
	 * descriptor nothing happens.
	 */
	final void updateMyself()
	{
		if (connector.getClientDescriptor() == null) {
			log.debug("can't update myself: connector.getClientDescriptor() is null");
			return;
		}
		if (myself == null) {
			myself = new ClientData(connector.getClientDescriptor());
		} else {
			myself.updateDescriptor(connector.getClientDescriptor());
		}
		synchronized (groupMemberIds) {
			myself.getKnownGroups().clear();
			myself.getKnownGroups().put(connector.getGroupId(), connector.getClientDescriptor().groupRelationId);
		}
		synchronized (addedClients) {
			if (addedClients.contains(myself) == false) {
				addedClients.add(myself);
			}
		}
	}

	/**
	 * Reconciles one group with a full member list in two passes. First, each id stored for the
	 * group but absent from the response is queued for removal and loses that group, and is
	 * dropped from clientsById once it knows no group. Then the stored set is replaced and each
	 * listed client is created or updated. Example: stored {1,2,3}, response {2,4}: 1 and 3 are
	 * removed, 2 is queued as changed, 4 is created and queued as added.
	 */
	private void onClientListResponse(PTTClientListResponse response)
	{
		final Set<Integer> newGroupMemberIds = new HashSet<Integer>();

		for (int i = 0; i < response.getCount(); i++) {
			newGroupMemberIds.add(response.getClient(i).userId);
		}

		// A group seen for the first time starts from an empty set, so its first list removes
		// nobody.
		Set<Integer> currentGroupMemberIds = groupMemberIds.get(response.getGroupId());

		if (currentGroupMemberIds == null) {
			currentGroupMemberIds = new HashSet<Integer>();
		}

		// if user is missing in new response remove him from client list of
		// removed group
		Iterator<Integer> iterator;
		ClientData data = null;

		synchronized (groupMemberIds) {
			iterator = currentGroupMemberIds.iterator();
			while (iterator.hasNext()) {
				try {
					final Integer userId = iterator.next();
					data = clientsById.get(userId);

					if (data != null && !newGroupMemberIds.contains(userId)) {
						synchronized (removedClients) {
							if (!removedClients.contains(data))
								removedClients.add(data);
						}
						data.getKnownGroups().remove(response.getGroupId());

						if (data.getKnownGroups().isEmpty()) {
							synchronized (clientsById) {
								clientsById.remove(userId);
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					log.error("Iterator has next, but hits " + e);
				}
			}
			// The new set replaces the old one only after the removals, while groupMemberIds is
			// still held.
			groupMemberIds.put(response.getGroupId(), newGroupMemberIds);
		}

		GroupRightsDescriptor gtd = null;
		PositionDescriptor pos = null;

		for (int i = 0; i < response.getCount(); i++) {
			final ClientDescriptor desc = response.getClient(i);
			// known is set only when the entry is created here; it selects the added path below
			// instead of the changed path.
			boolean known = false;
			gtd = response.getRights(i);

			if (response instanceof PTTClientPositionListResponse) {
				pos = ((PTTClientPositionListResponse) response).getPosition(i);
			} else {
				pos = null;
			}

			// begin synchronized (groupMemberIds) get client or create new
			synchronized (groupMemberIds) {
				data = clientsById.get(desc.userId);

				if (data == null) {
					data = new ClientData(desc);
					// Negative relation ids are not stored as known groups.
					if (desc.groupRelationId > -1)
						data.addToKnownGroups(response.getGroupId(), desc.groupRelationId);
					clientsById.put(desc.userId, data);
					known = true;
					log.debug("new client onClientListResponse " + desc.username + " joined group "
							+ response.getGroupId() + " known clients " + clientsById);
				}
			}
			// end synchronized group member ids

			if (known) {
				addGroupRelation(response.getGroupId(), desc.userId, desc.groupRelationId);
				synchronized (addedClients) {
					if (!addedClients.contains(data)) {
						addedClients.add(data);
					}
				}
			} else {
				updateGroupRelation(response.getGroupId(), desc.userId, desc.groupRelationId);
				if (desc.groupRelationId > -1) {
					data.addToKnownGroups(response.getGroupId(), desc.groupRelationId);
				}
				synchronized (changedClients) {
					if (!changedClients.contains(data)) {
						changedClients.add(data);
					}
				}
			}

			// Descriptor, rights and position are applied on both paths; a new entry is updated
			// with the same descriptor it was built from.
			data.updateDescriptor(desc);

			if (gtd != null) {
				data.setRights(gtd);
			}

			if (pos != null) {
				data.updatePosition(pos);
			}
		}
	}

	/**
	 * Stores a relation under a 64-bit key, with the group id in the high half and the member id
	 * added below it. Example: group 3, member 7 gives 3 << 32 = 12884901888, plus 7 =
	 * 12884901895. Negative group ids or relations are ignored.
	 */
	private void addGroupRelation(int groupId, int memberId, int relation)
	{
		synchronized (relationLock) {
			log.debug("groupRelation add for user " + memberId + " in group " + groupId + " is " + relation);
			if (groupId >= 0 && relation >= 0) {
				long relationId = groupId;
				relationId = relationId << 32;
				relationId += memberId;
				groupRelations.put(relationId, relation);
			}
		}
	}

	/**
	 * Overwrites an existing relation or falls back to addGroupRelation, whose own lock on
	 * relationLock succeeds because Java monitors are reentrant. A negative relation never changes
	 * an entry.
	 */
	private void updateGroupRelation(int groupId, int memberId, int relation)
	{
		synchronized (relationLock) {
			if (groupId >= 0 && relation >= 0) {
				long relationId = groupId;
				relationId = relationId << 32;
				relationId += memberId;
				if (groupRelations.containsKey(relationId)) {
					if (relation >= 0) {
						groupRelations.put(relationId, relation);
					}
				} else {
					addGroupRelation(groupId, memberId, relation);
				}
			}
		}
	}

	/**
	 * Returns the relation of a member to a group.
	 * 
	 * @param groupId
	 * @param memberId
	 * @return relationId of user to group or -1 if unknown
	 */
	public int getUserGroupRelation(int groupId, int memberId)
	{
		synchronized (relationLock) {
			int relationId;
			// Builds the same key as addGroupRelation; a negative group returns -1 before the
			// lookup, as does any pair never stored.
			long retrId = groupId;

			if (groupId < 0) {
				return -1;
			}
			retrId = retrId << 32;
			retrId += memberId;
			Integer relation = groupRelations.get(retrId);

			if (relation != null) {
				relationId = relation;
			} else {
				relationId = -1;
			}
			return relationId;
		}
	}

	/**
	 * Snapshots and empties the queue under its lock, then notifies listeners outside that lock so
	 * slow callbacks do not block producers. Every listener receives the same Vector instance, and
	 * one failing listener does not stop the others.
	 */
	final void fireClientAdded()
	{
		try {
			Vector<ClientData> clientCopy;
			synchronized (addedClients) {
				clientCopy = (Vector<ClientData>) addedClients.clone();
				addedClients.removeAllElements();
			}

			if (clientCopy.size() < 1)
				return;

			log.debug(clientCopy.size() + " new member(s)");
			final Vector<ClientListListener> listenersCopy = getListenersCopy();
			for (ClientListListener listener : listenersCopy) {
				try {
					listener.onClientAdded(clientCopy);
				} catch (Exception ex) {
					log.warn("unhandled exception in ClientListListener", ex);
				}
			}
		} catch (Exception ex) {
			log.warn("failed to fireOnClientAdded", ex);
		}
	}

	/**
	 * Same snapshot-then-notify pattern as fireClientAdded, for removals.
	 */
	final void fireClientRemoved()
	{
		try {
			Vector<ClientData> clientCopy;
			synchronized (removedClients) {
				clientCopy = (Vector<ClientData>) removedClients.clone();
				removedClients.clear();
			}

			if (clientCopy.size() < 1)
				return;

			log.debug(clientCopy.size() + " removed member(s)");
			final Vector<ClientListListener> listenersCopy = getListenersCopy();
			for (ClientListListener listener : listenersCopy) {
				try {
					listener.onClientRemoved(clientCopy);
				} catch (Exception ex) {
					log.warn("unhandled exception in ClientListListener", ex);
				}
			}
		} catch (Exception ex) {
			log.warn("failed to fireOnClientRemoved", ex);
		}
	}

	/**
	 * Same snapshot-then-notify pattern as fireClientAdded, for changes.
	 */
	final void fireClientChanged()
	{
		try {
			Vector<ClientData> clientsCopy;
			synchronized (changedClients) {
				clientsCopy = (Vector<ClientData>) changedClients.clone();
				changedClients.clear();
			}

			if (clientsCopy.size() < 1)
				return;

			log.debug(clientsCopy.size() + " changed member(s)");
			final Vector<ClientListListener> listenersCopy = getListenersCopy();
			for (ClientListListener listener : listenersCopy) {
				try {
					listener.onClientChanged(clientsCopy);
				} catch (Exception ex) {
					log.warn("unhandled exception in ClientListListener", ex);
				}
			}
		} catch (Exception ex) {
			log.warn("failed to fireOnClientChanged", ex);
		}
	}

	/**
	 * Unless bit 64 is set, the user is removed from a group: the connector's current group by
	 * default, or the packet's group and customer when bit 32 is set. The ClientData is fetched
	 * before that removal, so it can still be updated and queued after removeGroupMember drops it
	 * from clientsById.
	 */
	private void onClientLeft(PTTClientLeft packet)
	{
		ClientData data;

		synchronized (groupMemberIds) {
			data = clientsById.get(packet.getUserId());
			if (!packet.hasFlag(64)) {
				// default customer will be our current customer id
				int cstId = connector.getCustomerId();
				int grpId = connector.getGroupId();
				// determine whether to remove from foreign group
				if (packet.hasFlag(32)) {
					cstId = packet.getCustomerId();
					grpId = packet.getGroupId();
				}
				removeGroupMember(cstId, grpId, packet.getUserId());
			}
		}
		// end of synchronized group member ids

		if (data != null) {
			// Bit 1 carries a status, passed through resolveStatus so a speaking user keeps the
			// speaking display.
			if (packet.hasFlag(1)) {
				data.getDescriptor().currentStatusId = resolveStatus(packet.getUserId(), packet.getStatus());
			}
			// With bit 64 and a relation id the user stays and only the relation changes, reported
			// as a change; every other case reports a removal.
			if (packet.hasFlag(64) && packet.getGroupRelationId() > -1) {
				updateGroupRelation(packet.getGroupId(), packet.getUserId(), packet.getGroupRelationId());
				synchronized (changedClients) {
					if (!changedClients.contains(data)) {
						changedClients.add(data);
					}
				}
			} else {
				synchronized (removedClients) {
					if (!removedClients.contains(data)) {
						removedClients.add(data);
					}
				}
			}
		}
	}

	/**
	 * If a saved previous status exists, the reported status is saved in its place for later
	 * restore and the descriptor's current status is returned unchanged. Status 0 discards any
	 * saved status, returns 0 and removes the user from all groups unless ShowOfflineUser is true.
	 * Example: saved 1, reported 3 leaves 3 saved and returns the current status.
	 */
	private int resolveStatus(int userId, int status)
	{
		// a stored previous status means the user is currently speaking
		Object st = speakingPreviousStatus.remove(userId);
		ClientData data = clientsById.get(userId);
		if (status == 0) {
			if (!connector.getBoolProperty("user.ptt.gui.ShowOfflineUser", false)) {
				removeFromAllGroups(data);
			}
			st = null;
		}

		if (st != null) {
			speakingPreviousStatus.put(userId, status);
			return data.getDescriptor().currentStatusId;
		}

		return status;
	}

	/**
	 * Uses a copy of the known groups because removeGroupMember edits the original, then clears
	 * the map; the connector's customer id is passed for every group.
	 */
	private void removeFromAllGroups(ClientData data)
	{
		if (data == null) {
			return;
		}

		int cstId = connector.getCustomerId();
		synchronized (groupMemberIds) {
			final Hashtable<Integer, Integer> knownGroups = new Hashtable<Integer, Integer>(data.getKnownGroups());

			for (Integer gId : knownGroups.keySet()) {
				removeGroupMember(cstId, gId, data.getUserId());
			}
			data.getKnownGroups().clear();
		}
	}

	/**
	 * Each caller holds groupMemberIds. If the user was in the group's set and the group is
	 * active, the group's online count is recomputed; an emptied set is dropped. The group also
	 * leaves the client's known groups, and the client, with any saved speaking status, is
	 * forgotten once it knows no group and is neither buddy nor session member.
	 */
	private void removeGroupMember(int cstId, int grpId, int userId)
	{
		// remove from member list of group
		Set<Integer> grpidl = groupMemberIds.get(grpId);
		if (grpidl != null) {
			if (grpidl.remove(userId)) {
				if (connector.getGroupListController().isActiveGroup(grpId)) {
					MyGroup myGroup = connector.getGroupListController().getMyGroup(grpId);
					if (myGroup != null && myGroup.group != null) {
						// Counted after the removal, so the leaving user is already excluded.
						myGroup.group.onlineMemberCount = getNumberOfActiveClients(grpId);
					}
					getClientData(userId);
				}
			}

			// remove group from list of groups if no members are left
			synchronized (groupMemberIds) {
				if (grpidl.isEmpty()) {
					groupMemberIds.remove(grpId);
				}
			}
		}
		ClientData cd = clientsById.get(userId);
		final Hashtable<Integer, Integer> knownGroups;
		if (cd != null) {
			knownGroups = cd.getKnownGroups();
			if (knownGroups != null) {
				synchronized (clientsById) {
					knownGroups.remove(grpId);
				}
			}
			if (knownGroups.isEmpty() && !isBuddy(userId) && !isSessionMember(userId)) {
				synchronized (clientsById) {
					clientsById.remove(userId);
				}
				speakingPreviousStatus.remove(userId);
			}
		} else {
			speakingPreviousStatus.remove(userId);
		}
	}

	/**
	 * Iterates a copy because removeGroupMember shrinks the set and may delete it. Buddies are
	 * skipped; a failure on one member ends the loop and is only logged.
	 */
	public void clearMembers(int grpId)
	{
		if (this.groupMemberIds == null) {
			return;
		}

		Set<Integer> clientIds = this.groupMemberIds.get(grpId);

		if (clientIds == null) {
			return;
		}

		Set<Integer> memberList = new HashSet<Integer>(clientIds);
		try {
			synchronized (this.groupMemberIds) {
				for (final Integer clientId : memberList) {
					if (clientId == null) {
						continue;
					}
					// buddies stay known
					if (buddyIds != null && buddyIds.contains(clientId)) {
						continue;
					}
					removeGroupMember(connector.getCustomerId(), grpId, clientId);
				}
			}
		} catch (Exception ex) {
			log.warn("cancelled updating known buddies in group " + grpId, ex);
		}
	}

	/**
	 * Under groupMemberIds: with bit 2 the packet's descriptor creates or refreshes the client;
	 * without it only a known client is updated and an unknown one is ignored, logged unless it is
	 * our own id. Further bits choose what applies: 1 status, 8 position, 32 group membership, 128
	 * operation conditions; rights apply whenever present.
	 */
	private void onUserChanged(PTTUserChanged packet)
	{
		ClientData data;

		synchronized (groupMemberIds) {
			data = clientsById.get(packet.getUserId());

			if (packet.hasFlag(2)) {
				if (data == null) {
					data = new ClientData(packet.getClientDescriptor());

					// Relations are recorded only for group ids above 0; the relation is taken
					// from the packet only with bit 64, otherwise -1, which updateGroupRelation
					// ignores.
					if (packet.getGroupId() > 0) {
						int relationId = -1;
						if (packet.hasFlag(64)) {
							relationId = packet.getGroupRelation();
						}

						updateGroupRelation(packet.getGroupId(), packet.getClientDescriptor().userId, relationId);
					}
					clientsById.put(packet.getUserId(), data);

					synchronized (addedClients) {
						if (!addedClients.contains(data)) {
							addedClients.add(data);
						}
					}
				} else {
					if (packet.getGroupId() > 0) {
						int relationId = -1;
						if (packet.hasFlag(64))
							relationId = packet.getGroupRelation();
						if (relationId > 0)
							log.debug("new client has group " + packet.getGroupId() + " group relation flag "
									+ relationId);

						updateGroupRelation(packet.getGroupId(), packet.getClientDescriptor().userId, relationId);
					}
					data.updateDescriptor(packet.getClientDescriptor());
				}

				// Without bit 32 the packet's referenced group becomes the client's current group
				// under our customer id.
				if (!packet.hasFlag(32)) {
					packet.setReferencedGroup(connector.getCustomerId(), data.getDescriptor().currentGroupId, -1);
				}
			} else if (data == null) {
				if (myself == null || packet.getUserId() != myself.getUserId()) {
					log.warn("update for unknown client without descriptor, user id: " + packet.getUserId());
				}
				return;
			}

			if (packet.hasFlag(1)) {
				data.getDescriptor().currentStatusId = resolveStatus(packet.getUserId(), packet.getStatus());
			}

			if (packet.hasFlag(8)) {
				// A position method of 0 clears the stored position instead of storing it.
				if (packet.getPositionDescriptor().getMethod() == 0) {
					data.updatePosition(null);
				} else {
					data.updatePosition(packet.getPositionDescriptor());
				}
			}

			if (packet.getRightsDescriptor() != null) {
				data.setRights(packet.getRightsDescriptor());
			}

			if (packet.hasFlag(32)) {
				updateGroupMembership(packet);
			}

			if (packet.hasFlag(128)) {
				log.info("has operational conditions " + packet.getOperationConditionDescriptor());
				data.updateOperationConditionDescriptor(packet.getOperationConditionDescriptor());
			}
		}

		// A client still in the added queue gets no separate change event; the add event, fired
		// later in the same round, carries the updated object.
		if (!addedClients.contains(data)) {
			synchronized (changedClients) {
				if (!changedClients.contains(data)) {
					changedClients.add(data);
				}
			}
		}
	}

	/**
	 * Returns early for group ids below 1. Otherwise records the packet's group as the client's
	 * membership, then prunes its other known groups, keeping the current group, active groups,
	 * and group 0 for buddies or session members. If the packet's group is active, the group list
	 * controller is notified with event code 3.
	 */
	private void updateGroupMembership(PTTUserChanged packet)
	{
		ClientData data = getClientData(packet.getUserId());
		if (data == null) {
			log.error("user is null when trying to updateGroupMembership");
			return;
		}

		if (connector == null) {
			log.error("connector is null when trying to updateGroupMembership");
			return;
		}
		if (connector.getGroupListController() == null) {
			log.error("user is null when trying to updateGroupMembership");
			return;
		}
		int relationId = -1;
		if (packet.hasFlag(64)) {
			relationId = packet.getGroupRelation();
		}
		if (packet.getGroupId() < 1) {
			return;
		}

		addGroupMember(packet.getCustomerId(), packet.getGroupId(), data.getUserId(), relationId);

		// remove client from all group references we may know
		try {
			// Iterates a copy since removeGroupMember edits the known-groups map.
			Hashtable<Integer, Integer> knownGroups = new Hashtable<Integer, Integer>(data.getKnownGroups());

			for (Integer grpId : knownGroups.keySet()) {
				if (grpId == null)
					continue;
				if (grpId == data.getDescriptor().currentGroupId) {
					continue;
				} else if ((connector.getGroupListController().isActiveGroup(grpId) == true)) {
					continue;
				} else if ((grpId.equals(data.getDescriptor().currentGroupId) || grpId.equals(0))
						&& (isBuddy(data.getUserId()) || isSessionMember(data.getUserId()))) {
					continue;
				}
				removeGroupMember(data.getUserId(), grpId, data.getUserId());
			}
		} catch (Exception ex) {
			log.warn("cleaning up known groups for client " + data.getUserId() + " failed", ex);
		}

		if (connector.getGroupListController().isActiveGroup(packet.getGroupId())) {
			MyGroup myGroup = connector.getGroupListController().getMyGroup(packet.getGroupId());
			if (myGroup != null) {
				((GroupListControllerImpl) connector.getGroupListController()).fire(3, myGroup.group, null);
			}
		}
	}

	/**
	 * The relation is stored for positive group ids. The id joins the group's member set only for
	 * buddies, session members or active groups, so members of other groups are tracked only
	 * through their known groups. A known client always gets the group in its known groups and is
	 * queued as added, not changed.
	 */
	private void addGroupMember(int cstId, int grpId, int userId, int relationId)
	{
		if (grpId > 0) {
			updateGroupRelation(grpId, userId, relationId);
		}
		// get member list of group
		Set<Integer> grpidl = groupMemberIds.get(grpId);
		// only store if in group receiving focus or buddy or session member
		if (isBuddy(userId) || isSessionMember(userId)
				|| connector.getGroupListController().isActiveGroup(grpId) == true) {
			// create list for group if not existing
			if (grpidl == null) {
				grpidl = new HashSet<Integer>();
				groupMemberIds.put(grpId, grpidl);
			}
			// add user to existing or created group member list
			synchronized (groupMemberIds) {
				if (!grpidl.contains(userId)) {
					grpidl.add(userId);
				}
			}
		}

		ClientData data = clientsById.get(userId);
		if (data != null) {
			data.getKnownGroups().put(grpId, relationId);
			synchronized (addedClients) {
				if (!addedClients.contains(data)) {
					addedClients.add(data);
				}
			}
		} else {
			log.warn("updating group membership of unknown client");
		}
	}

	@Deprecated
	public int getNoClients()
	{
		return getNumberOfActiveClients(this.connector.getGroupId());
	}

	/**
	 * Counts the group's members other than our own id with a status id above 0, then adds one for
	 * ourselves if this is the connector's current group. Any exception, such as a group without a
	 * stored id set, yields 0. Example: members {5,6,9}, 9 is us, 5 has status 1, 6 has status 0,
	 * current group: 1 + 1 = 2.
	 */
	public int getNumberOfActiveClients(int grpId)
	{
		try {
			Set<Integer> memberIds = groupMemberIds.get(grpId);
			int count = 0;
			synchronized (groupMemberIds) {
				for (Iterator<Integer> iterator = memberIds.iterator(); iterator.hasNext();) {
					Integer userId = iterator.next();
					if (userId == null) {
						continue;
					}

					ClientData data = getClientData(userId);

					if (userId != connector.getUserId() && data.getStatusId() > 0) {
						count++;
					}
				}
			}

			// if this group is the active group add myself to count
			if (connector.getGroupId() == grpId) {
				count++;
			}
			return count;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Our own id answers from myself; an id missing from clientsById ends in the caught exception
	 * and returns null.
	 */
	@Deprecated
	public ClientDescriptor getClient(int userId)
	{
		if (userId == connector.getUserId()) {
			return myself.getDescriptor();
		} else {
			try {
				return clientsById.get(userId).getDescriptor();
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Routes our own id to myself; other ids come only from clientsById, never from search
	 * results.
	 */
	public ClientData getClientData(int userId)
	{
		if (this.connector.getUserId() == userId) {
			return myself;
		} else {
			return clientsById.get(userId);
		}
	}

	public ClientData getClientDataFromSearch(int userId)
	{
		if (this.connector.getUserId() == userId) {
			return myself;
		} else {
			return searchResults.get(userId);
		}
	}

	/**
	 * Null and already registered listeners are ignored.
	 */
	public void addListener(ClientListListener listener)
	{
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ClientListListener listener)
	{
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@SuppressWarnings("unchecked")
	private Vector<ClientListListener> getListenersCopy()
	{
		return (Vector<ClientListListener>) this.listeners.clone();
	}

	@Deprecated
	public Vector<ClientData> getAllClients()
	{
		return getAllClients(this.connector.getGroupId(), false);
	}

	@Deprecated
	public Vector<ClientData> getAllClients(boolean addBuddies)
	{
		return getAllClients(this.connector.getGroupId(), addBuddies);
	}

	/**
	 * A negative grpId concatenates the lists of every group with a stored id set, then appends
	 * session members. Otherwise it collects the group's known clients plus, with addBuddies,
	 * buddies that know the group or are in it. The group branch sets current group and relation
	 * on each returned ClientData, shared objects, so the last caller's group wins. A sort failure
	 * returns the list unsorted.
	 */
	public Vector<ClientData> getAllClients(int grpId, boolean addBuddies)
	{
		Vector<ClientData> clientList = new Vector<ClientData>();
		if (grpId < 0) {
			final Set<Integer> keys = new HashSet<Integer>(groupMemberIds.keySet());
			ClientData data;
			for (final Iterator<Integer> gIter = keys.iterator(); gIter.hasNext();) {
				final int gId = gIter.next();
				Vector<ClientData> allClients = getAllClients(gId, addBuddies);
				clientList.addAll(allClients);
			}
			Set<Integer> sessionCopy = new HashSet<Integer>(sessionMemberIds);
			for (Iterator<Integer> sessionClients = sessionCopy.iterator(); sessionClients.hasNext();) {
				int user = sessionClients.next();
				data = getClientData(user);
				clientList.add(data);
			}
		} else {
			Set<Integer> userIds = groupMemberIds.get(grpId);
			if (userIds != null) {
				Set<Integer> userIdsCopy;
				synchronized (groupMemberIds) {
					// use copy so that array can't change
					userIdsCopy = new HashSet<Integer>(userIds);
				}

				for (Iterator<Integer> iterator = userIdsCopy.iterator(); iterator.hasNext();) {
					Integer userId = iterator.next();
					ClientData data = clientsById.get(userId);
					if (data != null) {
						data.setCurrentGroupId(grpId);
						data.setCurrentGroupRelation(getUserGroupRelation(grpId, data.getUserId()));
						clientList.add(data);
					}
				}
				// A mismatch means ids in the group set without a ClientData; it is only logged.
				if (groupMemberIds.get(grpId).size() != clientList.size()) {
					log.warn("inconsistent group member list detected for group " + grpId + " groupMember "
							+ groupMemberIds.get(grpId) + " clients " + clientList);
				}
			}

			if (addBuddies && buddyIds != null) {
				Set<Integer> buddyIdsCopy;
				synchronized (groupMemberIds) {
					// use copy so that array can't change
					buddyIdsCopy = new HashSet<Integer>(buddyIds);
				}
				for (Iterator<Integer> iterator = buddyIdsCopy.iterator(); iterator.hasNext();) {
					final Integer buddyId = iterator.next();
					ClientData data = clientsById.get(buddyId);
					if (data != null && clientList.contains(data) == false) {
						if (data.getKnownGroups().containsKey(grpId) || data.getDescriptor().currentGroupId == grpId) {
							// add custom properties to client data
							// group for customization purposes
							data.setCurrentGroupId(grpId);
							// group relation for developer information use and
							// group specific changes
							data.setCurrentGroupRelation(getUserGroupRelation(grpId, data.getUserId()));
							clientList.add(data);
						}
					}
				}
			}
		}
		try {
			Collections.sort(clientList, comparator);
		} catch (Exception e) {
			log.warn("Could not sort result list", e);
		}
		return clientList;
	}

	/**
	 * Sets an individual session controller in instance for ClientData
	 * 
	 * @param data
	 * @param call
	 */
	public void setCalling(ClientData data, SessionController call)
	{
		data.setCalling(call);
		synchronized (changedClients) {
			if (!changedClients.contains(data)) {
				changedClients.add(data);
			}
		}
	}

	public void setCalling(int userId, SessionController session)
	{
		ClientData data = getClientData(userId);
		if (data == null) {
			return;
		}
		setCalling(data, session);
	}

	/**
	 * Starting to speak saves the current status and sets STATUS_SPEAKING, only if not already
	 * speaking, so repeated calls keep the original. Stopping restores a saved status, if any.
	 * Example: status 1, speak, then stop: status is 1 again. Either way the client is queued as
	 * changed.
	 */
	public void setSpeaking(int userId, boolean speaking)
	{
		ClientData data = getClientData(userId);
		if (data == null) {
			return;
		}
		ClientDescriptor desc = data.getDescriptor();
		if (desc != null) {
			if (speaking && desc.currentStatusId != StatusDescriptor.STATUS_SPEAKING.statusId) {
				speakingPreviousStatus.put(userId, desc.currentStatusId);
				desc.currentStatusId = StatusDescriptor.STATUS_SPEAKING.statusId;
			} else if (!speaking) {
				Integer status = speakingPreviousStatus.remove(userId);
				if (status != null) {
					desc.currentStatusId = status;
				}
			}
		}
		synchronized (changedClients) {
			if (!changedClients.contains(data)) {
				changedClients.add(data);
			}
		}
	}

	/**
	 * The response replaces searchResults and hands a sorted copy to the callback while holding
	 * searchLock, so searchResults always mirrors the latest response. Failures go to
	 * onRequestFailed; a null callback is allowed.
	 */
	public void searchUsers(String searchToken, boolean searchAlsoForUsername, final SearchUserCallback callback)
	{
		PTTSearchUserRequest reqPacket = new PTTSearchUserRequest(searchToken, searchAlsoForUsername);

		connector.sendRequest(reqPacket, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket req)
			{
				PTTSearchUserResponse result = (PTTSearchUserResponse) req;
				synchronized (searchLock) {
					searchResults.clear();
					for (SearchUserResultDescriptor res : result.getResultsArray()) {
						ClientData cd = new ClientData(res.client, res.getPosition());
						searchResults.put(res.client.userId, cd);
					}

					@SuppressWarnings("unchecked")
					Vector<ClientData> copy = new Vector<ClientData>(searchResults.values());
					Collections.sort(copy, comparator);
					if (callback != null) {
						callback.onResult(copy);
					}
				}
			}

			public void onRequestFailed(int idx, int errorCode, String errorMessage)
			{
				log.debug("search user failed: " + errorCode + " - " + errorMessage);
				if (callback != null) {
					callback.onRequestFailed(idx, errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Sends an empty token with the third constructor argument true and flag 4; results reach only
	 * the callback, never searchResults, and positions are not kept.
	 */
	public void searchDispatcherAndAdminUsers(final SearchUserCallback callback)
	{
		PTTSearchUserRequest reqPacket = new PTTSearchUserRequest("", false, true);
		reqPacket.setFlag(4);
		connector.sendRequest(reqPacket, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket req)
			{
				PTTSearchUserResponse result = (PTTSearchUserResponse) req;
				Hashtable<Integer, ClientData> dispatchers = new Hashtable<Integer, ClientData>();

				for (SearchUserResultDescriptor res : result.getResultsArray()) {
					ClientData data = new ClientData(res.client, null);
					dispatchers.put(res.client.userId, data);
				}

				@SuppressWarnings("unchecked")
				Vector<ClientData> copy = new Vector<ClientData>(dispatchers.values());
				Collections.sort(copy, comparator);

				if (callback != null) {
					callback.onResult(copy);
				}
			}

			public void onRequestFailed(int idx, int errorCode, String errorMessage)
			{
				log.debug("search dispatcher failed: " + errorCode + " - " + errorMessage);
				if (callback != null) {
					callback.onRequestFailed(idx, errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Filters getAllClients(groupId, true) by a case-insensitive substring of alias or username; a
	 * null or empty filter returns the whole list. Example: filter "An" matches alias "Hannah".
	 * For a non-negative group, current group and relation are set again on each match.
	 */
	public Vector<ClientData> localSearch(String filter, int groupId)
	{
		Vector<ClientData> groupClients = getAllClients(groupId, true);
		Vector<ClientData> prunedClients = new Vector<ClientData>();
		if (filter == null || filter.isEmpty() || groupClients == null) {
			// no additional work to do here
			prunedClients = groupClients;
		} else {
			for (ClientData data : groupClients) {
				if (data.getAlias().toLowerCase().contains(filter.toLowerCase())
						|| data.getUsername().toLowerCase().contains(filter.toLowerCase())) {
					// add custom properties to client data
					// group for customization purposes
					if (groupId >= 0) {
						data.setCurrentGroupId(groupId);
						// group relation for developer information use and
						// group specific changes
						data.setCurrentGroupRelation(getUserGroupRelation(groupId, data.getUserId()));
					}
					prunedClients.add(data);
				}
			}
		}
		try {
			Collections.sort(prunedClients, comparator);
		} catch (Exception e) {
			log.warn("Could not sort result list", e);
		}

		return prunedClients;
	}

	/**
	 * The reply goes through onUserResponse. On failure a known client gets current group 0 and
	 * status -1, with no event queued.
	 */
	public void requestBuddyUpdate(final int id)
	{
		PTTUserRequest request = new PTTUserRequest();
		request.setUserId(id);
		connector.sendRequest(request, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket req)
			{
				PTTUserResponse response = (PTTUserResponse) req;
				onUserResponse(response);
			}

			public void onRequestFailed(int idx, int errorCode, String errorMessage)
			{
				log.error("user request failed id " + idx + " errorCode " + errorCode + " errorDetails " + errorMessage);
				final ClientData data = getClientData(id);
				if (data != null) {
					data.getDescriptor().currentGroupId = 0;
					data.getDescriptor().currentStatusId = -1;
				}
			}
		});
	}

	/**
	 * Sends one request per buddy while holding groupMemberIds; replies arrive later. An exception
	 * for one buddy is swallowed so the rest are still requested.
	 */
	public void requestBuddyUpdates()
	{
		Iterator<Integer> iterator;

		synchronized (groupMemberIds) {
			iterator = buddyIds.iterator();
			while (iterator.hasNext()) {
				try {
					Integer id = iterator.next();
					requestBuddyUpdate(id);
				} catch (Exception e) {
					// ignore failed request, continue with next buddy
				}
			}
		}
	}

	/**
	 * Ignores replies without a user and users we do not know. An empty username removes the
	 * buddy, saves the list and queues a removal; customer id 0 sets status 0 without an event;
	 * anything else goes through updateUser.
	 */
	private void onUserResponse(PTTUserResponse packet)
	{
		ClientDescriptor user = packet.getUser();
		if (user == null) {
			return;
		}
		ClientData data = getClientData(user.userId);

		if (data != null && data.getDescriptor() == null) {
			return;
		}

		if (data != null) {
			if (user.username == null || user.username.isEmpty()) {
				// user vanished from server
				removeBuddy(data.getUserId());
				synchronized (removedClients) {
					if (!removedClients.contains(data)) {
						removedClients.add(data);
					}
				}
			} else if (user.customerId == 0) {
				data.getDescriptor().currentStatusId = 0;
			} else {
				updateUser(user);
			}
		}
	}

	/**
	 * Adds this personal client data as contact. If this contact already exists
	 * in list nothing is changed.
	 * 
	 * @param data
	 *            client data to be added
	 * @return true on success, false if adding failed
	 */
	public boolean addBuddy(ClientData data)
	{
		if (data == null || data.getDescriptor().equals(this.connector.getClientDescriptor())) {
			return false;
		}
		if (data.getCurrentPriority() > 0 && this.connector.getClientDescriptor().currentPriority > data
				.getCurrentPriority()) {
			return false;
		}
		if (!buddyIds.contains(data.getUserId())) {
			synchronized (groupMemberIds) {
				clientsById.put(data.getUserId(), data);
				buddyIds.add(data.getUserId());
			}
			requestBuddyUpdate(data.getUserId());
			saveContacts();
		}
		return true;
	}

	public boolean isBuddy(int userId)
	{
		return buddyIds.contains(userId);
	}

	@Deprecated
	public ClientData getBuddy(int userId)
	{
		if (isBuddy(userId)) {
			return clientsById.get(userId);
		}
		return null;
	}

	@Deprecated
	public ClientData getContactData(int userId)
	{
		return getClientData(userId);
	}

	public void removeBuddy(ClientData data)
	{
		if (data != null) {
			removeBuddy(data.getUserId());
		}
	}

	/**
	 * Only the buddy mark is removed; the ClientData stays in clientsById.
	 */
	public void removeBuddy(int userId)
	{
		synchronized (groupMemberIds) {
			buddyIds.remove(userId);
		}
		saveContacts();
	}

	/**
	 * Objects tagged with one of the two accepted versions are kept if marked favorite, and one
	 * marked buddy becomes buddyStoredObject, the last one winning if several exist. Every other
	 * object is deleted. An object without an accepted version wipes the whole store and notifies
	 * the connector, after which the loop still tries to delete that object.
	 */
	private synchronized void initStore()
	{
		store = connector.getStore("user.contacts");

		for (Enumeration<?> at = store.listAll().elements(); at.hasMoreElements();) {
			boolean valid = false;
			StoredObject el = (StoredObject) at.nextElement();
			if (el.hasParam("version")) {
				if (el.getTextValue("version").equalsIgnoreCase("2.4.0")
						|| el.getTextValue("version").equals("6.4.3")) {
					valid = true;
				}
			}
			if (valid) {
				// keep favorites and the buddy object, delete everything else
				if (el.hasParam("favorite") && el.getTextValue("favorite").equals("true")) {
					continue;
				}
				if (el.hasParam("buddy") && el.getTextValue("buddy").equals("true")) {
					buddyStoredObject = el;
					continue;
				}
			} else {
				// wipe store and try to continue
				el.hasParam("version");
				store.deleteAll();
				connector.onStoreReset();
			}

			try {
				el.deleteObject();
			} catch (Exception ex) {
				log.warn("can't delete object " + el + " Exception " + ex);
			}
		}
	}

	public Vector<ClientData> getBuddyList()
	{
		Vector<ClientData> buddies = new Vector<ClientData>();

		Iterator<Integer> iterator;
		try {
			synchronized (groupMemberIds) {
				iterator = buddyIds.iterator();
				while (iterator.hasNext()) {
					buddies.add(clientsById.get((iterator.next())));
				}
			}
			// A sort failure is logged and the unsorted list returned.
			Collections.sort(buddies, comparator);
		} catch (Exception e) {
			log.warn("Could not sort result list", e);
		}

		return buddies;
	}

	/**
	 * Reads count parts, each deserialized into a ClientData. A missing part resets the buddy list
	 * and saves an empty one. Our own entry is skipped. Buddies not yet in clientsById get status
	 * unknown and group 0; after one second their stored descriptor goes through updateUser and
	 * fresh data is requested. Any other failure is logged and drops the buddy object.
	 */
	private void loadContacts()
	{
		if (buddyStoredObject == null) {
			return;
		}
		try {
			synchronized (groupMemberIds) {
				for (int clientId = 0, cc = Integer
						.parseInt(buddyStoredObject.getTextValue("count")); clientId < cc; clientId++) {
					InputStream in = buddyStoredObject.getPart(clientId);
					if (in == null) {
						log.warn("Inconsistent contact data read from store. resetting.");
						buddyIds.clear();
						buddyStoredObject = null;
						saveContacts();
						return;
					}
					final ClientData data;
					try {
						data = new ClientData(in);
					} finally {
						in.close();
					}
					if (data.getDescriptor().equals(this.connector.getClientDescriptor())) {
						continue;
					} else {
						buddyIds.add(data.getUserId());
						if (!clientsById.containsKey(data.getUserId())) {
							data.updateStatus(StatusDescriptor.STATUS_UNKNOWN.statusId);
							data.getDescriptor().currentGroupId = 0;
							new Timer().schedule(new TimerTask() {
								@Override
								public void run()
								{
									updateUser(data.getDescriptor());
									requestBuddyUpdate(data.getUserId());
								}
							}, 1000);
						}
					}
				}
			}
		} catch (Exception ex) {
			log.warn("cannot read contact storage", ex);
			buddyStoredObject = null;
		}
	}

	/**
	 * Deletes the old buddy object, then writes count, tags, version and one part per buddy
	 * numbered from 0 in getBuddyList order, the indexes loadContacts reads. Any failure leaves
	 * buddyStoredObject null.
	 */
	synchronized void saveContacts()
	{
		Vector<ClientData> contacts = getBuddyList();
		log.debug("saving " + contacts.size() + " contact(s)");

		if (buddyStoredObject != null) {
			try {
				buddyStoredObject.deleteObject();
				buddyStoredObject = null;
			} catch (Exception wtf) {
				log.warn("can't delete buddy store, exception " + wtf);
				buddyStoredObject = null;
			}
		}

		buddyStoredObject = store.newObject();
		buddyStoredObject.setTextValue("count", "" + contacts.size());
		buddyStoredObject.setTextValue("favorite", "false");
		buddyStoredObject.setTextValue("buddy", "true");
		buddyStoredObject.setTextValue("version", "6.4.3");
		try {
			int clientId = 0;
			for (ClientData data : contacts) {
				final OutputStream out = buddyStoredObject.addPart(clientId++);
				try {
					data.serializeTo(out);
				} finally {
					out.close();
				}
			}
			buddyStoredObject.saveObject();
		} catch (Throwable wtf) {
			log.warn("save contacts", wtf);
			buddyStoredObject = null;
		}
	}

	public boolean contains(int userId)
	{
		return clientsById.containsKey(userId);
	}

	public boolean containedInSelection(int userId)
	{
		return selectedContactIds.contains(userId);
	}

	public void addContactToSelection(int userId)
	{
		if (selectedContactIds.contains(userId)) {
			return;
		}
		selectedContactIds.add(userId);
	}

	/**
	 * Returns the selection as ints, appending our own id when asked and myself is known. Example:
	 * selection [4, 9], includeMyself, own id 2 gives [4, 9, 2].
	 */
	public int[] getSelectedContacts(boolean includeMyself)
	{
		ArrayList<Integer> userIds = new ArrayList<Integer>(selectedContactIds);
		if (myself == null) {
			log.error("cannot add myself, myself is null");
		} else if (includeMyself) {
			userIds.add(myself.getUserId());
		}
		Integer[] wrappedUserIds = userIds.toArray(new Integer[0]);
		int[] ids = new int[wrappedUserIds.length];
		for (int i = 0; i < wrappedUserIds.length; i++) {
			ids[i] = wrappedUserIds[i].intValue();
		}
		return ids;
	}

	public void removeContactFromSelection(int userId)
	{
		if (selectedContactIds.contains(userId)) {
			// The cast selects remove(Object); a plain int would be taken as a list index.
			selectedContactIds.remove((Integer) userId);
		}
	}

	public void clearContactSelection()
	{
		selectedContactIds.clear();
	}

	/**
	 * Our own id refreshes myself from the connector, ignoring the given descriptor. Other users
	 * are applied by wrapping the descriptor in a PTTUserChanged that references its customer and
	 * current group, and running onUserChanged on the caller's thread, without the delay or
	 * onEventsFired of packet handling.
	 */
	public void updateUser(ClientDescriptor user)
	{
		if (user == null) {
			return;
		}

		if (user.userId == connector.getUserId()) {
			updateMyself();
		} else {
			PTTUserChanged packet = new PTTUserChanged();
			packet.setClientDescriptor(user);
			// we know the group from which update packet was sent
			packet.setReferencedGroup(user.customerId, user.currentGroupId, -1);
			onUserChanged(packet);
			log.debug("onUserChanged updateUser " + packet.getUserId());
		}
	}

	public boolean isSessionMember(int userId)
	{
		return this.sessionMemberIds.contains(userId);
	}

	/**
	 * Add a user to list of session members. This has effect only if user is no
	 * own user.
	 * 
	 * @param user
	 */
	public void addSessionMember(ClientDescriptor user)
	{
		// Null and our own descriptor are ignored. The descriptor is applied first so the client
		// exists; a new session member whose only known group is inactive and who is not a buddy
		// is re-requested before being marked.
		if (user == null || user.equals(this.connector.getClientDescriptor())) {
			return;
		}
		updateUser(user);
		if (!isSessionMember(user.userId)) {
			ClientData data = getClientData(user.userId);
			if (data != null && data.getKnownGroups().size() == 1
					&& !connector.getGroupListController().isActiveGroup(user.currentGroupId) && !isBuddy(user.userId)
					&& !isSessionMember(user.userId)) {
				requestBuddyUpdate(user.userId);
			}
			this.sessionMemberIds.add(user.userId);
		}
	}

	/**
	 * Empty hook called after each handled packet, after connect and after markAllOffline; types
	 * in this package may override it.
	 */
	void onEventsFired()
	{
	}
}
