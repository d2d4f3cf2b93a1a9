package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.stresstest.StressTest;

/**
 * 
 * stores the client descriptor received on connection, comprising the userId, for later use.
 *
 */
final public class ConnectorDescriptorListener extends PTTConnectorListener
{

    @Override
    public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor descriptor) {
        // Each connection overwrites the shared static field, so only the latest descriptor is
        // kept.
        StressTest.descriptor = descriptor;
    }
}
