package de.zaldevex.telco.util;

/**
 * Stop watch for {@link Sort#main}: starts when created or on {@link #start()}, and prints the time
 * elapsed since then.
 */
public class Benchmark {
	private long startNanos;

	public Benchmark() {
		start();
	}

	public void start() {
		startNanos = System.nanoTime();
	}

	@Override
	public String toString() {
		return ((System.nanoTime() - startNanos) / 1000) + " µs";
	}
}
