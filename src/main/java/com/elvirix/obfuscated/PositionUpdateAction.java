/*
 * Action whose step sends a position update and keeps the client's current state, with its next
 * run drawn uniformly within five minutes, for example 150000 ms ahead.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class PositionUpdateAction extends TimedAction {
	final VoipClient client;

	PositionUpdateAction(VoipClient client, String name, Timer timer, VoipClient host, State state) {
		super(name, timer, host, state);
		this.client = client;
	}
	
	@Override
	public State getNextState() {
		return client.sendPositionUpdate();
	}
	
	@Override
	public long getNextRunTime() {
		return System.currentTimeMillis() + (long)(Math.random() * 5 * 60 * 1000);
	}
}
