package com.elvirix.obfuscated;

/**
 * Told by {@link KeepAliveThread} when its idle time has passed without a touch.
 */
public interface TimeoutListener {
	public void timedout();
}
