/*
 * Receives the server's answer to a group request for StressTestAdmin. Status 0 increments
 * admin.createdGroups under admin.lock and wakes the waiting createTemporaryGroups. Statuses 1 and
 * 2 and failures are only printed, and other values are ignored, so they never raise the count.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;

class GroupJoinCallback implements UpdateGroupCallback {
	final StressTestAdmin admin;
	
	GroupJoinCallback(StressTestAdmin admin){
		this.admin = admin;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
		System.out.println("request failed: " + errorMessage);
	}

	@Override
	public void onUpdateGroupResponse(int status) {
		switch (status)
		{
			case 0: // accepted
				synchronized(admin.lock){
					admin.createdGroups++;
					admin.lock.notifyAll();
				}
				
				break;
				
			case 1:
				System.out.println("Cant join directly. Group Admin/Owner will be notified.");
				break;
			
			case 2:
				System.out.println("Joining group failed. Rejected");
				break;
		}
	}
	
}
