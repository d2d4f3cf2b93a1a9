package com.elvirix.obfuscated;

import java.util.Timer;

class ConnectTask extends Action {

	final VoipClient2 client;

	ConnectTask(VoipClient2 whichClient, String comment, Timer timer, VoipClient2 client, ClientState parentState) {
		super(comment, timer, client, parentState);
		this.client = whichClient;
	}

	@Override
	public ClientState getNextState() {
		return client.connect();
	}

	@Override
	public long getNextRunTime() {
		return System.currentTimeMillis() + (long) (Math.random() * 30000);
	}
}
