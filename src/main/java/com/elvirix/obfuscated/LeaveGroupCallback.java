/*
 * Reports the outcome of leaving a group on the CLI and, when asked and still connected, follows
 * up with a group switch request for group 0. Request failures are only logged.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

public class LeaveGroupCallback implements UpdateMyGroupCallback {

	final PTTCli cli;
	final MyGroup group;
	final boolean switchToDefault;

	public LeaveGroupCallback(PTTCli cli, MyGroup group, boolean switchToDefault) {
		this.cli = cli;
		this.group = group;
		this.switchToDefault = switchToDefault;
	}

	@Override
	public void onRequestFailed(int requestId, int errorCode, String message) {
		PTTCli.log.error("request failed (" + errorCode + "):" + message);
	}

	@Override
	public void onUpdateMyGroupResponse(int result) {
		// A result of 1 is the only error; anything else counts as left.
		if (result == 1) {
			cli.io.writeLine("Error: cant leave group (code: " + result + "): " + group);
		} else {
			cli.io.writeLine("Left group: " + group.group.getGroupName());
			// The connection check skips the switch request when the client is offline; a failed
			// send is logged, not rethrown.
			if (switchToDefault && cli.client.isConnected()) {
				// back into the NULL group
				try {
					this.cli.client.sendPacket(new PTTGroupSwitchRequest(0));
				} catch (PTTRemoteException e) {
					PTTCli.log.error("cant join the NULL group", e);
				}
			}
		}
	}

}
