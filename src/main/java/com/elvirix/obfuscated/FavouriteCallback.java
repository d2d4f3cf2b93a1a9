/*
 * Reports on the CLI whether setting or clearing a group's favourite flag succeeded; request
 * failures go to the PTTCli log instead.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

public class FavouriteCallback implements UpdateMyGroupCallback {

	final PTTCli cli;
	final MyGroup group;
	final boolean favourite;

	public FavouriteCallback(PTTCli cli, MyGroup group, boolean favourite) {
		this.cli = cli;
		this.group = group;
		this.favourite = favourite;
	}

	@Override
	public void onRequestFailed(int requestId, int errorCode, String message) {
		PTTCli.log.error("request failed (" + errorCode + "):" + message);
	}

	@Override
	public void onUpdateMyGroupResponse(int result) {
		// Only a result of 1 counts as an error; any other value is reported as success, worded by
		// the favourite flag.
		if (result == 1) {
			cli.io.writeLine("Error: cant update group (code: " + result + "): " + group);
		} else {
			if (favourite) {
				cli.io.writeLine("Set favourite on group: " + group.group.getGroupName());
			} else {
				cli.io.writeLine("UnSet favourite on group: " + group.group.getGroupName());
			}
		}
	}

}
