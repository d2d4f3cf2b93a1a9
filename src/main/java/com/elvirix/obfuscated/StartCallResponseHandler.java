package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;

import java.io.IOException;

/**
 * Counts accepted and rejected start call responses of the owning task.
 */
class StartCallResponseHandler implements PTTPacketHandler
{
    final AudioCallTask owner;
    
    StartCallResponseHandler(AudioCallTask owner) {
        this.owner = owner;
    }
    
    
    @Override
    public void processPacket(PTTPacket p) throws IOException
    {
        // The cast assumes that only start call responses reach this handler. It is registered by
        // AudioCallTask for packet type 13.
        boolean allow = ((PTTStartCallResponse) p).isOK();
        
        // Accepted calls count as activeCount, rejected ones as ownedCount.
        if (allow) {
            owner.activeCount ++;
        } else {
            owner.ownedCount ++;
        }
    }
}
