/*
 * Action whose step opens the client's connection and whose next run falls at a uniformly random
 * moment within four minutes of now.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

// timed action
class ConnectAction extends TimedAction {
	final VoipClient client;

	ConnectAction(VoipClient client, String name, Timer timer, VoipClient host, State state) {
		super(name, timer, host, state);
		this.client = client;
	}
	
	@Override
	public State getNextState() {
		return client.connect();
	}
	
	@Override
	public long getNextRunTime() {
		return System.currentTimeMillis() + (long)(Math.random() * 4 * 60 * 1000);
	}
}
