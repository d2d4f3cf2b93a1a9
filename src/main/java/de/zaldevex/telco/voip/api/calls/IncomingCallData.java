package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The voice of one call, incoming or the user's own: its packets are kept, so the call can be
 * played while it arrives and again later from the history. With a {@link StoredObject} the
 * packets are also stored when the recording is completed.
 */
public class IncomingCallData {
    private static final Log log = LogFactory.getLog(IncomingCallData.class);

    /** position in the history, set by {@link IncomingCallHistory} */
    int sequenceNumber;

    private final PlaybackController playbackController;
    private final StoredObject storedObject;
    private final ClientDescriptor originator;
    private final int type;
    private final SessionController session;
    private final PTTCodec codec;
    private final String speaker;
    private final long time = System.currentTimeMillis();

    private final Vector<byte[]> packets = new Vector<byte[]>();
    private final Vector<IncomingCallDataListener> listeners = new Vector<IncomingCallDataListener>();
    private DecodingPlayer player = null;
    private boolean finished = false;

    public IncomingCallData(PlaybackController playbackController, StoredObject storedObject,
            ClientDescriptor originator, int type, SessionController session, PTTCodec codec, String speaker) {
        if (originator == null) {
            throw new IllegalArgumentException("originator is null");
        }
        this.playbackController = playbackController;
        this.storedObject = storedObject;
        this.originator = originator;
        this.type = type;
        this.session = session;
        this.codec = codec;
        this.speaker = speaker;
    }

    public void addListener(IncomingCallDataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * @return whether the call is being played
     */
    public synchronized boolean isActive() {
        return player != null;
    }

    /**
     * @return whether more voice may still arrive
     */
    public synchronized boolean isLive() {
        return !finished;
    }

    public int getType() {
        return type;
    }

    public PTTCodec getCodec() {
        return codec;
    }

    public String getSpeaker() {
        return speaker;
    }

    public ClientDescriptor getOriginator() {
        return originator;
    }

    /**
     * @return the group of a group call, -1 for other calls
     */
    public int getGroupId() {
        return type == 0 ? originator.currentGroupId : -1;
    }

    /**
     * @return the call's number in the history
     */
    public int getId() {
        return sequenceNumber;
    }

    /**
     * @return when the call started, in milliseconds since the epoch
     */
    public long getTime() {
        return time;
    }

    /**
     * Plays the call again.
     */
    public void replayCall() {
        playbackController.playCall(this);
    }

    /**
     * Adds a voice packet and hands it to the player, if the call is being played.
     */
    public synchronized void addData(byte[] data) {
        packets.addElement(data);
        if (player != null) {
            player.processData(data, 0);
        }
    }

    /**
     * Plays the call with the player: the packets so far at once, later ones as they arrive.
     */
    public void startPlayback(DecodingPlayer player) {
        synchronized (this) {
            this.player = player;
            for (byte[] data : packets) {
                player.processData(data, 0);
            }
            if (finished) {
                finishPlayback();
            }
        }
        for (IncomingCallDataListener l : listenersCopy()) {
            l.onPlaybackStarted(this);
        }
    }

    /**
     * Stops the playback at once.
     */
    public void stopPlayback() throws InterruptedException {
        DecodingPlayer p;
        synchronized (this) {
            p = player;
            player = null;
        }
        if (p != null) {
            p.cancelPlayer();
            p.waitPlayerCompleted();
            firePlaybackCompleted(p);
        }
    }

    /**
     * No more voice arrives: the playback ends after the last packet.
     */
    public synchronized void callFinished() {
        finished = true;
        if (player != null) {
            finishPlayback();
        }
    }

    private void finishPlayback() {
        final DecodingPlayer p = player;
        p.stopDecoder();
        new Thread("CallPlaybackWaiter") {
            public void run() {
                try {
                    p.waitPlayerCompleted();
                } catch (InterruptedException e) {
                    log.debug("wait for playback interrupted");
                }
                synchronized (IncomingCallData.this) {
                    if (player != p) {
                        return;
                    }
                    player = null;
                }
                firePlaybackCompleted(p);
            }
        }.start();
    }

    private void firePlaybackCompleted(DecodingPlayer p) {
        for (IncomingCallDataListener l : listenersCopy()) {
            l.onPlaybackCompleted(this, p);
        }
    }

    private IncomingCallDataListener[] listenersCopy() {
        synchronized (listeners) {
            return listeners.toArray(new IncomingCallDataListener[listeners.size()]);
        }
    }

    /**
     * Stores the packets, each with its length before it, as part 0 of the stored object.
     */
    public void recordingCompleted() {
        if (storedObject == null) {
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(storedObject.addPart(0));
            try {
                synchronized (this) {
                    for (byte[] data : packets) {
                        out.writeInt(data.length);
                        out.write(data);
                    }
                }
            } finally {
                out.close();
            }
            storedObject.setIntValue("type", type);
            storedObject.setIntValue("originator", originator.userId);
            storedObject.setTextValue("speaker", speaker);
            storedObject.saveObject();
        } catch (IOException e) {
            log.warn("could not store call", e);
        }
    }

    /**
     * Releases the call: ends its playback and deletes what was stored.
     */
    public void dispose() {
        try {
            stopPlayback();
        } catch (InterruptedException e) {
            log.debug("dispose interrupted");
        }
        packets.clear();
        if (storedObject != null) {
            try {
                storedObject.deleteObject();
            } catch (IOException e) {
                log.warn("could not delete stored call", e);
            }
        }
    }

    public String toString() {
        return "IncomingCallData(" + originator.alias + ", type " + type + ", " + packets.size() + " packets)";
    }
}
