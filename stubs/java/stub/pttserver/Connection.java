/*
 * Stand-in for the PTT server (stubs/): one client connection. It reuses the project's PTTSocket
 * for framing, fragments, request ids and keep-alive answers, and serves login, presence, status,
 * positions, users, buddies, text messages, map tiles and auto configuration.
 */
package stub.pttserver;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPacketFragment;
import de.zaldevex.telco.voip.protocol.PTTSocket;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTOperationalConditionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTOperationalConditionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateBuddyRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import stub.pttserver.PTTServer.Group;
import stub.pttserver.PTTServer.User;

class Connection extends PTTSocket implements Runnable {

	private static byte[] tile;

	final PTTServer server;
	final int clientId;
	User user;
	int groupId;
	int statusId;
	int subscriptions;

	Connection(PTTServer server, PTTNetSocket socket, int clientId) throws IOException {
		super(socket);
		this.server = server;
		this.clientId = clientId;
		setName("client " + clientId);
	}

	protected void onFragmentRead(PTTPacketFragment fragment) {
	}

	protected void onFragmentSent(PTTPacketFragment fragment) {
	}

	protected void onPacketQueued(PTTPacket packet) {
	}

	protected void onPacketRead(PTTPacket packet) {
	}

	public void run() {
		try {
			// The client id doubles as the login nonce.
			sendPacket(new PTTServerGreeting(7, 2, 1, clientId, System.currentTimeMillis()));
			while (!isClosed()) {
				PTTPacket p = readPacket();
				synchronized (server) {
					handle(p);
				}
			}
		} catch (Exception e) {
			PTTServer.log.debug("client " + clientId + " ends: " + e);
		} finally {
			synchronized (server) {
				logout();
			}
			if (!isClosed()) {
				close();
			}
		}
	}

	/** Request ids for the response constructors that demand one; 0 when the request had none. */
	static int rid(PTTPacket request) {
		return request.hasPacketId() ? request.getId() : 0;
	}

	private void handle(PTTPacket p) throws IOException {
		if (user != null && !server.online.contains(this)) {
			return; // kicked: what it still sent is dropped
		}
		switch (p.getCode()) {
			case 3: // keep-alive: PTTSocket has answered it
			case 4:
			case 9: // time sync acknowledged
				return;
			case 6:
				close();
				return;
			case 7:
				sendPacket(new PTTTimesyncResponse(System.currentTimeMillis()));
				return;
			case 16:
				autoConfig((PTTAutoConfigRequest) p);
				return;
			case 1:
				if (user == null) {
					login((PTTLoginRequest) p);
				}
				return;
		}
		if (user == null) {
			PTTServer.log.warn("client " + clientId + " sent " + p.getCode() + " before login");
			return;
		}
		switch (p.getCode()) {
			case 32:
				subscriptions = ((PTTChangeNotificationSubscription) p).getSubscriptions();
				break;
			case 20:
				sendPacket(PTTServer.reply(p, clientList(((PTTClientListRequest) p).getGroupId())));
				break;
			case 22:
			case 27:
			case 100:
			case 102:
			case 104:
			case 106:
			case 109:
			case 111:
				server.groupHandler.handle(this, p);
				break;
			case 11:
			case 14:
			case 15:
			case 42:
			case 44:
			case 46:
				server.calls.handle(this, p);
				break;
			case 40:
				server.admin.handle(this, (PTTInvokeRequest) p);
				break;
			case 52:
				switchStatus((PTTSwitchStatusRequest) p);
				break;
			case 35:
				position((PTTPositionUpdate) p);
				break;
			case 130:
				positionList((PTTClientPositionListRequest) p);
				break;
			case 61:
				PTTOperationalConditionUpdate oc = (PTTOperationalConditionUpdate) p;
				if (oc.needsResponse()) {
					sendPacket(new PTTOperationalConditionResponse(rid(p), oc.getOperationConditionDescriptor()));
				}
				break;
			case 70:
				PTTMapRequest map = (PTTMapRequest) p;
				sendPacket(PTTServer.reply(p, new PTTMapResponse(1, map.getX(), map.getY(), map.getZoom(),
						new ByteArrayInputStream(tile()))));
				break;
			case 81:
				message((PTTSubmitMessageRequest) p);
				break;
			case 89:
				// deleting removes the message for this user only
				PTTDeleteMessageRequest delete = (PTTDeleteMessageRequest) p;
				Set<Integer> holders = server.messages.get(delete.getMessageId());
				if (holders == null || !holders.remove(user.id)) {
					sendPacket(new PTTUpdateMessageResponse(rid(p), 40, "no message " + delete.getMessageId()));
				} else {
					if (holders.isEmpty()) {
						server.messages.remove(delete.getMessageId());
					}
					sendPacket(new PTTUpdateMessageResponse(rid(p), delete.getRootId(), delete.getMessageId()));
				}
				break;
			case 120:
				searchUsers((PTTSearchUserRequest) p);
				break;
			case 122:
				User u = server.users.get(((PTTUserRequest) p).getUserId());
				PTTUserResponse response = PTTServer.reply(p, new PTTUserResponse());
				// An unknown user comes back without a name.
				response.setUser(u != null && u.customerId == user.customerId ? server.describe(u)
						: new ClientDescriptor(((PTTUserRequest) p).getUserId()));
				sendPacket(response);
				break;
			case 124:
				buddy((PTTUpdateBuddyRequest) p);
				break;
			default:
				PTTServer.log.info("client " + clientId + ": packet " + p.getCode() + " not served");
		}
	}

	// ---- login and presence ----

	private void login(PTTLoginRequest req) throws IOException {
		User u = null;
		String secret = null;
		if (req.hasFlag(PTTLoginRequest.FLAG_USERNAME)) {
			for (User candidate : server.users.values()) {
				if (candidate.username.equalsIgnoreCase(req.getUsername())
						&& server.customers.get(candidate.customerId).equalsIgnoreCase(req.getCustomer())) {
					u = candidate;
					secret = candidate.md5password;
				}
			}
		} else if (req.hasFlag(PTTLoginRequest.FLAG_ID)) {
			for (User candidate : server.users.values()) {
				if (candidate.imsi != null && MD5.getMD5HexAscii(candidate.imsi).equalsIgnoreCase(req.getLoginId())) {
					u = candidate;
					secret = candidate.imsiPassword;
				}
			}
		}
		SoftwareUpdateDescriptor update = null;
		if (server.updateVersion != null && req.getClientVersion() != null
				&& req.getClientVersion().lowerThan(PTTVersion.buildVersion(server.updateVersion))) {
			update = new SoftwareUpdateDescriptor();
			update.version = server.updateVersion;
			update.downloadUrl = server.updateUrl;
		}
		if (u == null || !MD5.getMD5HexAscii(secret + clientId).equalsIgnoreCase(req.getPassword())) {
			PTTServer.log.info("client " + clientId + ": login refused for " + req.getUsername());
			sendPacket(new PTTLoginResponse(PTTLoginResponse.RESULT_WRONG_USER, update));
			return;
		}
		for (Connection other : server.connectionsOf(u.id)) {
			if (other.clientId != req.getKickClientId()) {
				PTTLoginResponse busy = new PTTLoginResponse(PTTLoginResponse.RESULT_ALREADY_LOGGED_IN, update);
				busy.setLoggedInClientId(other.clientId);
				sendPacket(busy);
				return;
			}
			other.kick("logged in again");
		}
		user = u;
		statusId = status(req.getFavoredStatusId()) != null ? req.getFavoredStatusId()
				: status(u.statusId) != null ? u.statusId : server.statuses.get(0).statusId;
		u.statusId = statusId;
		int start = 0;
		for (Group g : server.groups.values()) {
			int s = g.status(u.id);
			if (g.d.getCustomerId() == u.customerId && (g.d.getGroupId() == u.groupId && g.canEnter(u.id)
					|| start == 0 && (s == 3 || s == 5))) {
				start = g.d.getGroupId();
			}
		}
		server.online.add(this);
		groupId = start;
		sendPacket(new PTTLoginResponse(describe(), server.customers.get(u.customerId), server.port, update));
		PTTServer.log.info("client " + clientId + ": " + u.username + " logged in");
		sendPacket(new PTTStatusListMessage(1, server.statuses.toArray(new StatusDescriptor[0])));
		server.groupHandler.sendMyGroups(this);
		server.groupHandler.sendRequests(this);
		if (!u.buddies.isEmpty()) {
			PTTBuddyNotification buddies = new PTTBuddyNotification();
			for (BuddyDescriptor b : u.buddies.values()) {
				buddies.addBuddy(server.describe(server.users.get(b.getBuddyId())), b);
			}
			sendPacket(buddies);
		}
		groupId = 0;
		switchGroup(start);
	}

	/** Ends another login of the same user at once, so that its leaving is not announced late. */
	void kick(String why) {
		synchronized (server) {
			logout();
		}
		PTTServer.send(this, new PTTBye(PTTBye.BYE_KICKED, why));
		new Thread("kick " + clientId) {
			public void run() {
				close();
			}
		}.start();
	}

	private void logout() {
		if (user == null || !server.online.remove(this)) {
			return;
		}
		server.calls.disconnected(this);
		PTTServer.log.info("client " + clientId + ": " + user.username + " logged out");
		if (groupId > 0) {
			PTTClientLeft left = new PTTClientLeft(user.id, user.customerId, groupId);
			left.setStatus(0);
			for (Connection o : server.inGroup(groupId)) {
				PTTServer.send(o, left);
			}
		}
	}

	ClientDescriptor describe() {
		ClientDescriptor cd = new ClientDescriptor(user.id, user.customerId, groupId, statusId, user.username,
				user.alias);
		cd.setGroupRelation(groupId > 0 ? 1 : -1);
		return cd;
	}

	GroupRightsDescriptor rights() {
		Group g = server.groups.get(groupId);
		GroupRightsDescriptor r = g == null ? null : g.rights.get(user.id);
		return new GroupRightsDescriptor(r == null ? new GroupRightsDescriptor(3) : r);
	}

	/**
	 * Tells the others in the current group about this client: its descriptor, rights and group,
	 * or, for a move, its position alone (a descriptor tells the client of a member that came).
	 */
	void announce(PositionDescriptor position, int subscription) {
		PTTUserChanged changed = new PTTUserChanged();
		if (position != null) {
			changed.setUserId(user.id);
			changed.setPositionDescriptor(position);
		} else {
			changed.setClientDescriptor(describe());
			changed.setRightsDescriptor(rights());
			changed.setReferencedGroup(user.customerId, groupId, -1);
		}
		for (Connection o : new ArrayList<Connection>(server.online)) {
			boolean sameGroup = o.groupId == groupId && groupId > 0;
			boolean wanted = subscription == 0 ? sameGroup
					: sameGroup && (o.subscriptions & subscription) != 0
							|| (o.subscriptions & 1) != 0 && o.user.buddies.containsKey(user.id);
			if (o != this && wanted) {
				PTTServer.send(o, changed);
			}
		}
	}

	PTTClientListResponse clientList(int g) {
		PTTClientListResponse list = new PTTClientListResponse(g);
		for (Connection o : server.inGroup(g)) {
			list.addClient(o.describe(), o.rights());
		}
		return list;
	}

	/** Moves this client to group g (0: no group); the caller has checked the access. */
	void switchGroup(int g) {
		int old = groupId;
		if (old != g) {
			server.calls.leavingGroup(this);
			PTTClientLeft left = new PTTClientLeft(user.id, user.customerId, old);
			for (Connection o : server.inGroup(old)) {
				if (o != this) {
					PTTServer.send(o, left);
				}
			}
			groupId = g;
			user.groupId = g;
		}
		PTTServer.send(this, new PTTUpdateCurrentGroup(server.describeGroup(user.customerId, g)));
		if (g > 0) {
			if (old != g) {
				announce(null, 0);
			}
			PTTServer.send(this, clientList(g));
		}
	}

	// ---- status, positions, users ----

	private StatusDescriptor status(int id) {
		for (StatusDescriptor s : server.statuses) {
			if (s.statusId == id) {
				return s;
			}
		}
		return null;
	}

	private void switchStatus(PTTSwitchStatusRequest req) throws IOException {
		if (status(req.getStatusId()) == null) {
			sendPacket(PTTServer.reply(req, new PTTSwitchStatusMessage(PTTSwitchStatusMessage.SWITCH_REJECTED, statusId)));
			return;
		}
		statusId = req.getStatusId();
		user.statusId = statusId;
		sendPacket(PTTServer.reply(req, new PTTSwitchStatusMessage(PTTSwitchStatusMessage.SWITCH_ACCEPTED, statusId)));
		// the others get the new status alone: with a descriptor and group the clients count a joining
		PTTUserChanged changed = new PTTUserChanged();
		changed.setUserId(user.id);
		changed.setStatus(statusId);
		for (Connection o : server.inGroup(groupId)) {
			if (o != this) {
				PTTServer.send(o, changed);
			}
		}
	}

	private void position(PTTPositionUpdate req) throws IOException {
		PositionDescriptor pos = req.getPosition();
		if (pos != null) {
			user.position = pos;
			user.track.add(System.currentTimeMillis());
		}
		if (req.needsResponse()) {
			sendPacket(new PTTPositionUpdateResponse(rid(req), pos));
		}
		if (pos != null && !req.onlyForOwnUse()) {
			announce(pos, PTTChangeNotificationSubscription.SUBSCRIBE_GROUP_POSITION);
		}
	}

	private void positionList(PTTClientPositionListRequest req) throws IOException {
		PTTClientPositionListResponse list = PTTServer.reply(req, new PTTClientPositionListResponse(req.getGroupId()));
		Group g = server.groups.get(req.getGroupId());
		for (Connection o : server.inGroup(req.getGroupId())) {
			list.addClientPosition(o.describe(), o.rights(), position(o.user));
		}
		if (g != null && req.hasFlag(PTTClientPositionListRequest.FLAG_OFFLINE_USER)) {
			for (int id : g.rights.keySet()) {
				User u = server.users.get(id);
				if (server.connectionsOf(id).isEmpty() && (g.status(id) == 3 || g.status(id) == 5)) {
					list.addClientPosition(server.describe(u), new GroupRightsDescriptor(g.rights.get(id)), position(u));
				}
			}
		}
		sendPacket(list);
	}

	private static PositionDescriptor position(User u) {
		return u.position != null ? u.position : new PositionDescriptor();
	}

	private void searchUsers(PTTSearchUserRequest req) throws IOException {
		String text = req.getSearchtext() == null ? "" : req.getSearchtext().toLowerCase();
		boolean withPosition = req.hasFlag(PTTSearchUserRequest.FLAG_REQUEST_POSITION);
		boolean dispatchers = req.hasFlag(
				PTTSearchUserRequest.FLAG_REQUEST_HAS_DISPATCHER_RIGHTS);
		PTTSearchUserResponse result = PTTServer.reply(req,
				new PTTSearchUserResponse());
		for (User u : server.users.values()) {
			if (u.customerId == user.customerId && (!dispatchers || u.admin)
					&& (u.username.toLowerCase().contains(text) || u.alias.toLowerCase().contains(text))) {
				result.addResult(new SearchUserResultDescriptor(server.describe(u), withPosition ? u.position : null));
			}
		}
		sendPacket(result);
	}

	private void buddy(PTTUpdateBuddyRequest req) throws IOException {
		BuddyDescriptor b = req.getBuddy();
		User buddy = server.users.get(b.getBuddyId());
		if (buddy == null || buddy.customerId != user.customerId) {
			sendPacket(new SimpleResponse(125, rid(req), 40));
			return;
		}
		// Status 0 ends the buddy relation, any other status keeps it.
		user.buddies.remove(buddy.id);
		if (b.getStatus() != 0) {
			user.buddies.put(buddy.id, b);
		}
		sendPacket(new SimpleResponse(125, rid(req), 0));
		PTTBuddyNotification mine = new PTTBuddyNotification();
		mine.setPartialUpdate(true);
		mine.addBuddy(server.describe(buddy), b);
		PTTBuddyRequestNotification theirs = new PTTBuddyRequestNotification();
		theirs.setPartialUpdate(true);
		theirs.addBuddy(describe(), b.getStatus());
		for (Connection o : server.connectionsOf(user.id)) {
			PTTServer.send(o, mine);
		}
		for (Connection o : server.connectionsOf(buddy.id)) {
			PTTServer.send(o, theirs);
		}
	}

	// ---- text messages ----

	private void message(PTTSubmitMessageRequest req) throws IOException {
		MessageDescriptor m = req.getMessage();
		String to = m.getAttributes() == null ? null : m.getAttributes().getRecipients();
		Set<Connection> receivers = new LinkedHashSet<Connection>();
		boolean known = false;
		for (String name : (to == null ? "" : to).split("[;,\\s]+")) {
			if (name.startsWith("#")) {
				Group g = server.findGroup(user.customerId, name.substring(1));
				if (g != null) {
					known = true;
					for (Connection o : server.online) {
						int s = g.status(o.user.id);
						if (o.groupId == g.d.getGroupId() || s == 3 || s == 5) {
							receivers.add(o);
						}
					}
				}
			} else if (!name.isEmpty()) {
				User u = server.findUser(user.customerId, name);
				if (u != null) {
					known = true;
					receivers.addAll(server.connectionsOf(u.id));
				}
			}
		}
		receivers.remove(this);
		if (!known) {
			sendPacket(new PTTUpdateMessageResponse(rid(req), 40, "unknown recipient " + to));
			return;
		}
		int messageId = ++server.lastMessageId;
		int rootId = m.getRootId() > 0 ? m.getRootId() : messageId;
		Set<Integer> parties = new LinkedHashSet<Integer>();
		parties.add(user.id);
		for (Connection o : receivers) {
			parties.add(o.user.id);
		}
		server.messages.put(messageId, parties);
		// Part streams can be read once only: keep the bytes for every receiver.
		List<Integer> codes = new ArrayList<Integer>();
		List<byte[]> data = new ArrayList<byte[]>();
		if (req.getParts().getParts() != null) {
			for (Object o : req.getParts().getParts()) {
				MessagePart part = (MessagePart) o;
				codes.add(part.getCode());
				data.add(part.getData() == null ? new byte[0] : IOUtils.readAll(part.getData()));
			}
		}
		sendPacket(new PTTUpdateMessageResponse(rid(req), rootId, messageId));
		for (Connection o : receivers) {
			MessageDescriptor d = new MessageDescriptor(rootId, messageId, m.getType(), m.getFlags(), m.getParentId());
			d.setSender(new MessageSenderDescriptor(describe()));
			d.setAttributes(m.getAttributes());
			d.setRecipients(m.getRecipients());
			PTTMessageNotification n = new PTTMessageNotification(PTTMessageNotification.TYPE_NEW_OR_CHANGED, null, d);
			for (int i = 0; i < codes.size(); i++) {
				MessagePart part = new MessagePart(codes.get(i));
				part.setData(data.get(i).length, new ByteArrayInputStream(data.get(i)));
				n.getParts().addPart(part);
			}
			PTTServer.send(o, n);
		}
	}

	// ---- map tiles and auto configuration ----

	/** The same plain tile for every request: a map renderer is not part of this stand-in. */
	private static synchronized byte[] tile() throws IOException {
		if (tile == null) {
			BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(0xE8E4D8));
			g.fillRect(0, 0, 256, 256);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			tile = out.toByteArray();
		}
		return tile;
	}

	/** Result 0 with the login of the user whose IMSI the device has; 1: no auto configuration. */
	private void autoConfig(PTTAutoConfigRequest req) throws IOException {
		for (User u : server.users.values()) {
			if (u.autoConfig && u.imsi != null && MD5.getMD5HexAscii(u.imsi).equalsIgnoreCase(req.getImsiMd5())) {
				PTTAutoConfigResponse r = new PTTAutoConfigResponse(rid(req), 0);
				r.addParam(new ParameterDescriptor(13, "0"));
				r.addParam(new ParameterDescriptor(17, u.clearPassword));
				sendPacket(r);
				return;
			}
		}
		sendPacket(new PTTAutoConfigResponse(rid(req), 1));
	}
}
