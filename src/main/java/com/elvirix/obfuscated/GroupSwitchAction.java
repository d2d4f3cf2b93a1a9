/*
 * Action whose step asks the client to switch to a random group, with its next run drawn uniformly
 * within the next five minutes.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

// timed action
class GroupSwitchAction extends TimedAction {
	final VoipClient client;

	GroupSwitchAction(VoipClient client, String name, Timer timer, VoipClient host, State state) {
		super(name, timer, host, state);
		this.client = client;
	}
	
	@Override
	public State getNextState() {
		return client.sendGroupSwitch();
	}
	
	@Override
	public long getNextRunTime() {
		return System.currentTimeMillis() + (long)(Math.random() * 5 * 60 * 1000);
	}
}
