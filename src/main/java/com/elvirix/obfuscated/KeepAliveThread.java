package com.elvirix.obfuscated;

/**
 * Calls {@link TimeoutListener#timedout()} each time idleMs pass without a {@link #touch()}. The
 * thread ends when interrupted or when the idle time is set to 0.
 */
public class KeepAliveThread extends Thread {

	private final TimeoutListener listener;
	private volatile long idleMs;
	private volatile long lastTouch = System.currentTimeMillis();

	public KeepAliveThread(int idleMs, TimeoutListener listener) {
		this.idleMs = idleMs;
		this.listener = listener;
		setDaemon(true);
	}

	public void touch() {
		lastTouch = System.currentTimeMillis();
	}

	public long getIdleMs() {
		return idleMs;
	}

	public void setIdleTimeout(long idleMs) {
		this.idleMs = idleMs;
	}

	@Override
	public void run() {
		try {
			while (idleMs > 0) {
				long wait = lastTouch + idleMs - System.currentTimeMillis();
				if (wait > 0) {
					// short naps, so a new idle time or a touch takes effect soon
					Thread.sleep(Math.min(wait, 100));
				} else {
					touch();
					listener.timedout();
				}
			}
		} catch (InterruptedException e) {
			// ended by the socket
		}
	}
}
