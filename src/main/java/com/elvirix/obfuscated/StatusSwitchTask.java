package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Arrays;
import java.util.Iterator;

/**
 * switches from online to "In Bearbeitung" to "Bestaetigt" every few minutes.
 */
public class StatusSwitchTask extends ScheduledAction
{
    private J2SEClient client;
    /**
     * A status id stays -1 if no status of that exact name is in the client's list.
     */
    private int confirmedStatusId = -1;
    private int inProgressStatusId = -1;
    private int onlineStatusId = -1;

    private long shortInterval = 1;
    private long longInterval = 1;
    private long currentInterval = 1;
    private StressConfig config;

    public StatusSwitchTask(StressConfig config, J2SEClient client){
        this.config = config;
        this.client = client;
    }

    @Override
    protected long computeNextRun(long lastRunTime) {
        // Intervals are in minutes. currentInterval is set by the previous switch, so the wait
        // after entering "In Bearbeitung" uses shortInterval. Jitter 0.5 is applied to the
        // interval.
        return lastRunTime + StressConfig.jitter(currentInterval * 60000L, 0.5);
    }

    @Override
    protected void performAction() {
        totalCount++;

        // The ids come from the status list that the server sends at login, after this task is built.
        if (onlineStatusId == -1 || inProgressStatusId == -1 || confirmedStatusId == -1) {
            Iterator<StatusDescriptor> iterator = Arrays.asList(client.getStatusList()).iterator();
            while (iterator.hasNext()) {
                StatusDescriptor desc = iterator.next();
                if (desc.name.compareTo("Bestaetigt") == 0) {
                    confirmedStatusId = desc.statusId;
                }
                if (desc.name.compareTo("In Bearbeitung") == 0) {
                    inProgressStatusId = desc.statusId;
                }
                if (desc.name.compareTo("Online") == 0) {
                    onlineStatusId = desc.statusId;
                }
            }
        }

        // The cycle runs Online, then "In Bearbeitung", then "Bestaetigt". Any other status,
        // including "Bestaetigt", leads back to Online.
        if (client.getStatusId() == onlineStatusId) {
            currentInterval = shortInterval;
            client.switchStatus(inProgressStatusId);
            
        } else if (client.getStatusId() == inProgressStatusId) {
            currentInterval = longInterval;
            client.switchStatus(confirmedStatusId);
            
        } else {
            currentInterval = longInterval;
            client.switchStatus(onlineStatusId);
        }
    }

    @Override
    protected void cancel() {
        // nothing to do here
    }
}
