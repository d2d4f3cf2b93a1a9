package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;

/**
 * Scheduled action that periodically cuts the client's connection socket.
 *
 */
public class SocketWatchdog extends ScheduledAction
{
	private StressConfig backoff;
	private J2SEClient client;
	private double delayFactor = 0.8;

	public SocketWatchdog(StressConfig backoff, J2SEClient client)
	{
		this.backoff = backoff;
		this.client = client;
	}

	@Override
	protected long computeNextRun(long timeMillis)
	{
		// Next run about 48 seconds (0.8 of a minute) after the last, that interval jittered with
		// factor 0.8. The given time is unused.
		return lastRunTime + StressConfig.jitter((long) (delayFactor * (60 * 1000)), 0.8);
	}

	@Override
	protected void cancel()
	{

	}

	@Override
	protected void performAction()
	{
		totalCount++;
		LOG.warn("[" + client.getUserId() +  "] cutting connection socket");
		client.getSocket().close();
		activeCount++;
	}

}
