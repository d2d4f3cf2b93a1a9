/*
 * Stand-in for the PTT server (stubs/): calls and sessions. Group, direct and session calls with
 * one speaker per channel, each piece of voice relayed to the listeners under the server's call
 * id; sessions with their requests, responses, notifications and changes.
 */
package stub.pttserver;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.pttserver.PTTServer.Group;
import stub.pttserver.PTTServer.User;

class Calls {

	static class Call {
		int id, type;
		String channel;
		Connection speaker;
		final List<Connection> listeners = new ArrayList<Connection>();
	}

	static class Session {
		int id, type, originatorId;
		String topic;
		boolean autoAccept, remoteCall;
		/** Per user: 0 invited, 1 ringing (acknowledged), 2 taking part. */
		final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
	}

	/** The invited answer 43 with a 44, which the dispatcher handles; no callback is needed. */
	private static final PTTResponseCallback ANSWER_IN_DISPATCHER = new PTTResponseCallback() {
		public void onResponseReceived(PTTPacket response) {
		}

		public void onRequestFailed(int requestId, int result, String message) {
		}
	};

	private final PTTServer server;
	private final Map<String, Call> channels = new LinkedHashMap<String, Call>();
	private final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
	private int nextCallId = 1, nextSessionId = 1;

	Calls(PTTServer server) {
		this.server = server;
	}

	void handle(Connection c, PTTPacket p) {
		Call call = callOf(c);
		switch (p.getCode()) {
			case 11:
				if (call != null) {
					end(call, -1);
				}
				start(c, (PTTStartCallRequest) p);
				break;
			case 14:
				if (call != null) {
					byte[] voice = ((PTTVoiceData) p).getData();
					for (Connection l : call.listeners) {
						PTTServer.send(l, new PTTVoiceData(call.id, voice));
					}
				}
				break;
			case 15:
				if (call != null) {
					end(call, -1);
				}
				break;
			case 42:
				create(c, (PTTSessionCreate) p);
				break;
			case 44:
				PTTSessionResponse r = (PTTSessionResponse) p;
				Session s = sessions.get(r.getSessionId());
				if (s != null && s.members.containsKey(c.user.id)) {
					if (r.getResponse() == PTTSessionResponse.RESPONSE_ACK || r.getResponse() == PTTSessionResponse.RESPONSE_OKAY) {
						s.members.put(c.user.id, r.getResponse());
						notify(s, c.user.id, r.getResponse(), c.user.id);
					} else {
						leave(s, c.user.id, r.getResponse());
					}
				}
				break;
			case 46:
				modify(c, (PTTSessionModify) p);
				break;
		}
	}

	private Call callOf(Connection speaker) {
		for (Call call : channels.values()) {
			if (call.speaker == speaker) {
				return call;
			}
		}
		return null;
	}

	private void start(Connection c, PTTStartCallRequest req) {
		int type = req.getType();
		int reason = -1;
		String channel = null;
		List<Connection> listeners = new ArrayList<Connection>();
		if (type == PTTStartCallRequest.TYPE_GROUP_BROADCAST) {
			Group g = server.groups.get(c.groupId);
			if (g == null) {
				reason = PTTStartCallResponse.REASON_NO_GROUP;
			} else if (g.rights.get(c.user.id) != null && g.rights.get(c.user.id).isMuted()) {
				reason = PTTStartCallResponse.REASON_MUTED;
			} else {
				channel = "group " + c.groupId;
				listeners.addAll(server.inGroup(c.groupId));
			}
		} else if (type == PTTStartCallRequest.TYPE_DIRECT_UNICAST && req.getReceiverIds() != null) {
			for (int i = 0; i < req.getNumReceiverIds(); i++) {
				User u = server.users.get(req.getReceiverIds()[i]);
				if (u != null && u.customerId == c.user.customerId) {
					listeners.addAll(server.connectionsOf(u.id));
					channel = "direct " + Math.min(u.id, c.user.id) + "-" + Math.max(u.id, c.user.id);
				}
			}
		} else if (type == PTTStartCallRequest.TYPE_SESSION_BROADCAST) {
			Session s = sessions.get(req.getSessionId());
			if (s != null && s.members.containsKey(c.user.id)) {
				channel = "session " + s.id;
				for (Map.Entry<Integer, Integer> m : s.members.entrySet()) {
					if (m.getValue() == 2) {
						listeners.addAll(server.connectionsOf(m.getKey()));
					}
				}
			}
		} else {
			reason = PTTStartCallResponse.REASON_DENIED;
		}
		listeners.remove(c);
		if (reason < 0 && (channel == null || listeners.isEmpty() && type != PTTStartCallRequest.TYPE_GROUP_BROADCAST)) {
			reason = PTTStartCallResponse.REASON_NO_RECEIVER_FOUND;
		} else if (reason < 0 && channels.containsKey(channel)) {
			reason = PTTStartCallResponse.REASON_GROUP_BUSY;
		}
		PTTStartCallResponse response = PTTServer.reply(req, new PTTStartCallResponse(reason < 0, type));
		if (reason >= 0) {
			response.setReason(reason);
			PTTServer.send(c, response);
			return;
		}
		Call call = new Call();
		call.id = nextCallId++;
		call.type = type;
		call.channel = channel;
		call.speaker = c;
		call.listeners.addAll(listeners);
		channels.put(channel, call);
		response.setCallId(call.id);
		PTTServer.send(c, response);
		for (Connection l : listeners) {
			PTTStartCallRequest incoming = new PTTStartCallRequest(type);
			incoming.setServerCallId(call.id);
			incoming.setCodec(req.getCodec());
			incoming.setOriginator(c.user.id);
			incoming.setOriginator(c.describe());
			incoming.setSpeaker(req.getSpeaker() != null ? req.getSpeaker() : c.user.alias);
			incoming.setStartCallServerTime(System.currentTimeMillis());
			if (type == PTTStartCallRequest.TYPE_SESSION_BROADCAST) {
				incoming.setSessionId(req.getSessionId());
			}
			PTTServer.send(l, incoming);
		}
	}

	/** Ends a call: a stop to the listeners, or with a reason an interruption to all taking part. */
	private void end(Call call, int interruptReason) {
		channels.remove(call.channel);
		for (Connection l : call.listeners) {
			PTTServer.send(l, interruptReason < 0 ? new PTTStopCall(call.type, call.id) : new PTTCallInterrupted(interruptReason));
		}
		if (interruptReason >= 0) {
			PTTServer.send(call.speaker, new PTTCallInterrupted(interruptReason));
		}
	}

	/** A client leaves its group: its group call ends and it hears the group's call no longer. */
	void leavingGroup(Connection c) {
		Call call = callOf(c);
		if (call != null && call.type == PTTStartCallRequest.TYPE_GROUP_BROADCAST) {
			end(call, PTTCallInterrupted.INTERRUPT_SWITCH);
		}
		Call heard = channels.get("group " + c.groupId);
		if (heard != null) {
			heard.listeners.remove(c);
		}
	}

	void disconnected(Connection c) {
		Call call = callOf(c);
		if (call != null) {
			channels.remove(call.channel);
			for (Connection l : call.listeners) {
				PTTServer.send(l, new PTTCallInterrupted(PTTCallInterrupted.INTERRUPT_TIMEOUT));
			}
		}
		for (Call other : channels.values()) {
			other.listeners.remove(c);
		}
		if (server.connectionsOf(c.user.id).isEmpty()) {
			for (Session s : new ArrayList<Session>(sessions.values())) {
				if (s.members.containsKey(c.user.id)) {
					leave(s, c.user.id, PTTSessionNotification.RESPONSE_HANGUP);
				}
			}
		}
	}

	// ---- sessions ----

	private PTTSessionRequest request(Session s) {
		PTTSessionRequest r = new PTTSessionRequest(s.type, s.id, server.describe(server.users.get(s.originatorId)));
		if (s.topic != null && !s.topic.isEmpty()) {
			r.setTopic(s.topic);
		}
		r.setAutoAccept(s.autoAccept);
		r.setRemoteCall(s.remoteCall);
		return r;
	}

	private void create(Connection c, PTTSessionCreate req) {
		Session s = new Session();
		s.id = nextSessionId++;
		s.type = Math.max(req.getType(), 0);
		s.originatorId = c.user.id;
		s.topic = req.getTopic();
		s.autoAccept = req.isAutoAccept();
		s.remoteCall = req.isRemoteCallAllowed();
		s.members.put(c.user.id, 2);
		sessions.put(s.id, s);
		// The creator gets the session as the invited see it, with its id.
		PTTServer.send(c, PTTServer.reply(req, request(s)));
		for (int i = 0; i < req.getNumReceiverIds(); i++) {
			invite(c, s, req.getReceiverIds()[i]);
		}
	}

	private void invite(Connection by, Session s, int userId) {
		User u = server.users.get(userId);
		if (u == null || u.customerId != by.user.customerId || s.members.containsKey(userId)) {
			return;
		}
		List<Connection> targets = server.connectionsOf(userId);
		PTTSessionNotification n = new PTTSessionNotification(s.id, userId,
				targets.isEmpty() ? PTTSessionNotification.RESPONSE_TIMEOUT_OFFLINE : PTTSessionNotification.RESPONSE_INVITED);
		n.setClientDescriptor(server.describe(u));
		n.setByUserId(by.user.id);
		if (!targets.isEmpty()) {
			s.members.put(userId, 0);
			for (Connection t : targets) {
				t.sendRequest(request(s), ANSWER_IN_DISPATCHER);
			}
		}
		for (int member : s.members.keySet()) {
			if (member != userId) {
				for (Connection o : server.connectionsOf(member)) {
					PTTServer.send(o, n);
				}
			}
		}
	}

	/** Tells all members but the one concerned what became of a member. */
	private void notify(Session s, int userId, int code, int byUserId) {
		PTTSessionNotification n = new PTTSessionNotification(s.id, userId, code);
		n.setClientDescriptor(server.describe(server.users.get(userId)));
		n.setByUserId(byUserId);
		for (int member : s.members.keySet()) {
			if (member != userId) {
				for (Connection o : server.connectionsOf(member)) {
					PTTServer.send(o, n);
				}
			}
		}
	}

	private void leave(Session s, int userId, int code) {
		s.members.remove(userId);
		notify(s, userId, code, userId);
		if (s.members.size() < 2) {
			Call call = channels.get("session " + s.id);
			if (call != null) {
				end(call, PTTCallInterrupted.INTERRUPT_ADMIN);
			}
			sessions.remove(s.id);
		}
	}

	private void modify(Connection c, PTTSessionModify m) {
		Session s = sessions.get(m.getSessionId());
		if (s == null || !s.members.containsKey(c.user.id)) {
			return;
		}
		if (m.getOperation() == PTTSessionModify.OPERATION_INVITE) {
			invite(c, s, m.getUserId());
		} else if (m.getOperation() == PTTSessionModify.OPERATION_REMOVE && s.members.containsKey(m.getUserId())) {
			PTTSessionNotification removed = new PTTSessionNotification(s.id, m.getUserId(),
					PTTSessionNotification.RESPONSE_REMOVED);
			removed.setByUserId(c.user.id);
			for (Connection o : server.connectionsOf(m.getUserId())) {
				PTTServer.send(o, removed);
			}
			leave(s, m.getUserId(), PTTSessionNotification.RESPONSE_REMOVED);
		}
	}
}
