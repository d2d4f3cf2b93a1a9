package de.zaldevex.telco.voip.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * PTTNetSocket over a connected java.net.Socket. UDP goes to the TCP peer's host, on the port
 * given by setUdpPort.
 */
public class PTTNetSocketImpl implements PTTNetSocket {

	private Socket socket;
	private DatagramSocket udpSocket;

	public PTTNetSocketImpl(Socket socket) {
		this.socket = socket;
	}

	public Socket getSocket() {
		return socket;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		if (udpSocket != null) {
			udpSocket.close();
		}
		socket.close();
	}

	public String getRemoteSocketAddress() {
		return String.valueOf(socket.getRemoteSocketAddress());
	}

	/**
	 * Layers TLS over the connected socket, as client. With acceptInvalidCertificate any server
	 * certificate is taken; otherwise the platform's trust store decides.
	 */
	public void startTls(boolean acceptInvalidCertificate) throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManager[] trust = null;
			if (acceptInvalidCertificate) {
				trust = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
			}
			context.init(null, trust, new SecureRandom());
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket,
					socket.getInetAddress().getHostAddress(), socket.getPort(), true);
			ssl.setUseClientMode(true);
			ssl.startHandshake();
			socket = ssl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("TLS setup failed: " + e.getMessage(), e);
		}
	}

	public void sendUdpPacket(byte[] data) throws IllegalStateException, IOException {
		if (udpSocket == null) {
			throw new IllegalStateException("no UDP port set");
		}
		udpSocket.send(new DatagramPacket(data, data.length));
	}

	public void setUdpPort(int udpPort) throws IOException {
		if (udpSocket == null) {
			udpSocket = new DatagramSocket();
		}
		udpSocket.connect(new InetSocketAddress(socket.getInetAddress(), udpPort));
	}
}
