package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Outgoing calls (through {@link OutgoingCall}), incoming calls and sessions.
 * <p>
 * An incoming call starts with a start call request pushed by the server (code 11, with the server
 * call id, the originator, the codec and the speaker), goes on with voice data carrying that call
 * id (14) and ends with a stop call for it (15). A call interrupted packet (18) ends the own call
 * and all incoming calls. Incoming calls are played through the {@link PlaybackController} and
 * kept in the direct call history.
 * <p>
 * Sessions are created with a session create request (42); the server answers, and invites the
 * members, with a session request (43). Members answer with session responses (44), the server
 * reports their answers with session notifications (45).
 */
public class CallController {
    private static final Log log = LogFactory.getLog(CallController.class);

    private final PTTConnector connector;
    private final ClientListController clientListController;
    private final PlaybackController playbackController;
    private final OutgoingCall outgoingCall;

    /** the incoming calls by server call id */
    private final Hashtable<Integer, IncomingCallData> incomingCalls = new Hashtable<Integer, IncomingCallData>();
    private final Hashtable<Integer, SessionController> sessions = new Hashtable<Integer, SessionController>();
    private final Vector<CallControllerListener> listeners = new Vector<CallControllerListener>();
    private boolean recordCalls = false;

    public CallController(PTTConnector connector, ClientListController clientListController, int historySize) {
        this.connector = connector;
        this.clientListController = clientListController;
        this.playbackController = new PlaybackController(this, historySize);
        this.outgoingCall = new OutgoingCall(connector, playbackController);

        connector.addPacketHandler(PTTProtocol.PTT_STARTCALL_REQUEST, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                onStartCall((PTTStartCallRequest) packet);
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_STARTCALL_RESPONSE, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                outgoingCall.onStartCallResponse((PTTStartCallResponse) packet);
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_VOICEDATA, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                PTTVoiceData voice = (PTTVoiceData) packet;
                IncomingCallData call = incomingCalls.get(voice.getCallId());
                if (call != null) {
                    call.addData(voice.getData());
                }
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_CALL_FINISHED, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                PTTStopCall stop = (PTTStopCall) packet;
                if (stop.hasFlag(PTTStopCall.FLAG_CALLID_SET)) {
                    finishCall(stop.getCallId());
                } else {
                    finishIncomingCalls();
                }
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_CALL_INTERRUPTED, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                log.info("call interrupted: " + packet);
                if (outgoingCall.isRecorderActive()) {
                    outgoingCall.stopCall();
                }
                interruptIncomingCalls();
                finishIncomingCalls();
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_REQUEST, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                onSessionRequest((PTTSessionRequest) packet);
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_NOTIFICATION, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                PTTSessionNotification notification = (PTTSessionNotification) packet;
                SessionController session = sessions.get(notification.getSessionId());
                if (session != null) {
                    session.onSessionNotification(notification);
                }
            }
        });
        connector.addConnectorListener(new PTTConnectorListener() {
            public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
                if (wasConnected) {
                    outgoingCall.onDisconnected();
                    finishIncomingCalls();
                }
            }
        });
    }

    public PTTConnector getConnector() {
        return connector;
    }

    public ClientListController getClientListController() {
        return clientListController;
    }

    public PTTAudioFactory getAudioFactory() {
        return connector.getAudioFactory();
    }

    public IncomingCallHistory getDirectCallHistory() {
        return playbackController.getCallHistory();
    }

    public void addListener(CallControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(CallControllerListener listener) {
        listeners.removeElement(listener);
    }

    private CallControllerListener[] listenersCopy() {
        synchronized (listeners) {
            return listeners.toArray(new CallControllerListener[listeners.size()]);
        }
    }

    /**
     * Whether calls are also stored in the object store "user.calls".
     */
    public void recordCalls(boolean record) {
        recordCalls = record;
    }

    private StoredObject newRecording() {
        return recordCalls ? connector.getStore("user.calls").newObject() : null;
    }

    public boolean startGroupCall() {
        return startDirectCall(0, -1);
    }

    public boolean startDirectCall(int type, int userId) {
        return startDirectCall(type, userId, null);
    }

    /**
     * @param type 0 group, 1 direct to userId, 2 to the dispatchers
     */
    public boolean startDirectCall(int type, int userId, String speaker) {
        return outgoingCall.startCall(type, userId, -1, speaker, newRecording());
    }

    public boolean startSessionCall(int type, int sessionId) {
        return outgoingCall.startCall(type, -1, sessionId, null, newRecording());
    }

    public void stopCall() {
        outgoingCall.stopCall();
    }

    public boolean createSession(int type, int userId, boolean autoAccept, String topic) {
        return createSession(type, userId >= 0 ? new int[] { userId } : new int[0], autoAccept, topic);
    }

    /**
     * Asks the server for a session with the users; the server answers with the session request.
     *
     * @return false when not connected
     */
    public boolean createSession(int type, int[] userIds, boolean autoAccept, String topic) {
        if (!connector.isConnected()) {
            return false;
        }
        PTTSessionCreate create = new PTTSessionCreate(type);
        if (userIds != null && userIds.length > 0) {
            create.setReceivers(userIds);
        }
        if (topic != null && topic.length() > 0) {
            create.setTopic(topic);
        }
        create.setAutoAccept(autoAccept);
        connector.sendRequest(create, new PTTResponseCallback() {
            public void onResponseReceived(PTTPacket response) {
                log.debug("session created: " + response);
            }

            public void onRequestFailed(int requestId, int result, String message) {
                log.warn("session not created (" + result + "): " + message);
            }
        });
        return true;
    }

    public SessionController getSession(int sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Accepts the ringing session. Listeners hear of it only once the server was told.
     */
    public void setActiveSession(SessionController session) {
        session.acceptSession();
        if (session.isRinging()) {
            return;
        }
        for (CallControllerListener l : listenersCopy()) {
            l.onSessionAccepted(session);
        }
    }

    final void onSessionRequest(PTTSessionRequest request) {
        SessionController session = new SessionController(this, request);
        sessions.put(request.getSessionId(), session);
        clientListController.addSessionMember(request.getOriginator());
        clientListController.setCalling(request.getOriginator().userId, session);
        if (!request.isResponsePacket()) {
            // the server waits for the answer to its request
            PTTSessionResponse response = new PTTSessionResponse(request.getSessionId(),
                    request.isAutoAccept() ? PTTSessionResponse.RESPONSE_OKAY : PTTSessionResponse.RESPONSE_ACK);
            response.setRequestId(request.getId());
            try {
                connector.sendPacket(response);
            } catch (PTTRemoteException e) {
                log.warn("session response not sent: " + e.getMessage());
            }
        }
        for (CallControllerListener l : listenersCopy()) {
            l.onSessionRequest(session);
        }
    }

    final void onSessionCompleted(SessionController session) {
        sessions.remove(session.getSessionId());
        clientListController.setCalling(session.getOriginatorId(), null);
    }

    final void onStartCall(PTTStartCallRequest request) {
        if (request.isResponsePacket() || !request.hasFlag(PTTStartCallRequest.FLAG_SERVER_CALLID_SET)) {
            log.warn("start call without server call id ignored: " + request);
            return;
        }
        ClientDescriptor originator = request.getOriginator();
        if (originator == null) {
            ClientData data = clientListController.getClientData(request.getOriginatorId());
            originator = data != null ? data.getDescriptor() : new ClientDescriptor(request.getOriginatorId());
        }
        SessionController session = PTTStartCallRequest.isSessionCall(request.getType())
                ? sessions.get(request.getSessionId()) : null;
        IncomingCallData call = new IncomingCallData(playbackController, newRecording(), originator,
                request.getType(), session, request.getCodec(), request.getSpeaker());
        incomingCalls.put(request.getServerCallId(), call);
        clientListController.setSpeaking(originator.userId, true);
        playbackController.addCall(call);
        if (connector.getBusy() == 0) {
            playbackController.playCall(call);
        }
    }

    private void finishCall(int callId) {
        IncomingCallData call = incomingCalls.remove(callId);
        if (call != null) {
            call.callFinished();
            call.recordingCompleted();
            clientListController.setSpeaking(call.getOriginator().userId, false);
        }
    }

    private void finishIncomingCalls() {
        for (Integer callId : new Vector<Integer>(incomingCalls.keySet())) {
            finishCall(callId);
        }
    }

    /**
     * Stops the playback of the incoming calls of the user.
     *
     * @return whether a call was playing
     */
    public boolean haltCall(int userId) {
        boolean halted = false;
        for (IncomingCallData call : new Vector<IncomingCallData>(incomingCalls.values())) {
            if (call.isActive() && call.getOriginator().userId == userId) {
                halted = stopPlayback(call) || halted;
            }
        }
        return halted;
    }

    /**
     * Stops the playback of all incoming calls.
     *
     * @return whether a call was playing
     */
    public boolean interruptIncomingCalls() {
        boolean halted = false;
        for (IncomingCallData call : new Vector<IncomingCallData>(incomingCalls.values())) {
            if (call.isActive()) {
                halted = stopPlayback(call) || halted;
            }
        }
        return halted;
    }

    private boolean stopPlayback(IncomingCallData call) {
        try {
            call.stopPlayback();
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void callPlaybackStarted(IncomingCallData call) {
        for (CallControllerListener l : listenersCopy()) {
            l.onPlaybackStarted(call);
        }
    }

    public void callPlaybackCompleted(IncomingCallData call) {
        for (CallControllerListener l : listenersCopy()) {
            l.onPlaybackCompleted(call);
        }
    }
}
