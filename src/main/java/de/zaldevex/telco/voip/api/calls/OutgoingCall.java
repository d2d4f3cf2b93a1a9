/*
 * Runs one outgoing push-to-talk call at a time. startCall checks its arguments, the recorder, any
 * pending server response and the connection. With UDP it then picks a client call id and
 * schedules repeated UDPStartCall packets, creates the recorder, sends a PTTStartCallRequest and
 * starts an EncodingThread that sends each recorded packet as PTTVoiceData. The server's answer
 * arrives in onStartCallResponse, which ends the UDP resends and any timeout. stopCall stops the
 * recorder, waits briefly for the encoder and sends the prepared PTTStopCall. pendingCallId and
 * answeredCallId together decide whether a response is still awaited, and the call-control methods
 * and timer callbacks synchronize on the instance.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTConnection;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.udp.UDPStartCall;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OutgoingCall implements PTTPropertyConstants {

	/**
	 * Period of the UDPStartCall resends; the first one runs 10 ms after scheduling.
	 */
	public static final int UDP_START_CALL_TIMER_INTERVAL = 100; // ms
	/**
	 * How long UDPStartCall resends continue before a timeout is scheduled. It is also the window
	 * in which a refusal with reason 2 triggers a server time resync.
	 */
	public static final int CLIENT_MAX_WAIT_TIME = 6000; // ms
	/**
	 * Extra wait after the resends end before onCallTimeout fails the call, so an unanswered call
	 * fails roughly 7000 ms after it started.
	 */
	public static final int MAX_UDP_LATENCY_TIME = 1000; // ms

	private static final Log log = LogFactory.getLog(OutgoingCall.class);

	private PTTConnection connection;
	private PTTConnector connector;
	private PlaybackController playbackController = null;
	private long callStartTime;
	private EncodingRecorder recorder;
	private PTTStartCallRequest startCallRequest;

	/**
	 * Built right after the start request is sent and null until then. This lets startCall's
	 * failure path send a stop only when a request actually went out.
	 */
	private volatile PTTStopCall stopCallPacket;
	/**
	 * True only while createRecorder runs. stopCall checks it and defers itself instead of
	 * stopping a half-built recorder.
	 */
	private volatile boolean recorderStarting;
	private TimerTask stopCallTask;

	public boolean sendingPayload; // set whenever any payload has been sent
									// (even the first one)

	private Timer timer = new Timer("OutgoingCall Timer");
	private TimerTask udpTimerTask = null;
	private TimerTask timeoutTask = null;
	private long serverStartTime = 0; // server time when the start call
										// request was sent

	private volatile int pendingCallId = -1; // the callId as long as we are
												// awaiting a response to the
												// startCall or do not have
												// received it at all
	private volatile int answeredCallId = -1; // the clientCallId of the last
												// received response. used to
												// determine whether we are
												// awaiting a response or not

	private int clientCallId = -1; // callId of the current call, -1 without
									// UDP
	private int callIdCounter = 0; // counter incremented for every startCall

	/**
	 * A new thread is created on every successful startCall, replacing the reference to the
	 * previous one.
	 */
	private EncodingThread encodingThread = null;
	/**
	 * Set only when startCall receives a StoredObject. It receives a copy of every sent voice
	 * packet and is removed from the history when the call fails.
	 */
	private IncomingCallData outgoingCallData = null;

	/**
	 * Separate timer for deferred stopCall retries, so cancelling it leaves the main timer and its
	 * tasks untouched.
	 */
	private Timer stopCallTimer = null;

	public OutgoingCall(PTTConnector connector) {
		super();

		if (connector == null) {
			throw new IllegalArgumentException("connector is null");
		}

		this.connector = connector;
	}

	public OutgoingCall(PTTConnector connector,
			PlaybackController callStartData) {
		super();

		if (connector == null) {
			throw new IllegalArgumentException("connector is null");
		}

		this.connector = connector;
		playbackController = callStartData;
	}

	public boolean isRecorderActive() {
		return recorder != null;
	}

	/**
	 * creates and starts the recorder and sends the start call request
	 * 
	 * @return true if the recorder was started
	 */
	private boolean startRecorder(PTTConnection connection, int type,
			int userId, int sessionId, int callId, String speaker)
			throws IOException {
		log.debug("API OutgoingCall.startRecorder");
		// Normalizes the targets by type. Type 0 clears sessionId and keeps userId only from
		// server major version 3. Type 1 needs userId, type 2 clears both, and type 3 needs
		// sessionId. Example: type 2 with userId 5 and sessionId 9 ends with both at -1, so the
		// request gets neither receivers nor a session id.
		switch (type) {
		case 0:
			// before server v3 the userId must be -1
			if (PTTVersion.SERVER_VERSION.getVersionMajor() < 3) {
				userId = -1;
			}
			sessionId = -1;
			break;

		case 1:
			if (userId < 0) {
				throw new IllegalArgumentException();
			}
			sessionId = -1;
			break;

		case 2:
			userId = -1;
			sessionId = -1;
			break;

		case 3:
			if (sessionId < 0) {
				throw new IllegalArgumentException();
			}
			userId = -1;
			break;

		default:
			throw new IllegalArgumentException();
		}

		if (connector.getBoolProperty("ptt.sound.outgoingcall.start", false)) {
			log.debug("API playing startCall signal");
			connector.getAudioFactory().playTone(
					ToneGenerator.getStartOutgoingTone(), true);
		}

		// set up the recorder

		try {
			// The flag brackets only the creation, and it is cleared on both the success path and
			// the exception path.
			recorderStarting = true;
			recorder = connector.getAudioFactory().createRecorder();
			recorderStarting = false;
		} catch (Exception e) {
			recorderStarting = false;
			log.error(e);
			return false;
		}

		if (recorder == null) {
			log.error("recorder is null");

			return false;
		}

		startCallRequest = new PTTStartCallRequest(type);
		// Without UDP, callId is -1, so the request keeps its own client call id, which
		// stopCallPacket then reuses through getClientCallId.
		if (callId >= 0) {
			startCallRequest.setClientCallId(callId);
		}

		if (userId >= 0) {
			startCallRequest.setReceivers(new int[] { userId });
		}

		if (sessionId >= 0) {
			startCallRequest.setSessionId(sessionId);
		}

		startCallRequest.setCodec(recorder.getCodec());
		startCallRequest.setSpeaker(speaker);

		if (PTTVersion.SERVER_VERSION.getVersionMajor() > 2) {
			// not done for old versions
			serverStartTime = connector.serverTime().getTime();

			startCallRequest.setStartCallServerTime(serverStartTime);
		}

		log.debug("sending PTTStartCallRequest");
		// Set before sending, so isAwaitingResponse becomes true at once for any UDP id from 0 to
		// 127, because answeredCallId was reset to -1. Without UDP the value is -1, and nothing is
		// awaited.
		pendingCallId = callId;
		connector.sendPacket(startCallRequest);

		// set up stopCallPacket
		stopCallPacket = new PTTStopCall(type,
				startCallRequest.getClientCallId());

		// The start request has already gone out at this point, which is why startCall sends
		// stopCallPacket whenever this method returns false.
		try {
			recorder.startRecorder();
		} catch (IOException e) {
			log.error(e);
			recorder.deconstructRecorder();
			recorder = null;
			return false;
		} catch (NullPointerException e) {
			log.error(e);
			return false;
		}

		return true;
	}

	public int getType() {
		if (startCallRequest == null) {
			return -1;
		} else {
			return startCallRequest.getType();
		}

	}

	/**
	 * stops the recorder for this call and plays the stop call signal
	 * 
	 * @param silent
	 *            do not play stop signal if true
	 * @return true if the recorder was really stopped
	 */
	private boolean stopRecorder(boolean silent) {
		// UDP resends are cancelled and the encoder is told to stop in every case. Only the return
		// value tells callers whether a recorder was really running, and that value decides
		// whether a stop packet is sent or a failure is reported.
		cancelUdpTimerTask();

		if (isRecorderActive()) {
			recorder.stopRecorder();
			log.debug("stopped recorder");
			if (!silent
					&& connector.getBoolProperty("ptt.sound.outgoingcall.stop",
							false)) {
				connector.getAudioFactory().playTone(
						ToneGenerator.getStopOutgoingTone(), false);
			}

			if (recorder != null) {
				recorder.deconstructRecorder();
			} else {
				log.warn("recorder is null when trying to deconstruct");
			}
			recorder = null;

			if ((encodingThread != null) && encodingThread.isAlive()) {
				encodingThread.stopEncoding();
			}
			return true;
		}

		if ((encodingThread != null) && encodingThread.isAlive()) {
			encodingThread.stopEncoding();
		}
		return false;
	}

	public final synchronized boolean startCall(int type, int userId,
			int sessionId) {
		return startCall(type, userId, sessionId, null, null);
	}

	public final synchronized boolean startCall(int type, int userId,
			int sessionId, String speaker) {
		return startCall(type, userId, sessionId, speaker, null);
	}

	public final synchronized boolean startCall(int type, int userId,
			int sessionId, String speaker, StoredObject o) {
		log.info("startCall(" + type + ", " + userId + "," + sessionId + ")");

		// Throws for a type 1 call without a userId or a type 3 call without a sessionId, before
		// any state is touched. Every later check reports its failure through callFailed and
		// returns false.
		validateCallArgs(type, userId, sessionId);

		if (!ensureRecorderIdle()) {
			return false;
		}
		if (!ensureNoPendingResponse()) {
			return false;
		}

		if (!checkConnection()) {
			return false;
		}

		if (connector.hasUDP()) {
			clientCallId = callIdCounter;
			// Example: after id 127 the counter becomes 128 & 0x7F = 0, so ids cycle through
			// 0..127.
			callIdCounter = (callIdCounter + 1) & 0x7F; // increment in range 0...127
		} else {
			clientCallId = -1;
		}
		// Both ids are reset so the new request's id compares against -1 in isAwaitingResponse.
		answeredCallId = -1;
		pendingCallId = -1;
		stopCallPacket = null;
		sendingPayload = false;

		// Resends are scheduled before the recorder exists and are cancelled again if it fails to
		// start.
		scheduleUdpStart();

		try {
			if (!startRecorder(connection, type, userId, sessionId, clientCallId,
					speaker)) {
				cancelUdpTimerTask();
				callFailed("can't start recorder", true);
				if (stopCallPacket != null) {
					connector.sendPacket(stopCallPacket);
				}
				return false;
			} else {
				// start up encoding thread when recorder was able to start up
				startEncodingThread();
			}

			// Without a StoredObject no history entry is built, and the call is already running.
			if (o == null) {
				return true;
			}
		} catch (IOException e) {
			stopRecorder(true);
			pendingCallId = -1;
			callFailed("IOException on sending start call - " + e.getMessage(),
					true);
			return false;
		}

		try {
			SessionController sessionController = null;
			// Only session calls (type 3) get a SessionController, and other types pass null.
			// Reaching this code needs the PlaybackController given to the two-argument
			// constructor.
			if (type == 3) {
				sessionController = playbackController.getController()
						.getSession(sessionId);
			}
			log.info("cF construct IncomingCallData in OutgoingCall startCall");
			outgoingCallData = new IncomingCallData(playbackController, o,
					connector.getClientDescriptor(),
					startCallRequest.getType(), sessionController,
					startCallRequest.getCodec(), startCallRequest.getSpeaker());

			playbackController.addCall(outgoingCallData);

			return true;
		} catch (IllegalArgumentException e) {
			log.warn("client is not connected when trying to start a call");
			// The recorder and request are already running, so the call still counts as started
			// even without a history entry.
			return true;
		}
	}

	private void startEncodingThread() {
		encodingThread = new EncodingThread();
		encodingThread.start();
	}

	private void scheduleUdpStart() {
		if (connector.hasUDP()) {
			// this packet will repeatedly be sent every
			// UDP_START_CALL_TIMER_INTERVAL ms until the start call response
			// has arrived
			callStartTime = System.currentTimeMillis();
			udpTimerTask = new TimerTask() {
				public void run() {
					sendUdpStartCall();
				}
			};
			timer.schedule(udpTimerTask, 10L, UDP_START_CALL_TIMER_INTERVAL);
		}
	}

	private boolean checkConnection() {
		connection = connector.getConnection();
		if (!connection.isConnected()) {
			callFailed("no connection", true);
			return false;
		}
		return true;
	}

	private boolean ensureNoPendingResponse() {
		if (isAwaitingResponse()) {
			callFailed("still waiting for response", true);
			return false;
		}
		return true;
	}

	private boolean ensureRecorderIdle() {
		if (isRecorderActive()) {
			callFailed("recorder is still active", true);
			return false;
		}
		return true;
	}

	private void validateCallArgs(int type, int userId, int sessionId) {
		if ((type == 1) && (userId < 0)) {
			throw new IllegalArgumentException(
					"direct call with missing userId");
		}

		if ((type == 3) && (sessionId < 0)) {
			throw new IllegalArgumentException(
					"session call without sessionId");
		}
	}

	private boolean isAwaitingResponse() {
		// if the last sent call id is bigger than the last answered, we are
		// currently awaiting a response
		return pendingCallId > answeredCallId;
	}

	final synchronized void sendUdpStartCall() {
		// Resends stop only once the response has been received and payload has been sent.
		// Example: response at 300 ms and first voice packet at 500 ms means the tick after 500 ms
		// cancels the task.
		if (!isAwaitingResponse()) {
			if (sendingPayload) {
				// stop sending udp
				log.debug("response arrived already for callId " + clientCallId);
				cancelUdpTimerTask();
				return;
			}
		}

		long packetDelay = System.currentTimeMillis() - callStartTime;
		// Example: ticks fall at about 10, 110, 210 ms and so on, so the tick at about 6010 ms
		// ends the resends and schedules the timeout 1000 ms later. This also happens if a
		// response came but no voice data was sent by then.
		if (packetDelay >= CLIENT_MAX_WAIT_TIME) {
			log.info("packetDelay too big for callId " + clientCallId);
			// let the call time out when the server didn't respond
			cancelUdpTimerTask();
			timeoutTask = new TimerTask() {
				public void run() {
					onCallTimeout();
				}
			};
			timer.schedule(timeoutTask, MAX_UDP_LATENCY_TIME);
			return;
		}

		UDPStartCall udpPacket = new UDPStartCall(connection.getClientId());
		udpPacket.clientCallId = clientCallId;
		// Carries the milliseconds since the call start, for example about 410 on the fifth tick.
		udpPacket.requestId = (int) packetDelay;
		// Padding is used only until the first voice packet has been sent.
		udpPacket.setPaddingEnabled(sendingPayload == false);
		log.debug("sending UDPStartCall for callId " + clientCallId
				+ " with packetDelay: " + udpPacket.requestId + "ms");
		try {
			connection.sendPacket(udpPacket);
		} catch (Exception e) {
			log.warn("UDPStartCall failed", e);
		}
	}

	final synchronized void onCallTimeout() {
		cancelTimeoutTask();
		stopRecorder(true);
		callFailed("Call timed out", true);
	}

	/**
	 * Unmutes audio, plays the error tone unless the property turns it off (it is on by default),
	 * and optionally removes the history entry. Clearing pendingCallId makes isAwaitingResponse
	 * false, so a new startCall is not blocked.
	 */
	private void callFailed(String message, boolean removeCall) {
		// connection failed / interrupted
		log.info("Call failed: " + message);

		connector.getAudioFactory().setMuted(false);
		if (connector.getBoolProperty("ptt.sound.outgoingcall.failed", true)) {
			connector.getAudioFactory().playTone(ToneGenerator.getErrorTone(),
					true);
		}

		if ((outgoingCallData != null) && removeCall) {
			playbackController.getCallHistory().removeCall(outgoingCallData);
		}

		pendingCallId = -1;
	}

	public synchronized void stopCall() {
		connector.getAudioFactory().setMuted(false);

		// While the recorder is being created, the stop is retried in 10 ms. Any earlier retry is
		// cancelled first, so only one retry timer exists at a time.
		if (recorderStarting) {
			cancelTimerRecorderInGeneration();
			stopCallTimer = new Timer();
			stopCallTask = new TimerTask() {
				public void run() {
					stopCall();
				}
			};
			stopCallTimer.schedule(stopCallTask, 10);
		} else {
			// Everything after this runs only if a recorder was running, so a second stopCall
			// sends no second stop packet.
			if (stopRecorder(false)) {
				// Waits up to 120 ms for the encoder to send its remaining packets before the stop
				// packet goes out.
				encodingThread.drain();
				if (encodingThread.isAlive()) {
					encodingThread.interrupt();
				}

				try {
					connector.sendPacket(stopCallPacket);
				} catch (IOException e) {
					log.error(e);
				}

				if (outgoingCallData != null) {
					outgoingCallData.callFinished();
					outgoingCallData.recordingCompleted();
				}
			}
		}
	}

	public synchronized void onDisconnected() {
		// If a response was still awaited, the call is first marked answered and then aborted with
		// its history entry removed. Otherwise the running call is aborted but its history entry
		// is kept.
		if (isAwaitingResponse()) {
			// disconnected while waiting for the response of the server
			onResponseReceived();
			abortCall("disconnected during startCall", true);
		} else {
			abortCall("Call interrupted, connection lost during call", false);
		}
	}

	public synchronized void onStartCallResponse(PTTStartCallResponse response) {
		onResponseReceived();
		if (!response.isOK()) {
			abortCall("Call refused", true);
			// Reason 1 halts the call through the connector. Reason 2 resyncs server time only if
			// fewer than CLIENT_MAX_WAIT_TIME ms of server time have passed since the request.
			if (response.getReason() == 1) {
				log.warn("haltCall " + connector.haltCall());
			}
			if (PTTVersion.SERVER_VERSION.getVersionMajor() > 2) {
				// resync the server time when the server refused the call for
				// its time, only within 6s
				if ((response.getReason() == 2)
						&& ((connector.serverTime().getTime()
								- serverStartTime) < CLIENT_MAX_WAIT_TIME)) {
					connector.resyncServerTime();
				}
			}

		}
	}

	/**
	 * Example: pendingCallId 5 and answeredCallId -1 means a response is awaited. After this
	 * method answeredCallId is 5, so 5 > 5 is false.
	 */
	private void onResponseReceived() {
		if (isAwaitingResponse()) {
			cancelUdpTimerTask();
			cancelTimeoutTask();
		}
		answeredCallId = clientCallId;
	}

	private void abortCall(String reason, boolean requireFireFailureListener) {
		// Failure is reported only if a recorder was actually running.
		if (stopRecorder(true)) {
			callFailed(reason, requireFireFailureListener);
		}
	}

	private synchronized void cancelUdpTimerTask() {
		if (udpTimerTask != null) {
			udpTimerTask.cancel();
			udpTimerTask = null;
		}
	}

	private synchronized void cancelTimeoutTask() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	public int getSessionId() {
		if (startCallRequest == null) {
			return -1;
		} else {
			return startCallRequest.getSessionId();
		}
	}

	/**
	 * Pulls encoded packets from the recorder field and sends each one as PTTVoiceData under
	 * clientCallId. A null packet while keepEncoding is true just loops again. The loop ends on a
	 * null packet after stopEncoding, a NullPointerException once stopRecorder has cleared
	 * recorder, an IllegalArgumentException, or a failed send, and then the thread wakes drain.
	 */
	class EncodingThread extends Thread {
		private boolean keepEncoding = true;
		private Object drainLock = new Object();

		private EncodingThread() {
		}

		@Override
		public void run() {
			setName("CallEncoderThread");
			while (true) {
				byte[] packet = null;
				try {
					packet = recorder.getNextPacket();
				} catch (NullPointerException e) {
					break;
				} catch (IllegalArgumentException e) {
					log.error("speex encoder got distorted audio", e);
					break;
				}

				// no more packets after encoding was stopped
				if (packet == null) {
					if (!keepEncoding) {
						break;
					}
				}

				if ((packet != null) && (packet.length > 0)) {
					try {
						// Set before the first send, which lets sendUdpStartCall stop the resends
						// once the response has arrived.
						sendingPayload = true;
						connector.sendPacket(new PTTVoiceData(clientCallId,
								packet));
					} catch (IOException e) {
						log.error("Could not send payload, connection broken?",
								e);
						break;
					}
					if (outgoingCallData != null) {
						outgoingCallData.addData(packet);
					}

				}
			}
			log.info("finished sending data");
			// Wakes a thread waiting in drain. If the thread ends before drain starts waiting,
			// drain waits its full 120 ms.
			synchronized (drainLock) {
				drainLock.notify();
			}
		}

		public void stopEncoding() {
			keepEncoding = false;
		}

		/**
		 * Waits at most 120 ms, and any exception, including an interruption, is swallowed.
		 */
		public void drain() {
			try {
				synchronized (drainLock) {
					drainLock.wait(120L);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Cancels a pending deferred stopCall and discards its timer. stopCall calls this before
	 * scheduling a new retry.
	 */
	public void cancelTimerRecorderInGeneration() {
		if (stopCallTask != null) {
			stopCallTask.cancel();
		}
		if (stopCallTimer != null) {
			try {
				stopCallTimer.cancel();
				stopCallTimer.purge();
			} catch (Exception e) {
				log.error("Exception while canceling recorderInGenerationTimer "
						+ e);
			}
		}
		stopCallTask = null;
		stopCallTimer = null;
	}
}
