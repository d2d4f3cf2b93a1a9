package com.elvirix.obfuscated;

public interface ConnectionListener {
	public void onClientReady(VoipClient2 connection);
}
