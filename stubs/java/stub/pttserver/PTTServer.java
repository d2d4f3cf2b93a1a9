/*
 * Stand-in for the PTT server (stubs/): the real server can't be had, so this small server speaks
 * the project's own wire protocol to its clients. It holds the users, groups and statuses of a
 * data file in memory. Start: java stub.pttserver.PTTServer [port] [data file] (see README).
 */
package stub.pttserver;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server's state and its start. All handlers run under the monitor of this object, so the
 * state needs no further locking; sending only queues packets.
 */
public class PTTServer {

	static final Log log = LogFactory.getLog(PTTServer.class);

	/** Group types as the clients number them: 0 public, 1 private, 2 locked (invitation only). */
	static final List<String> GROUP_TYPES = Arrays.asList("public", "private", "locked", "adhoc");

	static class User {
		int id, customerId, groupId;
		String username, alias, md5password, imsi, imsiPassword, clearPassword;
		boolean admin, autoConfig;
		int statusId = -1;
		PositionDescriptor position;
		final List<Long> track = new ArrayList<Long>();
		final Map<Integer, BuddyDescriptor> buddies = new LinkedHashMap<Integer, BuddyDescriptor>();
	}

	static class Group {
		GroupDescriptor d;
		/** Per user: status 1 requested, 2 invited, 3 member, 4 banned, 5 subscribed. */
		final Map<Integer, GroupRightsDescriptor> rights = new LinkedHashMap<Integer, GroupRightsDescriptor>();
		final Map<Integer, GroupSettingsDescriptor> settings = new LinkedHashMap<Integer, GroupSettingsDescriptor>();

		int status(int userId) {
			GroupRightsDescriptor r = rights.get(userId);
			return r == null ? 0 : r.getStatus();
		}

		boolean canEnter(int userId) {
			int s = status(userId);
			return s == 2 || s == 3 || s == 5 || (s != 4 && d.getType() == 0);
		}
	}

	final Map<Integer, String> customers = new LinkedHashMap<Integer, String>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final List<StatusDescriptor> statuses = new ArrayList<StatusDescriptor>();
	final List<Connection> online = new ArrayList<Connection>();
	/** Text messages: id to the users who still hold them (sender and receivers). */
	final Map<Integer, Set<Integer>> messages = new HashMap<Integer, Set<Integer>>();
	int lastMessageId;
	String updateVersion, updateUrl;
	int port;
	private int nextClientId = 1000 + new Random().nextInt(100000);

	final Groups groupHandler = new Groups(this);
	final Calls calls = new Calls(this);
	final Admin admin = new Admin(this);

	public PTTServer(int port, String dataFile) throws IOException {
		this.port = port;
		load(dataFile);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PTTProtocol.PTTSERVER_LISTEN_PORT;
		String file = args.length > 1 ? args[1] : "stubs/pttserver.txt";
		PTTServer server = new PTTServer(port, file);
		ServerSocket listener = server.open();
		System.out.println("PTT stand-in server on port " + server.port + " with " + server.users.size()
				+ " users from " + file);
		server.serve(listener);
	}

	/** Binds TCP on this machine (port 0 picks a free one), and UDP on the same port. */
	public ServerSocket open() throws IOException {
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final DatagramSocket udp;
		try {
			udp = new DatagramSocket(listener.getLocalPort(), InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			listener.close();
			if (port != 0) {
				throw e;
			}
			// the free TCP port that was picked is taken for UDP: pick another
			return open();
		}
		port = listener.getLocalPort();
		Thread drop = new Thread("UDP") {
			public void run() {
				// UDP start-call and wake-up packets only hurry the TCP side along: read and drop.
				byte[] buf = new byte[1500];
				try {
					while (true) {
						udp.receive(new DatagramPacket(buf, buf.length));
					}
				} catch (IOException e) {
					log.info("UDP closed");
				}
			}
		};
		drop.setDaemon(true);
		drop.start();
		return listener;
	}

	public void serve(ServerSocket listener) throws IOException {
		while (!listener.isClosed()) {
			Socket s;
			try {
				s = listener.accept();
			} catch (IOException e) {
				if (listener.isClosed()) {
					return;
				}
				throw e;
			}
			final Connection c = new Connection(this, new PTTNetSocketImpl(s), newClientId());
			new Thread(c, "client " + c.clientId).start();
		}
	}

	synchronized int newClientId() {
		return nextClientId++;
	}

	// ---- data file ----

	void load(String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			int lineNo = 0;
			while ((line = in.readLine()) != null) {
				lineNo++;
				line = line.replaceAll("#.*", "").trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] f = line.split("\\s+");
				try {
					parse(f);
				} catch (RuntimeException e) {
					throw new IOException(file + ":" + lineNo + ": " + e, e);
				}
			}
		} finally {
			in.close();
		}
	}

	private void parse(String[] f) {
		if (f[0].equals("customer")) {
			customers.put(Integer.parseInt(f[1]), f[2]);
		} else if (f[0].equals("status")) {
			statuses.add(new StatusDescriptor(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
					String.join(" ", Arrays.copyOfRange(f, 4, f.length))));
		} else if (f[0].equals("update")) {
			updateVersion = f[1];
			updateUrl = f[2];
		} else if (f[0].equals("user")) {
			User u = new User();
			u.id = Integer.parseInt(f[1]);
			u.customerId = customerId(f[2]);
			u.username = f[3];
			u.alias = f[4];
			u.clearPassword = f[5];
			u.md5password = MD5.getMD5HexAscii(f[5] + f[3].toLowerCase());
			u.admin = f[6].equals("admin");
			for (int i = 7; i < f.length; i++) {
				if (f[i].startsWith("imsi=")) {
					u.imsi = f[i].substring(5);
					u.imsiPassword = MD5.getMD5HexAscii(f[5] + u.imsi.toLowerCase());
				} else if (f[i].equals("autoconfig")) {
					u.autoConfig = true;
				}
			}
			users.put(u.id, u);
		} else if (f[0].equals("group")) {
			Group g = new Group();
			g.d = new GroupDescriptor(Integer.parseInt(f[1]), customerId(f[2]), f[3]);
			g.d.setType(GROUP_TYPES.indexOf(f[4]));
			g.d.setIsTemporary(false);
			g.d.setVoiceModerated(false);
			g.d.setTextModerated(false);
			g.d.setPositionModerated(false);
			User owner = findUser(g.d.getCustomerId(), f[5]);
			g.d.setOwnerId(owner.id);
			addMember(g, owner.id, true);
			if (f.length > 6) {
				for (String name : f[6].split(",")) {
					addMember(g, findUser(g.d.getCustomerId(), name).id, false);
				}
			}
			groups.put(g.d.getGroupId(), g);
		} else {
			throw new IllegalArgumentException("unknown entry " + f[0]);
		}
	}

	private int customerId(String name) {
		for (Map.Entry<Integer, String> e : customers.entrySet()) {
			if (e.getValue().equalsIgnoreCase(name)) {
				return e.getKey();
			}
		}
		throw new IllegalArgumentException("unknown customer " + name);
	}

	// ---- lookups ----

	User findUser(int customerId, String name) {
		for (User u : users.values()) {
			if (u.customerId == customerId
					&& (u.username.equalsIgnoreCase(name) || u.alias.equalsIgnoreCase(name))) {
				return u;
			}
		}
		return null;
	}

	Group findGroup(int customerId, String name) {
		for (Group g : groups.values()) {
			if (g.d.getCustomerId() == customerId && g.d.getGroupName().equalsIgnoreCase(name)) {
				return g;
			}
		}
		return null;
	}

	int nextId(Map<Integer, ?> map) {
		int max = 0;
		for (int id : map.keySet()) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	void addMember(Group g, int userId, boolean operator) {
		GroupRightsDescriptor r = new GroupRightsDescriptor(3);
		r.setOperator(operator);
		r.setModerator(false);
		r.setMuted(false);
		g.rights.put(userId, r);
		GroupSettingsDescriptor s = new GroupSettingsDescriptor();
		s.setFavourite(false);
		g.settings.put(userId, s);
	}

	List<Connection> connectionsOf(int userId) {
		List<Connection> result = new ArrayList<Connection>();
		for (Connection c : online) {
			if (c.user.id == userId) {
				result.add(c);
			}
		}
		return result;
	}

	List<Connection> inGroup(int groupId) {
		List<Connection> result = new ArrayList<Connection>();
		for (Connection c : online) {
			if (groupId > 0 && c.groupId == groupId) {
				result.add(c);
			}
		}
		return result;
	}

	boolean mayManage(User u, Group g) {
		GroupRightsDescriptor r = g.rights.get(u.id);
		return u.admin || g.d.getOwnerId() == u.id || (r != null && r.isOperator());
	}

	/** A user as the clients see it: offline users carry status 0 and no group. */
	ClientDescriptor describe(User u) {
		List<Connection> cs = connectionsOf(u.id);
		if (!cs.isEmpty()) {
			return cs.get(0).describe();
		}
		return new ClientDescriptor(u.id, u.customerId, 0, 0, u.username, u.alias);
	}

	/** A copy of the group with its member and online counts filled in. */
	GroupDescriptor describe(Group g) {
		GroupDescriptor d = new GroupDescriptor(g.d);
		d.onlineMemberCount = inGroup(g.d.getGroupId()).size();
		int size = 0;
		for (GroupRightsDescriptor r : g.rights.values()) {
			if (r.getStatus() == 3 || r.getStatus() == 5) {
				size++;
			}
		}
		d.groupSize = size;
		return d;
	}

	GroupDescriptor describeGroup(int customerId, int groupId) {
		Group g = groups.get(groupId);
		return g == null ? new GroupDescriptor(0, customerId, "") : describe(g);
	}

	/** Sends, and forgets a receiver whose connection has just failed (its reader cleans up). */
	static void send(Connection c, PTTPacket p) {
		try {
			c.sendPacket(p);
		} catch (IOException e) {
			log.debug("send to " + c.clientId + " failed: " + e.getMessage());
		}
	}

	static <T extends PTTPacket> T reply(PTTPacket request, T response) {
		if (request.hasPacketId()) {
			response.setRequestId(request.getId());
		}
		return response;
	}
}
