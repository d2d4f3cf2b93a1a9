/*
 * Runs AwesomeTest.cleanup on its own thread, doing nothing else.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

public final class CleanupThread extends Thread {
	
	@Override
	public void run(){
		AwesomeTest.cleanup();
	}

}
