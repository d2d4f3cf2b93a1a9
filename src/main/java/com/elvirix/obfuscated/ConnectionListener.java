/*
 * Callback through which a BlockingVoipClient tells its owner that it has a packet to process.
 */
package com.elvirix.obfuscated;

public interface ConnectionListener {
	public void onClientReady(BlockingVoipClient connection);
}
