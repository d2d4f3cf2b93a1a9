/*
 * Plays incoming calls through a DecodingPlayer and keeps them in an IncomingCallHistory whose
 * size is fixed at construction. playCall sets a pending call, and triggerPlayer takes that call
 * or, without one, the newest history entry, creates a player with optional start and stop tones,
 * and hands the player to the call. Because it is registered as a listener on each added call, it
 * clears its player reference when that player completes and forwards start and completion to the
 * CallController. Moving the history cursor stops the current call's playback, or starts playing
 * when there is no current call.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlaybackController implements PTTPropertyConstants,
        IncomingCallDataListener {
    private static final Log log = LogFactory
            .getLog(PlaybackController.class);

    /**
     * Non-null from playback start until onPlaybackCompleted reports this same player.
     */
    private DecodingPlayer player;
    private boolean muted = false;
    /**
     * Guards the choice of pendingCall, currentCall and player in triggerPlayer, playCall and the
     * move methods.
     */
    private Object lock = new Object();
    private IncomingCallData currentCall;
    private IncomingCallData pendingCall = null;
    /**
     * Set in playCall from properties and never reset to null, so once set a tone stays for later
     * calls. While null, no tone is passed to the player.
     */
    private byte[] startSignal = null;
    private byte[] stopSignal = null;
    private CallController controller;
    private IncomingCallHistory callHistory;

    public PlaybackController(CallController controller, int maxHistorySize) {
        super();
        this.controller = controller;
        callHistory = new IncomingCallHistory(maxHistorySize);
    }

    /**
     * @return the callController
     */
    public CallController getController() {
        return controller;
    }

    public IncomingCallHistory getCallHistory() {
        return callHistory;
    }

    public void setMute(boolean m) {
        muted = m;

        // Muting stops only an active current call of type 0.
        IncomingCallData c = currentCall;
        if (c != null && c.isActive()
                && c.getType() == 0) {
            try {
                c.stopPlayback();
            } catch (InterruptedException e) {
                log.warn("Playback of active call could not be canceled: ", e);
            }
        }
    }

    private boolean isPlayerActive() {
        return player != null;
    }

    /**
     * plays the pending call or, without one, the next call of the history
     */
    private void triggerPlayer() {
        synchronized (lock) {
            // While muted, a pending call whose type is not 1 or 2 is not played and stays
            // pending. With no pending call, the history's newest call still plays.
            if (muted && pendingCall != null && pendingCall.getType() != 1
                    && pendingCall.getType() != 2) {
                return;
            }

            // An active player is only logged. A new player is created anyway, and the reference
            // to the old one is overwritten.
            if (isPlayerActive()) {
                log.info("new call arrived, but previous call still playing");
            }

            if (pendingCall != null) {
                currentCall = pendingCall;
                pendingCall = null;
            } else {
                currentCall = callHistory.getNextForPlayback();
            }

            if (currentCall == null) {
                return;
            }

            log.debug("Starting playback for " + currentCall);

            // The player is given to the call before it starts. On an IOException or
            // NullPointerException the error is logged and currentCall stays set.
            try {
                player = controller.getAudioFactory().createPlayer(
                        currentCall.getCodec(), currentCall.getSpeaker(),
                        startSignal, stopSignal);
                currentCall.startPlayback(player);
                player.startPlayer();
            } catch (IOException e) {
                log.error("triggerPlayer", e);
            } catch (NullPointerException e2) {
                log.warn("NullPointerException was catched on triggerPlayer",
                        e2);
            }
        }
    }

    /**
     * adds <code>call</code> to the history without trying to play it
     * @param call The incoming call to be added
     */
    public void addCall(IncomingCallData call) {
        // Registers itself on the call first, so completion callbacks reach it. The call is also
        // added to the controller's direct call history unless that history equals this one.
        call.addListener(this);
        callHistory.addCall(call);

        if (!callHistory.equals(controller.getDirectCallHistory())) {
            controller.getDirectCallHistory().addCall(call);
        }
    }

    /**
     * sets the call to be played next and triggers the playback
     * @param call The call to be played
     */
    public void playCall(IncomingCallData call) {
        if (controller.getConnector().getBoolProperty(
                "ptt.sound.incommingcall.start", false)) {
            startSignal = ToneGenerator.getStartIncommingTone();
        }
        if (controller.getConnector().getBoolProperty(
                "ptt.sound.incommingcall.stop", true)) {
            stopSignal = ToneGenerator.getStopIncommingTone();
        }
        synchronized (lock) {
            pendingCall = call;
            triggerPlayer();
        }
    }

    /**
     * Acts only if call is the very object currently set as currentCall.
     */
    public void stopCall(IncomingCallData call) {
        IncomingCallData c = currentCall;
        if ((c != null) && (c == call)) {
            try {
                c.stopPlayback();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Always returns true, whether or not the cursor moved. playCall(null) clears pendingCall, so
     * triggerPlayer falls back to the history's newest call.
     */
    public boolean moveTo(int i) {
        IncomingCallData c;
        synchronized (lock) {
            c = currentCall;
            callHistory.moveTo(i);
        }

        if (c != null) {
            try {
                c.stopPlayback();
            } catch (InterruptedException e) {
                // ignore
            }
        } else {
            // start playing a call
            playCall(null);
        }

        return true;
    }

    public boolean moveBy(int i) {
        IncomingCallData c;
        synchronized (lock) {
            c = currentCall;
            if (c != null) {
                // With a current call the step is reduced by one. Example: moveBy(1) becomes
                // callHistory.moveBy(0) while a call is set, and callHistory.moveBy(1) otherwise.
                callHistory.moveBy(i - 1);
            } else {
                callHistory.moveBy(i);
            }
        }

        if (c != null) {
            try {
                c.stopPlayback();
            } catch (InterruptedException e) {
                // ignore
            }
        } else {
            // start playing a call
            playCall(null);
        }

        return true;
    }

    /**
     * releases the finished player and notifies the controller
     * 
     * @param call
     * @param player
     */
    @Override
    public void onPlaybackCompleted(IncomingCallData call, DecodingPlayer player) {
        if (player != null) {
            synchronized (lock) {
                // A completion from an older player does not clear a newer player.
                if (this.player == player) {
                    this.player = null;
                    lock.notify();
                }
            }
        }

        // Forwarded for every completion, whether or not the player matched.
        controller.callPlaybackCompleted(call);
    }

    /**
     * a call is started
     * 
     * @param call the IncomingCallData object
     */
    @Override
    public void onPlaybackStarted(IncomingCallData call) {
        controller.callPlaybackStarted(call);
    }

}
