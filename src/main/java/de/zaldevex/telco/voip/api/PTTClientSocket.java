/*
 * Client side of a PTT server connection built on PTTSocket. The handshake helpers read the
 * greeting (storing the client id), log in, and sync clocks. A KeepAliveThread calls timedout
 * after an idle period; the first call sends a keep-alive request and starts UDP wakeups every 250
 * ms on a shared Timer. Queuing that request sets timedOut and shortens the idle timeout. Any
 * packet read clears timedOut and restores the normal interval, but a second timeout while
 * timedOut is still set closes the socket.
 */
package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.BufferedInputLite;
import com.elvirix.obfuscated.DataException;
import com.elvirix.obfuscated.EndOfDataException;
import com.elvirix.obfuscated.KeepAliveThread;
import com.elvirix.obfuscated.TimeoutListener;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPacketFragment;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTSocket;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncAck;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;
import de.zaldevex.telco.voip.protocol.udp.UDPPacket;
import de.zaldevex.telco.voip.protocol.udp.UDPWakeUp;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * enhanced PTTSocket which handles communication with server. 
 * 
 *
 */
public class PTTClientSocket extends PTTSocket implements TimeoutListener 
{
	/**
	 * interval in milliseconds to check if UDPWakeup has been answered. 
	 */
	public static final int UDP_SOCKET_WAKEUP_TIMER_INTERVAL = 250;
	
	private static Log log = LogFactory.getLog(PTTClientSocket.class);

	private PTTPlatform platform;
	private int clientVersion;
	private PTTClientType clientType;
	private String deviceTypeInfo = null;
	/**
	 * time offset between server and client
	 */
	private long timeDiffMs;
	private long wakeUpStartTime;
	
	/**
	 * The server can change this interval with configure code 0, giving the value in seconds.
	 */
	private int keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE;	// keepAlive in milliseconds
	/**
	 * Deadline for a reply: wakeups stop once their delay reaches this value, and queued requests
	 * lower the idle timeout to it.
	 */
	private int maxDelayTimeout = PTTProtocol.PTT_MAX_DELAY + PTTProtocol.MAX_VOICE_DELAY;
	private int voiceIdleTimeout = PTTProtocol.MAX_VOICE_DELAY;
	/**
	 * Timeout currently set on the keep-alive thread; setIdleTimeoutValue keeps it in step, and a
	 * replacement thread is started with it.
	 */
	private int currentIdleTimeout = keepAliveInterval;

	private KeepAliveThread keepAliveThread=null;
	/**
	 * Set by the first close, so later calls only interrupt the keep-alive thread again.
	 */
	private boolean closing = false;
	private boolean debugLogging = false;

	/**
	 * Taken from the server greeting; it stays 0 until readGreetingMessage succeeds, and each UDP
	 * wakeup carries it.
	 */
	private int clientId;

	/**
	 * timertask which schedule to send wakeup when no response has arrived.
	 */
	private TimerTask wakeUpTask;
	/**
	 * set while a KeepAliveRequest is unanswered; a UDP wakeup is sent
	 * as long as it stays set. Cleared when a packet arrives.
	 */
	private volatile boolean timedOut = false;
	/** 
	 * timer is used to trigger sending UDPWakeup if 
	 * no KeepAliveRequest has been answered.  
	 */
	private Timer timer = new Timer();

	public PTTClientSocket(PTTNetSocket socket, PTTPlatform platform, int clientVersion,
			PTTClientType clientType) throws IOException 
	{
		super(socket);
		
		this.platform = platform;
		if (platform == null)
			this.platform = PTTPlatform.PLATTFORM_UNKNOWN;

		this.clientVersion = clientVersion;

		this.clientType = clientType;
		if (clientType == null)
			this.clientType = PTTClientType.UNKNOWN_CLIENT;

		// Idle monitoring starts at once with the moderate interval, before any handshake.
		startKeepAliveThread();
	}
	
	private void startKeepAliveThread()
	{
		// A previous thread that is still running is interrupted before it is replaced.
		if ( keepAliveThread!=null && keepAliveThread.isAlive() )
			this.keepAliveThread.interrupt();
	
		keepAliveThread = new KeepAliveThread(currentIdleTimeout, this);
		keepAliveThread.setName("KeepAliveThread");
		log.info("KeepAliveThread started with interval of "+currentIdleTimeout+"ms");
		keepAliveThread.start();
	}

	@Override
	public void onFragmentSent(PTTPacketFragment fragment) {
		if (debugLogging)
			log.debug("onFragmentSent: " + fragment.toString());

		// Sending resets the idle clock only in idle mode, when the timeout is longer than
		// maxDelayTimeout, so outgoing traffic cannot postpone a timeout while a reply is awaited.
		if (currentIdleTimeout > maxDelayTimeout) {
			keepAliveThread.touch();
			if (debugLogging)
				log.debug("onFragmentSent: timeout restart, "+keepAliveThread.getIdleMs()+"ms");
			// A thread that has stopped is replaced unless getIdleMs reports 0.
			if (!keepAliveThread.isAlive() && keepAliveThread.getIdleMs() > 0) {
				log.fatal("KeepAliveThread is dead, restarting.");
				
				startKeepAliveThread();
			}
		}
	
	}

	/**
	 * process packet which has been received 
	 * @see de.zaldevex.telco.voip.protocol.PTTSocket#onPacketRead(de.zaldevex.telco.voip.protocol.PTTPacket)
	 */
	@Override
	public void onPacketRead(PTTPacket packet) {
		if (debugLogging)
			log.debug("onPacketRead: " + packet.toString());

		if (packet instanceof PTTConfigureParameter) {
			PTTConfigureParameter parameter = (PTTConfigureParameter) packet;
			// Code 0 carries the keep-alive interval in seconds: "30" gives 30000 ms, and "-1"
			// restores the moderate default. A value that is not a number makes parseInt throw
			// NumberFormatException out of this method.
			if (parameter.getConfigureCode() == 0) {
				if (parameter.getValue() != null) {
						if (parameter.getValue().equals("-1"))
							keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE;
						else
							keepAliveInterval = Integer.parseInt(parameter.getValue()) * 1000;
						timedOut = false;
						setIdleTimeoutValue(keepAliveInterval);
						log.info("onPacketRead: set idle timeout value to "+keepAliveInterval+"ms (PTTConfigureParameter)");
				}
			}
		}
		else if ( packet instanceof PTTKeepAliveRequest)
			{
			timedOut = false;
			setIdleTimeoutValue(keepAliveInterval);
			}

		// Any other packet read while a reply is awaited also counts as a reply and returns the
		// socket to idle mode.
		if (timedOut)
		{
			timedOut = false;
			setIdleTimeoutValue(keepAliveInterval);
			if (debugLogging)
				log.debug("onPacketRead: set KeepAlive timeout to idle mode: " + keepAliveThread.getIdleMs() + "ms");
		}
	}

	/**
	 * process packet which is to be send
	 * 
	 * @see de.zaldevex.telco.voip.protocol.PTTSocket#onPacketQueued(de.zaldevex.telco.voip.protocol.PTTPacket)
	 */
	@Override
	public void onPacketQueued(PTTPacket packet) {
		switch (packet.getCode()) 
		{
		// Marks a reply as awaited, which sendWakeUp and the next timedout call both check. A
		// timeout of exactly 5000 ms stays at 5000; any other drops to voiceIdleTimeout.
		case PTTProtocol.PTT_KEEPALIVE_REQUEST: {
				timedOut = true;
				if ( currentIdleTimeout==5000 )
					setIdleTimeoutValue(5000);
				else 
					setIdleTimeoutValue(voiceIdleTimeout);
				break;
			}

		case PTTProtocol.PTT_LOGIN_REQUEST:
		case PTTProtocol.PTT_STARTCALL_REQUEST:
		case PTTProtocol.PTT_GROUP_SWITCH_REQUEST:
		case PTTProtocol.PTT_SESSION_CREATE:
		case PTTProtocol.PTT_SWITCH_STATUS_REQUEST:
		case PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST:
		case PTTProtocol.PTT_SEARCH_GROUP_REQUEST:
		case PTTProtocol.PTT_GROUP_REQUEST:
		case PTTProtocol.PTT_SEARCH_USER_REQUEST: {
			// Requests that expect an answer shorten the idle timeout to maxDelayTimeout, but
			// never lengthen a timeout that is already shorter.
			if (currentIdleTimeout > maxDelayTimeout)
				setIdleTimeoutValue(maxDelayTimeout);
			break;
		}
		}
		if (debugLogging) {
			log.info("onPacketQueued: " + packet.toString()+", timeout value: "+currentIdleTimeout+"ms");
		}
	}

	/**
	 * shut down client connection
	 */
	@Override
	public void close() {
		// On a repeated close, super.close is not run again; the keep-alive thread is only
		// interrupted.
		if (closing)
		{
			log.warn("Socket already closing down...");
			keepAliveThread.interrupt();
		}
		else
		{
			closing=true;
			
			try
			{
				// Clearing timedOut makes a wakeup that is still running cancel itself, and
				// timer.cancel drops any wakeups that are scheduled.
				timedOut=false;
				this.keepAliveThread.setIdleTimeout(0L);
				this.keepAliveThread.interrupt();
				timer.cancel();
			}
			catch (Exception e)
			{
				log.error("close",e);
			}		
			
			log.warn("Socket to be closed: Disconnect in write thread");
			super.close();
			log.warn("Socket closed: Disconnect in write thread");
		}
	}

	public void setDeviceTypeInformation(String string) {
		this.deviceTypeInfo = string;
	}
	



	/**
	 * Resets the idle clock, so the new timeout counts from this call, and replaces the keep-alive
	 * thread if it has stopped.
	 */
	public void setIdleTimeoutValue(int msTimeout) {
		keepAliveThread.setIdleTimeout(msTimeout);
		currentIdleTimeout = msTimeout;
		keepAliveThread.touch();
		if (!keepAliveThread.isAlive() && keepAliveThread.getIdleMs() > 0) 
		{
			log.fatal("KeepAliveThread is dead, restarting.");
			startKeepAliveThread();
		}
	}

	public boolean isTimedout() {
		return timedOut;
	}

	/**
	 * KeepAliveRequest response is too late
	 */
	@Override
	public void timedout() {
		// A call while no reply is awaited sends a keep-alive probe and starts wakeups. A call
		// while timedOut is still set means the probe got no answer: the IOException thrown for it
		// is caught below, which closes the socket, just as a failed send does.
		try {
			if (!keepAliveThread.isAlive() && keepAliveThread.getIdleMs() > 0) {
				log.error("KeepAliveThread is dead, restarting");
				startKeepAliveThread();
				return;
			}
			if (timedOut) 
			{
				// a keep-alive request was already sent, and no response has
				// arrived -> fail
				timedOut = false;
				throw new IOException("PTT Timeout by PTT_KEEPALIVE_REQUEST probe");
			} 
			else {
				log.debug("PTT_KEEPALIVE_REQUEST will be send");
				sendPacket(new PTTKeepAliveRequest());
				scheduleWakeUp();
			}
		} catch (IOException e) {
			log.error("Connection lost detected by timeout PTT_KEEPALIVE_REQUEST ran into IOException: "+e.getMessage());
			close();
		}
	}

	/**
	 * Sends one wakeup at once, then repeats on the timer. wakeUpStartTime is reset here so each
	 * probe's wakeups report their delay from that probe's start.
	 */
	private void scheduleWakeUp() {
		
		// a UDP-wakeup is sent every 250ms.
		long interval = UDP_SOCKET_WAKEUP_TIMER_INTERVAL;
		wakeUpStartTime = System.currentTimeMillis();
		sendWakeUp();
		wakeUpTask = new TimerTask() {

			@Override
			public void run() {
				sendWakeUp();
			}
		};
		// send wakeup every UDP_SOCKET_WAKEUP_TIMER_INTERVAL ms
		timer.schedule(wakeUpTask, interval, interval);
	}

	/* 
	 * Sends a UDP wakeup while the keep-alive request is unanswered;
	 * stops once it has been answered or the maximum delay is reached.
	 */
	synchronized final void sendWakeUp() {
		if (!timedOut) {
			if (debugLogging)
				log.debug("response on UDPWakeUp arrived already");
			cancelWakeUp();
		} else {
			if (debugLogging)
				log.info("sending socket wakeup on UDP");

			UDPWakeUp udpWakeUp = new UDPWakeUp(getClientId());
			// The elapsed time since the probe began: the first wakeup carries about 0, and the
			// third timer run carries about 750.
			udpWakeUp.requestId=(int)(System.currentTimeMillis()-wakeUpStartTime);
			if (debugLogging)
				log.debug("packetDelay: "+udpWakeUp.requestId +"ms");
			
			try {
				this.sendPacket(udpWakeUp);
			} catch (Exception e) {
				log.warn("UDP", e);
			}

			// Wakeups stop when the delay reaches maxDelayTimeout, even without a reply; the
			// wakeup that reached it has already been sent.
			if ( udpWakeUp.requestId >= maxDelayTimeout )
			{
				log.info("UDP wakeup stopped, PTTKeepAliveRequest wasn't answered in time");			
				cancelWakeUp();
			}
		}
	}

	/**
	 * Cancels only the task, so the shared timer stays usable for the next probe.
	 */
	private synchronized void cancelWakeUp() {
		if (wakeUpTask != null) {
			wakeUpTask.cancel();
			wakeUpTask = null;
		}
	}	

	/**
	 * wraps the input stream into a buffered stream.
	 */
	public synchronized void allowBufferedInput()
	{
		// Wraps the current stream in a buffer of 4048 bytes and replaces the superclass's in
		// field with it.
		super.in=new BufferedInputLite(in,4048);
	}

	public synchronized PTTServerGreeting readGreetingMessage() throws IOException, DataException,EndOfDataException
	{
		PTTPacket packet = readPacket();
		// The first packet must have code 0, the greeting; any other code is rejected as a
		// protocol error.
		if (packet.getCode() == 0)
		{
			PTTServerGreeting greeting = (PTTServerGreeting) packet;
			clientId = greeting.getClientId();
			return greeting;
		}
		else
			throw new DataException("Protocol error. Server did not send PTT_HELLO");
	}
	
	/**
	 * Platform, version, type and device info come from the constructor and
	 * setDeviceTypeInformation, so device info must be set before this call. The reply is read
	 * inline and must have code 2, or a DataException is thrown.
	 */
	public synchronized PTTLoginResponse sendLogin(final String userId,final String password,final String codecId,final String clientLat,final int clientGpsAccuracy,final int clientCurrentLanguage,final long lastTimestamp,long kickClientId) throws IOException, DataException, EndOfDataException
	{
		final PTTLoginRequest request=new PTTLoginRequest(userId,password,codecId,clientLat,clientGpsAccuracy,clientCurrentLanguage);
		request.setClientInfo(platform, clientVersion, clientType, deviceTypeInfo);
		request.setLastTimestamp(lastTimestamp);
		request.setKickClientId(kickClientId);

		log.info("sending login: "+request.toString());
		sendPacket(request);
		
		final PTTPacket response=readPacket(); 
		if (response.getCode()!=2)
			throw new DataException("Unexpected login response. got code: "+response.getCode());
		
		return (PTTLoginResponse)response;
	}

	@Override
	public void onFragmentRead(PTTPacketFragment fragment) {
		
	}


	public int getClientId() {
		return clientId;
	}

	public void setUdpPort(int port) throws IOException {
		socket.setUdpPort(port);
	}

	public void sendPacket(UDPPacket packet) throws IllegalStateException, IOException {
			socket.sendUdpPacket(packet.serialize());
	}

	public long getTimeDiffMs() {
		return timeDiffMs;
	}

	/**
	 * Computes server clock minus client clock, taking the server time as sampled halfway through
	 * the round trip. For example, a request sent at 1000 with a reply after 200 ms and server
	 * time 5100 gives 5100 - (1000 + 100) = 4000.
	 */
	public long doTimesync() throws IOException,DataException {
		// the accepted round-trip time starts at 500 ms and doubles on each retry, up to 8000 ms
		long maxTimeMs=500;
		// There are six attempts in all, with limits of 500, 1000, 2000, 4000, 8000 and 8000 ms; a
		// reply that is too slow is discarded and a new request is sent.
		for (long retries=0;retries<6;retries++)
		{
			sendPacket(new PTTTimesyncRequest());
			
			// The send time is taken after sendPacket returns, so the time spent sending is not
			// counted in the round trip.
			final long sendTime=System.currentTimeMillis();
			final PTTPacket packet=readPacket();
			if (packet.getCode()!=8)
				throw new DataException("Try to read PTT_TIMESYNC_RESPONSE (code 8). got: "+packet.getCode());
			
			PTTTimesyncResponse response=(PTTTimesyncResponse)packet;

			
			final long interval=System.currentTimeMillis()-sendTime; 
			// The round trip must be strictly below the limit; one of exactly 500 ms fails the
			// first attempt.
			if (interval<maxTimeMs)
			{
				timeDiffMs=response.getServerTime()-(sendTime+(interval/2));
				// The measured round trip is reported back to the server in the ack.
				sendPacket(new PTTTimesyncAck(interval)); 
				return timeDiffMs;
			}
			maxTimeMs=Math.min(maxTimeMs*2,8000);
		}
		throw new DataException("Timesync cannot be acquired. Too many re-tries (very bad connection). Aborting.");
	}	

}
