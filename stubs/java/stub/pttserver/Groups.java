/*
 * Stand-in for the PTT server (stubs/): groups. Switch, list, search, info, members, create,
 * update, delete, join requests with their notice to the group's managers, invitations, leaving,
 * the member's own settings and the rights of members.
 */
package stub.pttserver;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stub.pttserver.PTTServer.Group;
import stub.pttserver.PTTServer.User;

class Groups {

	/** Results: 0 done, 1 failed (the one failure the clients tell for join requests and leaving). */
	static final int OK = 0, FAILED = 1, DENIED = 20, UNKNOWN = 40, INVALID = 50;

	private final PTTServer server;

	Groups(PTTServer server) {
		this.server = server;
	}

	void handle(Connection c, PTTPacket p) throws IOException {
		switch (p.getCode()) {
			case 22:
				PTTGroupListResponse list = PTTServer.reply(p, new PTTGroupListResponse());
				List<GroupDescriptor> visible = new ArrayList<GroupDescriptor>();
				for (Group g : server.groups.values()) {
					if (g.d.getCustomerId() == c.user.customerId && (g.canEnter(c.user.id) || g.status(c.user.id) != 0)) {
						visible.add(server.describe(g));
					}
				}
				list.setCustomerId(c.user.customerId);
				list.setDescriptors(visible.toArray(new GroupDescriptor[0]));
				c.sendPacket(list);
				break;
			case 27:
				switchGroup(c, (PTTGroupSwitchRequest) p);
				break;
			case 100:
				update(c, (PTTUpdateGroupRequest) p);
				break;
			case 102:
				PTTSearchGroupRequest search = (PTTSearchGroupRequest) p;
				String text = search.getSearchText() == null ? "" : search.getSearchText().toLowerCase();
				PTTSearchGroupResponse found = PTTServer.reply(p, new PTTSearchGroupResponse());
				for (Group g : server.groups.values()) {
					if (g.d.getCustomerId() == c.user.customerId && g.d.getGroupName().toLowerCase().contains(text)) {
						User owner = server.users.get(g.d.getOwnerId());
						found.addResult(search.hasFlag(PTTSearchGroupRequest.FLAG_REQUEST_OWNER) && owner != null
								? new SearchGroupResultDescriptor(server.describe(g), server.describe(owner))
								: new SearchGroupResultDescriptor(server.describe(g)));
					}
				}
				c.sendPacket(found);
				break;
			case 104:
				int id = ((PTTGroupRequest) p).getGroupId();
				Group g = group(c, id);
				PTTGroupResponse info = PTTServer.reply(p, new PTTGroupResponse());
				info.setGroup(g != null ? server.describe(g) : new GroupDescriptor(id, c.user.customerId, ""));
				c.sendPacket(info);
				break;
			case 106:
				PTTUpdateMyGroupRequest mine = (PTTUpdateMyGroupRequest) p;
				c.sendPacket(new SimpleResponse(107, Connection.rid(p), updateMine(c, mine)));
				break;
			case 109:
				members(c, (PTTGroupMembersRequest) p);
				break;
			case 111:
				c.sendPacket(new SimpleResponse(112, Connection.rid(p), updateMember(c, ((PTTUpdateGroupMemberRequest) p).getMember())));
				break;
		}
	}

	private Group group(Connection c, int id) {
		Group g = server.groups.get(id);
		return g != null && g.d.getCustomerId() == c.user.customerId ? g : null;
	}

	/** All groups the user has a relation to (full list); sent at login. */
	void sendMyGroups(Connection c) throws IOException {
		PTTMyGroupNotification n = new PTTMyGroupNotification();
		for (Group g : server.groups.values()) {
			if (g.status(c.user.id) != 0) {
				n.addGroup(server.describe(g), new GroupRightsDescriptor(g.rights.get(c.user.id)), settings(g, c.user.id));
			}
		}
		c.sendPacket(n);
	}

	/** Open join requests of the groups this user manages; sent at login. */
	void sendRequests(Connection c) throws IOException {
		PTTGroupRequestNotification n = new PTTGroupRequestNotification();
		for (Group g : server.groups.values()) {
			if (g.d.getCustomerId() == c.user.customerId && server.mayManage(c.user, g)) {
				for (int id : g.rights.keySet()) {
					if (g.status(id) == 1) {
						n.addRequest(server.describe(server.users.get(id)), new GroupMemberDescriptor(g.d.getGroupId(), id,
								new GroupRightsDescriptor(g.rights.get(id))));
					}
				}
			}
		}
		if (n.getCount() > 0) {
			c.sendPacket(n);
		}
	}

	private GroupSettingsDescriptor settings(Group g, int userId) {
		GroupSettingsDescriptor s = g.settings.get(userId);
		return s != null ? new GroupSettingsDescriptor(s) : new GroupSettingsDescriptor();
	}

	/** Tells a user's clients how they now stand in group g (status 0: no longer). */
	void notifyMember(Group g, int userId) {
		PTTMyGroupNotification n = new PTTMyGroupNotification();
		n.setPartialUpdate(true);
		GroupRightsDescriptor r = g.rights.get(userId);
		n.addGroup(server.describe(g), r != null ? new GroupRightsDescriptor(r) : new GroupRightsDescriptor(0),
				settings(g, userId));
		for (Connection o : server.connectionsOf(userId)) {
			PTTServer.send(o, n);
		}
	}

	/** Tells the group's managers about a join request or what became of it. */
	private void notifyRequest(Group g, int userId) {
		PTTGroupRequestNotification n = new PTTGroupRequestNotification();
		n.setPartialUpdate(true);
		GroupRightsDescriptor r = g.rights.get(userId);
		n.addRequest(server.describe(server.users.get(userId)), new GroupMemberDescriptor(g.d.getGroupId(), userId,
				r != null ? new GroupRightsDescriptor(r) : new GroupRightsDescriptor(0)));
		for (Connection o : server.online) {
			if (o.user.id != userId && o.user.customerId == g.d.getCustomerId() && server.mayManage(o.user, g)) {
				PTTServer.send(o, n);
			}
		}
	}

	private void switchGroup(Connection c, PTTGroupSwitchRequest req) throws IOException {
		int id = req.getGroupId();
		Group g = group(c, id);
		int result = OK;
		if (id != 0 && g == null) {
			result = UNKNOWN;
		} else if (id != 0 && !g.canEnter(c.user.id)) {
			result = DENIED;
		} else {
			if (g != null && (g.status(c.user.id) == 0 || g.status(c.user.id) == 2)) {
				// entering a public group, or one the user was invited to, makes a member
				server.addMember(g, c.user.id, false);
				notifyMember(g, c.user.id);
			}
			c.switchGroup(id);
		}
		c.sendPacket(new SimpleResponse(28, Connection.rid(req), result));
	}

	private void update(Connection c, PTTUpdateGroupRequest req) throws IOException {
		GroupDescriptor in = req.getGroup();
		PTTUpdateGroupResponse response = new PTTUpdateGroupResponse(Connection.rid(req));
		Group g = req.getAction() == PTTUpdateGroupRequest.ACTION_NEW ? null : group(c, in.getGroupId());
		String name = in.getGroupName() == null ? "" : in.getGroupName().trim();
		Group sameName = server.findGroup(c.user.customerId, name);
		int type = in.typeSet() ? in.type : g != null ? g.d.type : 0;
		if (req.getAction() == PTTUpdateGroupRequest.ACTION_NEW) {
			if (name.isEmpty() || sameName != null || type < 0 || type > 3) {
				response.setResult(INVALID);
			} else {
				g = new Group();
				g.d = new GroupDescriptor(server.nextId(server.groups), c.user.customerId, name);
				g.d.setOwnerId(c.user.id);
				g.d.type = type;
				g.d.isTemporary = in.temporarySet() ? in.isTemporary : 0;
				g.d.isVoiceModerated = in.voiceModeratedSet() ? in.isVoiceModerated : 0;
				g.d.isTextModerated = in.textModeratedSet() ? in.isTextModerated : 0;
				g.d.isPositionModerated = in.positionModeratedSet() ? in.isPositionModerated : 0;
				server.groups.put(g.d.getGroupId(), g);
				server.addMember(g, c.user.id, true);
				notifyMember(g, c.user.id);
				response.setResult(OK);
				response.setGroup(server.describe(g));
			}
		} else if (g == null) {
			response.setResult(UNKNOWN);
		} else if (!server.mayManage(c.user, g)) {
			response.setResult(DENIED);
		} else if (req.getAction() == PTTUpdateGroupRequest.ACTION_UPDATE) {
			if (sameName != null && sameName != g || type < 0 || type > 3) {
				response.setResult(INVALID);
			} else {
				if (!name.isEmpty()) {
					g.d.setGroupName(name);
				}
				g.d.type = type;
				g.d.isTemporary = in.temporarySet() ? in.isTemporary : g.d.isTemporary;
				g.d.isVoiceModerated = in.voiceModeratedSet() ? in.isVoiceModerated : g.d.isVoiceModerated;
				g.d.isTextModerated = in.textModeratedSet() ? in.isTextModerated : g.d.isTextModerated;
				g.d.isPositionModerated = in.positionModeratedSet() ? in.isPositionModerated : g.d.isPositionModerated;
				response.setResult(OK);
				response.setGroup(server.describe(g));
				PTTGroupChanged changed = new PTTGroupChanged();
				changed.setGroupDescriptor(server.describe(g));
				for (Connection o : server.online) {
					if (o.groupId == g.d.getGroupId() || g.status(o.user.id) != 0) {
						PTTServer.send(o, changed);
					}
				}
			}
		} else if (req.getAction() == PTTUpdateGroupRequest.ACTION_DELETE) {
			for (Connection o : server.inGroup(g.d.getGroupId())) {
				o.switchGroup(0);
			}
			List<Integer> members = new ArrayList<Integer>(g.rights.keySet());
			g.rights.clear();
			server.groups.remove(g.d.getGroupId());
			for (int id : members) {
				notifyMember(g, id);
			}
			response.setResult(OK);
		} else {
			response.setResult(INVALID);
		}
		c.sendPacket(response);
	}

	/**
	 * Join request (1), invitation accepted (3), subscription (5), leaving (0) or own settings (-1).
	 * A join request to a private group waits for the managers; leaving does not move the client
	 * out of the group it is in.
	 */
	private int updateMine(Connection c, PTTUpdateMyGroupRequest req) {
		Group g = group(c, req.getGroupId());
		int uid = c.user.id;
		if (g == null) {
			return FAILED;
		}
		int now = g.status(uid);
		switch (req.getStatus()) {
			case -1:
				if (now == 0) {
					return FAILED;
				}
				GroupSettingsDescriptor s = g.settings.get(uid);
				if (s == null) {
					g.settings.put(uid, new GroupSettingsDescriptor(req.getSettings()));
				} else {
					s.update(req.getSettings());
				}
				break;
			case 0:
				g.rights.remove(uid);
				g.settings.remove(uid);
				if (now == 1) {
					notifyRequest(g, uid);
				}
				break;
			case 1:
				if (now == 3 || now == 5) {
					break;
				} else if (now != 4 && (g.d.getType() == 0 || now == 2)) {
					server.addMember(g, uid, false);
				} else if (now != 4 && g.d.getType() == 1) {
					server.addMember(g, uid, false);
					g.rights.get(uid).setStatus(1);
					notifyRequest(g, uid);
				} else {
					return FAILED;
				}
				break;
			case 3:
			case 5:
				if (now != 2 && now != 3 && now != 5) {
					return FAILED;
				}
				g.rights.get(uid).setStatus(req.getStatus());
				break;
			default:
				return FAILED;
		}
		notifyMember(g, uid);
		return OK;
	}

	private void members(Connection c, PTTGroupMembersRequest req) throws IOException {
		PTTGroupMembersResponse response = PTTServer.reply(req, new PTTGroupMembersResponse());
		Group g = group(c, req.getGroupId());
		if (g != null) {
			for (int id : g.rights.keySet()) {
				if (req.getUserId() < 0 || req.getUserId() == id) {
					response.addMember(new GroupMemberDescriptor(g.d.getGroupId(), id, new GroupRightsDescriptor(g.rights.get(id))));
					response.addUser(server.describe(server.users.get(id)));
				}
			}
		}
		c.sendPacket(response);
	}

	/** A manager grants (3), bans or rejects (4), invites (2) or removes (0) a user, or sets flags. */
	private int updateMember(Connection c, GroupMemberDescriptor m) {
		Group g = group(c, m.getGroupId());
		User target = server.users.get(m.getUserId());
		if (g == null || target == null || target.customerId != c.user.customerId) {
			return UNKNOWN;
		}
		if (!server.mayManage(c.user, g)) {
			return DENIED;
		}
		int before = g.status(target.id);
		if (before == 0) {
			server.addMember(g, target.id, false);
			g.rights.get(target.id).setStatus(0);
		}
		g.rights.get(target.id).update(m.getRights());
		if (g.status(target.id) == 0) {
			g.rights.remove(target.id);
			g.settings.remove(target.id);
		}
		notifyMember(g, target.id);
		if (before == 1) {
			notifyRequest(g, target.id);
		}
		for (Connection o : server.connectionsOf(target.id)) {
			if (o.groupId == g.d.getGroupId()) {
				if (g.canEnter(target.id)) {
					o.announce(null, 0);
				} else {
					o.switchGroup(0);
				}
			}
		}
		return OK;
	}
}
