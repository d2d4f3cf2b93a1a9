package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One session (conference 0, dispatcher 1, SOS 2) as the server announced it with a session
 * request. The user answers with session responses; the server reports the answers of all members
 * with session notifications. The session is completed when this user, or its originator, left
 * it, or when no other member is left in it.
 */
public class SessionController {
    private static final Log log = LogFactory.getLog(SessionController.class);

    private final CallController controller;
    private final PTTSessionRequest request;
    private final ClientData originator;
    /** last notification per member (user id) */
    private final Hashtable<Integer, Integer> members = new Hashtable<Integer, Integer>();
    private final Vector<SessionControllerListener> listeners = new Vector<SessionControllerListener>();

    private boolean accepted;
    private boolean completed = false;
    private boolean sosRemoteCallActive = false;
    private int lastNotification = PTTSessionNotification.RESPONSE_INVITED;

    SessionController(CallController controller, PTTSessionRequest request) {
        this.controller = controller;
        this.request = request;
        this.originator = new ClientData(request.getOriginator());
        this.accepted = isOriginator() || request.isAutoAccept();
    }

    public void addListener(SessionControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public int getSessionId() {
        return request.getSessionId();
    }

    public int getType() {
        return request.getType();
    }

    public String getTopic() {
        return request.getTopic();
    }

    public ClientData getOriginator() {
        return originator;
    }

    public int getOriginatorId() {
        return originator.getUserId();
    }

    private boolean isOriginator() {
        return getOriginatorId() == controller.getConnector().getUserId();
    }

    public boolean isSosSession() {
        return getType() == PTTSessionRequest.TYPE_SOS_SESSION;
    }

    public boolean isEmptySession() {
        return request.isEmptySession();
    }

    public boolean isRemoteCallAllowed() {
        return request.isRemoteCallAllowed();
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    /**
     * @return whether this user takes part: accepted and not completed
     */
    public synchronized boolean isActive() {
        return accepted && !completed;
    }

    /**
     * @return whether this user was invited and has not answered yet
     */
    public synchronized boolean isRinging() {
        return !accepted && !completed;
    }

    /**
     * @return whether this user was invited and the session completed without being accepted
     */
    public synchronized boolean isMissed() {
        return !accepted && completed;
    }

    public synchronized boolean hasReadyClient() {
        int me = controller.getConnector().getUserId();
        for (Enumeration<Integer> e = members.keys(); e.hasMoreElements();) {
            Integer userId = e.nextElement();
            if (userId.intValue() != me && members.get(userId).intValue() == PTTSessionNotification.RESPONSE_OKAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether this user takes part and another member has accepted
     */
    public boolean isReady() {
        return isActive() && hasReadyClient();
    }

    public synchronized int getLastNotification() {
        return lastNotification;
    }

    public synchronized boolean isSosRemoteCallActive() {
        return sosRemoteCallActive;
    }

    /**
     * @return the aliases of the other members still in the session, separated by ", "
     */
    public synchronized String getTargets() {
        int me = controller.getConnector().getUserId();
        StringBuffer targets = new StringBuffer();
        for (Enumeration<Integer> e = members.keys(); e.hasMoreElements();) {
            Integer userId = e.nextElement();
            if (userId.intValue() == me || members.get(userId).intValue() >= PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE) {
                continue;
            }
            ClientData data = controller.getClientListController().getClientData(userId.intValue());
            if (targets.length() > 0) {
                targets.append(", ");
            }
            targets.append(data != null ? data.getAlias() : "#" + userId);
        }
        return targets.toString();
    }

    /**
     * Accepts the invitation.
     */
    public void acceptSession() {
        synchronized (this) {
            if (completed || accepted) {
                return;
            }
            accepted = true;
        }
        if (!sendResponse(PTTSessionResponse.RESPONSE_OKAY)) {
            synchronized (this) {
                accepted = false;
            }
        }
    }

    /**
     * Answers the invitation with a negative response (10 denied, 11 busy, 13 not supported).
     */
    public void rejectSession(int response) {
        synchronized (this) {
            if (completed) {
                throw new IllegalStateException("session already completed");
            }
        }
        sendResponse(response);
        complete();
    }

    public void leaveSession() {
        if (isCompleted()) {
            return;
        }
        sendResponse(PTTSessionResponse.RESPONSE_HANGUP);
        complete();
    }

    /**
     * Starts a call to the members of the session.
     */
    public boolean startCall() {
        return isActive() && controller.startSessionCall(3, getSessionId());
    }

    public void stopCall() {
        controller.stopCall();
    }

    /**
     * Asks the server to open the microphone of the SOS originator.
     */
    /**
     * @throws PTTRemoteException when the request could not be sent
     */
    public void startSosCall() throws PTTRemoteException {
        modify(PTTSessionModify.OPERATION_START_REMOTE_CALL, getOriginatorId());
    }

    public void stopSosCall() throws PTTRemoteException {
        modify(PTTSessionModify.OPERATION_STOP_REMOTE_CALL, getOriginatorId());
    }

    private void modify(int operation, int userId) throws PTTRemoteException {
        controller.getConnector().sendPacket(new PTTSessionModify(getSessionId(), operation, userId));
    }

    /**
     * @return false when the response could not be sent
     */
    boolean sendResponse(int response) {
        try {
            controller.getConnector().sendPacket(new PTTSessionResponse(getSessionId(), response));
            return true;
        } catch (PTTRemoteException e) {
            log.warn("session response not sent: " + e.getMessage());
            return false;
        }
    }

    /**
     * Takes the answer of a member, as the server reports it.
     */
    public void onSessionNotification(PTTSessionNotification notification) {
        int userId = notification.getUserId();
        int code = notification.getNotification();
        int me = controller.getConnector().getUserId();
        ClientDescriptor member = notification.getClientDescriptor();
        if (member != null) {
            controller.getClientListController().addSessionMember(member);
        }
        boolean ends;
        synchronized (this) {
            lastNotification = code;
            switch (code) {
            case PTTSessionNotification.SOS_START_CALL:
                sosRemoteCallActive = true;
                break;
            case PTTSessionNotification.SOS_STOP_CALL:
                sosRemoteCallActive = false;
                break;
            default:
                members.put(userId, code);
            }
            ends = code >= PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE
                    && (userId == me || userId == getOriginatorId() || !hasOtherMember(me));
        }
        if (code == PTTSessionNotification.SOS_START_CALL && getOriginatorId() == me) {
            controller.startSessionCall(3, getSessionId());
        } else if (code == PTTSessionNotification.SOS_STOP_CALL && getOriginatorId() == me) {
            controller.stopCall();
        }
        for (SessionControllerListener l : listenersCopy()) {
            l.onMembersChanged();
        }
        if (ends) {
            complete();
        }
    }

    private boolean hasOtherMember(int me) {
        for (Enumeration<Integer> e = members.keys(); e.hasMoreElements();) {
            Integer userId = e.nextElement();
            if (userId.intValue() != me && members.get(userId).intValue() < PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE) {
                return true;
            }
        }
        return false;
    }

    private void complete() {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
        }
        controller.onSessionCompleted(this);
        for (SessionControllerListener l : listenersCopy()) {
            l.onSessionCompleted();
        }
    }

    private SessionControllerListener[] listenersCopy() {
        synchronized (listeners) {
            return listeners.toArray(new SessionControllerListener[listeners.size()]);
        }
    }

    public String toString() {
        return "Session " + getSessionId() + " (type " + getType() + ", originator " + originator.getAlias() + ")";
    }
}
