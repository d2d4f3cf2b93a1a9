package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

/**
 * Sends position updates at the configured number per minute.
 */
public class StressPositionUpdateTask extends ScheduledAction
{
    private J2SEClient client;
    private StressConfig config;

    public StressPositionUpdateTask(StressConfig config, J2SEClient client){
        this.config = config;
        this.client = client;
    }

    @Override
    protected long computeNextRun(long lastRunTime) {
        // The interval is 60000 / positionUpdatesPerMinute. For example, 4 updates per minute
        // gives a new run 15000 ms after lastRunTime.
        return lastRunTime + (long) (60000.0 / config.positionUpdatesPerMinute);
    }

    @Override
    protected void performAction() {
        try {
            config.walker.step();
            // totalCount counts every attempt, including a failed send; activeCount counts only
            // sends that did not throw.
            totalCount++;

            client.sendPacket(new PTTPositionUpdate(false, 1, config.walker.longitude, config.walker.latitude));
            activeCount++;
        }  catch (PTTRemoteException e) {
            System.out.println("[" + client.getUserId() + "]  ### ERROR: sending position update ### ");
            e.printStackTrace();
            otherCount++;
        }
    }

    @Override
    protected void cancel() {
        // nothing to do here
    }
}
