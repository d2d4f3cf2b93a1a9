package de.zaldevex.telco.voip.protocol;

/**
 * Address of a PTT account: user (or IMSI) of a customer on a server.
 */
public class PTTAddress {

	private final String user;
	private final String resource;
	private final String customer;
	private final String host;
	private final int port;

	/**
	 * @param resource optional part after the user, null for none
	 */
	public PTTAddress(String user, String resource, String customer, String host, int port) {
		this.user = user;
		this.resource = resource;
		this.customer = customer;
		this.host = host;
		this.port = port;
	}

	/**
	 * user[/resource]@customer@host:port
	 */
	@Override
	public String toString() {
		return user + (resource == null ? "" : "/" + resource) + "@" + customer + "@" + host + ":" + port;
	}

	/**
	 * A group name is valid when it is not blank and holds none of the address characters @ # / :
	 */
	public static boolean isValidGroupname(String name) {
		if (name == null || name.trim().length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if ("@#/:".indexOf(name.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The web address of the user's avatar on the PTT server, or null without user or host.
	 */
	public static String buildUrl(PTTAddress address) {
		if (address.user == null || address.host == null) {
			return null;
		}
		return "http://" + address.host + ":" + address.port + "/avatar/" + address.customer + "/" + address.user;
	}
}
