package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;

class CreateGroupCallback implements UpdateGroupCallback {
    final AdminClient owner;

    CreateGroupCallback(final AdminClient owner) {
        this.owner = owner;
    }

    /**
     * Will be called when a request failed
     * @param status    status of group list response
     * @param opcode    operation code of request
     * @param message   message of the failure
     */
    @Override
    public void onRequestFailed(int status, int opcode, String message) {
        // Failures are printed and not counted, so they do not advance the wait in
        // createTemporaryGroups.
        System.out.println("request failed: " + message);
    }

    @Override
    public void onUpdateGroupResponse(int response) {
        // Only response 0 counts a created group and wakes the waiter. Responses 1 and 2 are only
        // printed, and others are ignored.
        switch (response) {
            case 0:
                // Must use owner.lock, the monitor createTemporaryGroups waits on, or the waiter
                // would not be woken.
                synchronized (owner.lock) {
                    owner.createdGroups++;
                    owner.lock.notifyAll();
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
