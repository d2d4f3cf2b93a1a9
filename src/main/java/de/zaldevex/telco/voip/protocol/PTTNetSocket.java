package de.zaldevex.telco.voip.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection to the PTT server as PTTSocket uses it: a TCP stream that can be upgraded to TLS,
 * and UDP datagrams to the same host.
 */
public interface PTTNetSocket {

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close() throws IOException;

	public String getRemoteSocketAddress();

	public void startTls(boolean acceptInvalidCertificate) throws IOException;

	public void sendUdpPacket(byte[] data) throws IllegalStateException, IOException;

	public void setUdpPort(int udpPort) throws IOException;
}
