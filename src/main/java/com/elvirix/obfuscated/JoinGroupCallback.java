package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.stresstest.StressTest;

/**
 * Will be called when performing group join
 * and when request has failed
 */
@SuppressWarnings("ALL")
public final class JoinGroupCallback implements UpdateGroupCallback {

    /**
     * Will be called when a request failed
     * @param status    status of group list response
     * @param opcode    operation code of request
     * @param message   message of the failure
     */
    @Override
    public void onRequestFailed(int status, int opcode, String message) {
        System.out.println("request failed: " + message);
    }

    /**
     * Is called when a group update response is received.
     * @param status Status of join.
     */
    @Override
    public void onUpdateGroupResponse(int status) {
        // Only status 0 counts as success. Statuses 1 and 2 are only printed, and any other status
        // is ignored.
        switch (status) {
            case 0:
                // The increment and notifyAll must hold groupMonitor, because notifyAll outside
                // the monitor throws IllegalMonitorStateException and waiters could miss the new
                // count.
                synchronized (StressTest.groupMonitor) {
                    StressTest.createdGroupCount++;
                    StressTest.groupMonitor.notifyAll();
                }
                break;
            case 1:
                System.out.println("Cant join directly. Group Admin/Owner will be notified.");
                break;
            case 2:
                System.out.println("Joining group failed. Rejected");
                break;
            default:
                break;
        }
    }
}
