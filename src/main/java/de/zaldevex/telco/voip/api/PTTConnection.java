/*
 * Contract for a connection that sends stream or UDP packets, reports whether it is connected, and
 * gives its client id.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.udp.UDPPacket;

import java.io.IOException;

public interface PTTConnection 
{	
	void sendPacket(PTTPacket packet) throws IOException;

	void sendPacket(UDPPacket packet) throws IllegalStateException, IOException;

	boolean isConnected();

	int getClientId();
}
