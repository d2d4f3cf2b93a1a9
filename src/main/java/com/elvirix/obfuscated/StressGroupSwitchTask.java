package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Switches the client to a random group at a rate derived from groupSwitchRate and the number of
 * active clients in the current group, and verifies the group member lists reported by the api.
 * At groupSwitchRate==0, no group switch is scheduled.
 */
public class StressGroupSwitchTask extends ScheduledAction implements ClientListListener, SwitchGroupCallback
{
    private J2SEClient client;
    private StressConfig config;
    private int requestedGroupId;

    public StressGroupSwitchTask(StressConfig config, J2SEClient client) {
        this.config = config;
        this.client = client;

        // Listens to both controllers: member changes trigger verification, and group events
        // update the StressTest group mapping.
        client.getClientListController().addListener(this);
        client.getGroupListController().addListener(this);
    }

    @Override
    protected long computeNextRun(long lastRunTime) {
        // A rate of 0 pushes the next run to Long.MAX_VALUE, so no switch is ever scheduled.
        if(config.groupSwitchRate!=0) {
            // The interval grows with the number of active clients in the current group. For
            // example, rate 0.5 with 4 active clients gives 1000 / 0.5 * 4 = 8000 ms before jitter
            // 0.2 is applied. With 0 active clients the interval is 0 and the next run is now.
            return System.currentTimeMillis() + StressConfig.jitter(
                (long) (1000.0 / config.groupSwitchRate * client.getClientListController().getNumberOfActiveClients(client.getGroupId())),
                    0.2);
        } else {
            return Long.MAX_VALUE;
        }
    }


    @Override
    protected void performAction() {
        // Any running group call is stopped before the group is left.
        client.stopGroupCall();
        
        int size = StressTest.groupIds.size();
        // The index lies in [0, size). StressTest.groupIds must not be empty, or get(0) throws.
        int n = (int)(Math.random() * size);
        
        int groupId = StressTest.groupIds.get(n).intValue();

        // This uses the same lock as the switch response callbacks, so counting here and there
        // does not interleave.
        synchronized (this) {
            totalCount++;
            requestedGroupId = groupId;

            client.getGroupListController().switchGroup(groupId, this);

            LOG.warn("[" + client.getUserId() + "] user " + client.getUserId() + " switched to group " + groupId);
        }
    }

    @Override
    protected void cancel() {
        // nothing to do here
    }
    
    /**
     * Compares the group members returned by the api with the members registered in the stress test
     * and logs every difference.
     */
    private synchronized void verifyGroupMembers(int groupId)
    {
        ClientListController controller = client.getClientListController();
        boolean mismatchFound = false;

        //
        //  retrieve member list via api
        //
        
        Vector apiGroupMembers = controller.getAllClients(groupId, false);
        Vector apiUserIds = new Vector();
        
        
        //
        // retrieve own list from unit test
        // 
        
        Vector unitUserIds = StressTest.findUsersByGroup(groupId);
        
        LOG.warn("[" + client.getUserId() + "] group " + groupId + " members according to unit test: [" + StringUtils.join(unitUserIds, ", ") + "]");
        
        
        //
        // comparison
        //
        
        Iterator iter = apiGroupMembers.iterator();
        
        while (iter.hasNext()) {
            ClientData data = (ClientData) iter.next();
            if (data == null) {
                // mismatchFound is set on every mismatch, not on success.
                mismatchFound = true;
                LOG.error("[" + client.getUserId() + "] Stresstest failed: api list of group members contains null value");
                continue;
            }
            
            apiUserIds.add(Integer.valueOf(data.getUserId()));
            
            // Each match removes one entry from the unit list. An api userId that appears more
            // often than in the unit list is therefore reported as additional.
            if (unitUserIds.contains(data.getUserId()) ) {
                unitUserIds.remove(unitUserIds.indexOf(Integer.valueOf(data.getUserId())));
            } else {
                mismatchFound = true;
                LOG.error("[" + client.getUserId() + "] Stresstest failed: api list of group members has additional userId " + data.getUserId());
            }

        }
        
        LOG.warn("[" + client.getUserId() + "] group " + groupId + " members according to api: [" + StringUtils.join(apiUserIds, ", ") + "]");
        
        // Entries left in the unit list were not reported by the api.
        if (!unitUserIds.isEmpty()) {
            iter = unitUserIds.iterator();
            while (iter.hasNext()) {
                Integer userId = (Integer) iter.next();
                if (userId == null) {
                    mismatchFound = true;
                    LOG.error("[" + client.getUserId() + "] Stresstest failed: unit list of group members contains null value");
                    continue;
                }
                
                // the current user itself is not reported as missing
                if (userId.intValue() == client.getUserId()) {
                    continue;
                }
                
                mismatchFound = true;
                LOG.error("[" + client.getUserId() + "] Stresstest failed: api list of group members is missing userId " + userId);
            }
        }
        
        // joinedCount counts every verification; pendingCount counts those that found at least
        // one mismatch.
        joinedCount++;

        if (mismatchFound) {
            pendingCount ++;
        }
    }

    
    /* 
     * process callbacks from the api
     * 
     */
    
    @Override
    public void onGroupSwitchResponse(boolean confirmed)
    {
        synchronized (this) {
            // Wakes any thread waiting on this task for the switch outcome, whether confirmed or
            // rejected.
            notifyAll();
            
            if (confirmed) {
                // Records the requested group for this user. onActiveGroupSwitched records the
                // descriptor's group id.
                StressTest.putGroupMapping(client.getUserId(), requestedGroupId);
                activeCount++;
            } else {
                ownedCount++;
            }
        }
        
    }
    
    
    @Override
    public void onRequestFailed(int requestId, int errorCode, String message)
    {
        // Counted outside the lock, unlike the switch responses.
        otherCount++;
        LOG.error("[" + client.getUserId() + "] group switch request failed, requestId=" + requestId + ", errorCode=" + errorCode + ", errorDetails=" + message);
        
        synchronized (this) {
            notifyAll();
        }
    }
    

    @Override
    public void onClientAdded(Vector clients)
    {
        // Assumes a non-empty vector; an empty one makes get(0) throw.
        ClientData data = (ClientData) clients.get(0);
        LOG.error("onClientAdded: " + clients.size() + " added " + data.getUsername());

        LOG.warn("[" + client.getUserId() + "] onClientAdded");
        // Verification always uses the client's current group, not the group of the added clients.
        verifyGroupMembers(this.client.getGroupId());
    }
    

    @Override
    public void onClientRemoved(Vector clients)
    {
        ClientData data = (ClientData) clients.get(0);
        LOG.error("onClientRemoved: " + clients.size() + " changed " + data.getUsername());

        LOG.warn("[" + client.getUserId() + "] onClientRemoved");
        verifyGroupMembers(client.getGroupId());
    }
    

    @Override
    public void onClientChanged(Vector clients)
    {
        ClientData data = (ClientData) clients.get(0);
        LOG.error("onClientChanged: " + clients.size() + " changed " + data.getUsername());

        LOG.warn("[" + client.getUserId() + "] onClientChanged");
        verifyGroupMembers(client.getGroupId());
    }
    
    
    @Override
    public void onActiveGroupSwitched(GroupDescriptor descriptor)
    {
        LOG.warn("[" + client.getUserId() + "] onActiveGroupSwitched to " + descriptor.getGroupId());
        
        // Keeps the stress test's user-to-group mapping in line with the group the api reports as
        // active.
        StressTest.putGroupMapping(client.getUserId(), descriptor.getGroupId());
    }
    
    

    
    @Override
    public void onGroupChanged(GroupDescriptor groupDescriptor)
    {
        LOG.warn("[" + client.getUserId() + "] onGroupChanged");
    }
    

    
    @Override
    public void onGroupOnlineUsersChanged(GroupDescriptor groupDescriptor)
    {
        LOG.warn("[" + client.getUserId() + "] onGroupOnlineUsersChanged");
        
        groupDescriptor.getGroupId();
        
        client.getGroupId();
    }
    
}
