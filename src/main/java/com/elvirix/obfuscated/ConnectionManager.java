package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * Manages the client sessions and handles their received packets.
 *
 */
public class ConnectionManager implements ConnectionCallback, Runnable {

	/**
	 * Static, so all managers share one selector, opened by the first one created.
	 */
	public static Selector selector;
    private boolean stopped = false;
	private Thread worker = null;
    private VoipClient[] sessions = null;
    private int sessionCount = 0;
    private LinkedList<VoipClient> pendingSessions = null;
    private PacketReader reader = null;
    PacketWriter writer = null;
    private Timer timer = null;
    Vector<Vector<byte[]>> responseBuffers = null;
    private Properties properties;
    private Vector<Integer> ids;
    private Vector<UserTO> users;

	/**
     * Creates a new ConnectionManager.
	 */
	public ConnectionManager(Vector<UserTO> users, Vector<Integer> ids, Properties props, Vector<Vector<byte[]>> responseBuffers) {
        this.ids = ids;
        this.users = users;
        // One session per user, built in the order of users.
        sessionCount = users.size();
        properties = props;
        timer = new Timer("Timer Task");
        pendingSessions = new LinkedList<VoipClient>();
        this.responseBuffers = responseBuffers;
        try {
			if (selector == null)
				selector = SelectorProvider.provider().openSelector();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The worker starts in the constructor and builds the sessions there.
        worker = new Thread(this);
        worker.start();
	}

	@Override
	public void run() {
        // Reader and writer must exist before createSessions, which passes them to every session.
        reader = new PacketReader(selector);
        writer = new PacketWriter();
        createSessions();

		// All sessions start before any schedules its actions.
		for (int i = 0; i < sessionCount; i++) {
            sessions[i].startActions(timer);
		}

        for (VoipClient ses : sessions) {
			ses.scheduleActions(timer);
		}

		while (!stopped) {
            VoipClient session = pollSession();
			if (session != null) {
				AwesomePacket packet = session.pollReceived();
                int code = packet.getCode();
				// Codes other than 0, 2, 13 and 28 are dropped with no state change.
				switch (code) {
				case 0:
                    session.setState(session.sendLoginRequest(packet));
                    // Each state change is followed by rescheduling on the shared timer.
                    session.scheduleActions(timer);
				    break;
				case 2:
                    session.setState(session.handleLoginResponse(packet));
                    session.scheduleActions(timer);
				    break;
				case 13:
                    session.setState(session.handleStartCallResponse(packet));
                    session.scheduleActions(timer);
				    break;
				case 28:
                    session.setState(session.handleSwitchGroupResponse(packet));
                    session.scheduleActions(timer);
				    break;
				}
			}
			synchronized (pendingSessions) {
				// Waits only when nothing is queued; enqueueSession and shutdown notify.
				if (pendingSessions.isEmpty()) {
					try {
						pendingSessions.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

    private void createSessions() {
        String host = properties.getProperty("host");
        int port = Integer.parseInt(properties.getProperty("port"));
        String customer = properties.getProperty("customer");
        sessions = new VoipClient[sessionCount];
    	for (int i = 0; i < sessionCount; i++)
            sessions[i] = new VoipClient(host, port, customer, users.elementAt(i).getUsername(), users.elementAt(i).getPassword(),
                    this, writer, reader, ids, responseBuffers);
	}

	@Override
    public void enqueueSession(VoipClient session) {
        synchronized (pendingSessions) {
            pendingSessions.add(session);
            pendingSessions.notifyAll();
    	}
	}

    public void shutdown() {
        reader.interrupt();
        writer.interrupt();
	    synchronized (pendingSessions) {
	       // Set under the lock and notified so a waiting worker wakes and sees it.
	       stopped = true;
	       pendingSessions.notifyAll();
	    }
        // Cancelling the timer discards all scheduled actions.
        timer.cancel();
	}

    private VoipClient pollSession() {
        synchronized (pendingSessions) {
            if (!pendingSessions.isEmpty()) {
                // Sessions are handled first in, first out.
                VoipClient s = pendingSessions.getFirst();
                pendingSessions.removeFirst();
                return s;
			}
		}
		return null;
	}
}
