/*
 * Stand-in for the PTT server (stubs/): admin calls. A PTTInvokeRequest names an interface of
 * de.zaldevex.telco.voip.protocol.rmi.interfaces, a method and its Java-serialized arguments; the
 * call runs against this server's own implementation and its value or exception goes back.
 */
package stub.pttserver;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stub.pttserver.PTTServer.Group;
import stub.pttserver.PTTServer.User;

class Admin {

	static final String INTERFACES = "de.zaldevex.telco.voip.protocol.rmi.interfaces.";

	private final PTTServer server;

	Admin(PTTServer server) {
		this.server = server;
	}

	void handle(Connection c, PTTInvokeRequest req) throws IOException {
		int result = PTTInvokeResult.RESULT_NORMAL;
		Object value;
		try {
			Object[] args = (Object[]) new ObjectInputStream(new ByteArrayInputStream(req.getArgs())).readObject();
			args = args == null ? new Object[0] : args;
			Class<?> intf = Class.forName(INTERFACES + req.getIntf());
			Method method = null;
			for (Method m : intf.getMethods()) {
				if (m.getName().equals(req.getMethod()) && m.getParameterTypes().length == args.length) {
					method = m;
				}
			}
			if (method == null) {
				throw new PTTRemoteException("no method " + req.getIntf() + "." + req.getMethod());
			}
			value = method.invoke(implementation(c, intf), args);
		} catch (InvocationTargetException e) {
			result = PTTInvokeResult.RESULT_EXCEPTION;
			value = e.getCause();
		} catch (Exception e) {
			result = PTTInvokeResult.RESULT_EXCEPTION;
			value = new PTTRemoteException(e.toString());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();
		c.sendPacket(new PTTInvokeResult(Connection.rid(req), result, bytes.toByteArray()));
	}

	/**
	 * The interface implemented for the calling client: each method the server serves is the
	 * method of the same name and parameters in Served; the others raise PTTRemoteException.
	 */
	private Object implementation(Connection c, Class<?> intf) {
		final Served served = new Served(c);
		return Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Method own;
				try {
					own = Served.class.getDeclaredMethod(method.getName(), method.getParameterTypes());
				} catch (NoSuchMethodException e) {
					throw new PTTRemoteException(method.getName() + " is not served by this server");
				}
				try {
					return own.invoke(served, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	/** UserSession and UserEditor as far as the project's clients call them. */
	class Served {
		private final Connection c;

		Served(Connection c) {
			this.c = c;
		}

		Set<Integer> getRightCodes() {
			Set<Integer> codes = new TreeSet<Integer>();
			if (c.user.admin) {
				codes.add(1);
			}
			return codes;
		}

		private void requireAdmin() throws AccessDeniedException {
			if (!c.user.admin) {
				throw new AccessDeniedException(c.user.username + " is no administrator");
			}
		}

		private User user(int userId) throws ObjectNotExistsException {
			User u = server.users.get(userId);
			if (u == null || u.customerId != c.user.customerId) {
				throw new ObjectNotExistsException(ObjectNotExistsException.USER, "no user " + userId);
			}
			return u;
		}

		List<UserTO> getAllUsers() throws AccessDeniedException {
			requireAdmin();
			List<UserTO> list = new ArrayList<UserTO>();
			for (User u : server.users.values()) {
				if (u.customerId == c.user.customerId) {
					list.add(transfer(u));
				}
			}
			return list;
		}

		UserTO getUser(int userId) throws ObjectNotExistsException {
			return transfer(user(userId));
		}

		private UserTO transfer(User u) {
			UserTO to = new UserTO();
			to.setUserId(u.id);
			to.setUsername(u.username);
			to.setAlias(u.alias);
			to.setActiveGroupId(u.groupId);
			if (u.admin) {
				to.addRightCode(1);
			}
			return to;
		}

		/** The password is the login hash, md5hex(password + lowercase(username)), as clients send it. */
		int createUser(UserTO to) throws AccessDeniedException, UniqueKeyViolationException, DataFieldFormatException {
			requireAdmin();
			if (to.getUsername() == null || to.getUsername().isEmpty() || to.getPassword() == null) {
				throw new DataFieldFormatException("username and password are needed");
			}
			if (server.findUser(c.user.customerId, to.getUsername()) != null) {
				throw new UniqueKeyViolationException("user " + to.getUsername() + " exists");
			}
			User u = new User();
			u.id = server.nextId(server.users);
			u.customerId = c.user.customerId;
			u.username = to.getUsername();
			u.alias = to.getAlias() != null ? to.getAlias() : to.getUsername();
			u.md5password = to.getPassword().matches("[0-9a-fA-F]{32}") ? to.getPassword()
					: MD5.getMD5HexAscii(to.getPassword() + u.username.toLowerCase());
			u.admin = to.getRightCodes().contains(1);
			Group g = server.groups.get(to.getActiveGroupId());
			if (g != null && g.d.getCustomerId() == u.customerId) {
				server.addMember(g, u.id, false);
				u.groupId = g.d.getGroupId();
			}
			server.users.put(u.id, u);
			return u.id;
		}

		void deleteUser(int userId) throws AccessDeniedException, ObjectNotExistsException {
			requireAdmin();
			User u = user(userId);
			for (Connection o : server.connectionsOf(u.id)) {
				o.kick("user deleted");
			}
			for (Group g : server.groups.values()) {
				g.rights.remove(u.id);
				g.settings.remove(u.id);
			}
			server.users.remove(u.id);
			for (User other : server.users.values()) {
				other.buddies.remove(u.id);
			}
		}

		/** One waypoint for each position the user sent in the time span. */
		List<WaypointTO> getWaypoints(int userId, int customerId, Date start, Date end) throws ObjectNotExistsException {
			List<WaypointTO> points = new ArrayList<WaypointTO>();
			for (long time : user(userId).track) {
				if (time >= start.getTime() && time <= end.getTime()) {
					points.add(new WaypointTO());
				}
			}
			return points;
		}

		List<WaypointTO> getWaypoints(int userId, Date start, Date end) throws ObjectNotExistsException {
			return getWaypoints(userId, c.user.customerId, start, end);
		}
	}
}
