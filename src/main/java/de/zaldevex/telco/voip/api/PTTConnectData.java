/*
 * Describes a server endpoint: host, port and whether TLS is used. The constructor rejects a null
 * server, so equals and hashCode can dereference it; two instances are equal when all three fields
 * match.
 */
package de.zaldevex.telco.voip.api;

public class PTTConnectData
{
	private String server;
	private int port;
	private boolean tlsEnabled;

	public PTTConnectData(String server, int port, boolean tlsEnabled) 
	{
		if (server == null) 
		{
			throw new IllegalArgumentException("server is null");
		}
		this.server = server;
		this.port = port;
		this.tlsEnabled = tlsEnabled;
	}

	public int getPort() 
	{
		return port;
	}

	public String getServer() 
	{
		return server;
	}

	public boolean useTls() 
	{
		return tlsEnabled;
	}

	@Override
	public String toString()
	{
		// For example, server "host", port 443 and TLS enabled give "ssl:host:443".
		return (tlsEnabled?"ssl:":"tcp:")+server+":"+port;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + port;
		result = prime * result + server.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (tlsEnabled ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PTTConnectData other = (PTTConnectData) obj;
		if (port != other.port)
			return false;
		if (!server.equals(other.server)) {
			return false;
		}

		if (tlsEnabled != other.tlsEnabled)
			return false;

		return true;
	}
}
