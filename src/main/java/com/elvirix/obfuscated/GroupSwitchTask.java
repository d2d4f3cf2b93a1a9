/*
 * Action whose step calls sendGroupSwitch on whichClient; the next run is a random delay below
 * five minutes.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class GroupSwitchTask extends Action {

	final BlockingVoipClient client;

	GroupSwitchTask(BlockingVoipClient whichClient, String comment, Timer timer, BlockingVoipClient client, ClientState parentState) {
		super(comment, timer, client, parentState);
		this.client = whichClient;
	}

	@Override
	public ClientState getNextState() {
		return client.sendGroupSwitch();
	}

	@Override
	public long getNextRunTime() {
		// The upper bound is 5 × 60000 = 300000 ms; for example, random 0.2 gives one minute.
		return System.currentTimeMillis() + (long) (Math.random() * 5.0 * 60000.0);
	}
}
