/*
 * Action whose step calls connect on whichClient and whose next run falls a random 0 to under 30
 * seconds later.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class ConnectTask extends Action {

	final BlockingVoipClient client;

	ConnectTask(BlockingVoipClient whichClient, String comment, Timer timer, BlockingVoipClient client, ClientState parentState) {
		super(comment, timer, client, parentState);
		this.client = whichClient;
	}

	@Override
	public ClientState getNextState() {
		return client.connect();
	}

	@Override
	public long getNextRunTime() {
		// For example, random 0.5 gives now plus 15000 ms.
		return System.currentTimeMillis() + (long) (Math.random() * 30000);
	}
}
