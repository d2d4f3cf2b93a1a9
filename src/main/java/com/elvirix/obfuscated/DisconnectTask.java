/*
 * Action whose step calls disconnect on whichClient, rescheduling between five and fifteen minutes
 * out.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class DisconnectTask extends Action {

	final BlockingVoipClient client;

	DisconnectTask(BlockingVoipClient whichClient, String comment, Timer timer, BlockingVoipClient client, ClientState parentState) {
		super(comment, timer, client, parentState);
		this.client = whichClient;
	}

	@Override
	public ClientState getNextState() {
		return client.disconnect();
	}

	@Override
	public long getNextRunTime() {
		// A 300000 ms base plus up to 600000 ms; random 0.5 gives 600000 ms, ten minutes.
		return System.currentTimeMillis() + 300000L + (long) (Math.random() * 10.0 * 60000.0);
	}
}
