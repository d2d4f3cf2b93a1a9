package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;

/**
 * Handles received packets of the code it was registered for with
 * {@link PTTConnector#addPacketHandler(int, PTTPacketHandler)}.
 */
public interface PTTPacketHandler {
  void processPacket(PTTPacket packet) throws IOException;
}
