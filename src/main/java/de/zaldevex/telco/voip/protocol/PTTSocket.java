/*
 * Wraps a network socket as a packet connection: outgoing packets go into one of three fragmenting
 * queues chosen by priority, a writer thread started in the constructor drains them one fragment
 * at a time, and readPacket reads fragments, reassembles them per packet id and returns whole
 * packets. A request may carry a callback, stored under a 14-bit id and resolved when a response
 * with that request id is read, or failed on read errors, unknown codes or close. Keep-alive
 * requests are answered during reading. Subclasses get hooks for each fragment read or sent and
 * each packet read or queued.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.ByteArrayPayload;
import com.elvirix.obfuscated.Channel;
import com.elvirix.obfuscated.ChannelRegistry;
import com.elvirix.obfuscated.DataException;
import com.elvirix.obfuscated.MemoryChannelRegistry;
import com.elvirix.obfuscated.PacketFragmenter;
import com.elvirix.obfuscated.WriteThread;

import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PTTSocket {

	private static final Log log = LogFactory.getLog(PTTSocket.class);

	public static final boolean DEBUG_CONNECTION = false;
	public static final boolean DEBUG_KEEPALIVE = false;
	public static final boolean DEBUG_MAPPING = false;
	public static final boolean DEBUG_MESSAGE_NOTIFICATION = false;
	public static final boolean DEBUG_RMI = false;
	public static final boolean DEBUG_VOICE = false;

	public static final String PREFIX_READ = "READ ";
	public static final String PREFIX_SEND = "SEND ";

	protected String name;
	/**
	 * Feeds both request ids and packet ids; it is changed only in nextRequestId under queueLock.
	 */
	private int requestCounter = 0;
	private boolean closed = false;
	/**
	 * queueLock guards all three queues and is also the monitor the writer thread waits on when
	 * they are empty.
	 */
	private PacketFragmenter controlQueue = new PacketIdQueue();
	private PacketFragmenter normalQueue = new PacketIdQueue();
	private PacketFragmenter highPriorityQueue = new PacketIdQueue();
	private final Object queueLock = new Object();
	/**
	 * Keeps startTls and the writer thread from interleaving bytes of two fragments on out.
	 */
	private final Object outputLock = new Object();
	/**
	 * Holds one reassembly channel per packet id, opened on a first fragment and released on the
	 * last fragment or on abort.
	 */
	private ChannelRegistry messageRegistry = new MemoryChannelRegistry();
	/**
	 * Maps a request id to its waiting callback; entries are removed before their callback runs,
	 * so each callback fires at most once.
	 */
	private final Hashtable pendingCallbacks = new Hashtable();
	protected PTTNetSocket socket;
	protected InputStream in;
	protected OutputStream out;
	private Thread writeThread;

	/** Maximum size in bytes of a received message (packet code 81). No limit for values &lt;= 0. */
	public static int MESSAGE_SIZE_LIMIT = 0;

	/**
	 * Sets only the flag, without the shutdown work close() performs, and returns the value passed
	 * in.
	 */
	public static boolean setClosed(PTTSocket socket, boolean closed) {
		socket.closed = closed;
		return closed;
	}

	public static Log getLog() {
		return log;
	}

	public static void runWriteLoop(PTTSocket socket) {
		socket.writeLoop();
	}

	protected abstract void onFragmentRead(PTTPacketFragment fragment);
	protected abstract void onFragmentSent(PTTPacketFragment fragment);
	protected abstract void onPacketQueued(PTTPacket packet);
	protected abstract void onPacketRead(PTTPacket packet);

	/**
	 * socket must be assigned before getRemoteAddress names the writer thread, which starts at
	 * once and waits for queued packets.
	 */
	public PTTSocket(PTTNetSocket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		writeThread = new WriteThread(this, getRemoteAddress() + "][Writer");
		writeThread.start();
	}

	public void setName(String name) {
		if (name == null) {
			this.name = getRemoteAddress() + "][Socket";
			writeThread.setName(getRemoteAddress() + "][Writer");
		} else {
			this.name = name + "][Socket";
			writeThread.setName(name + "][Writer");
		}
	}

	/**
	 * Wraps within 14 bits: after 16383 comes (16383 + 1) & 0x3fff = 0, then 1, 2 and so on.
	 */
	private int nextRequestId() {
		synchronized (queueLock) {
			requestCounter = (requestCounter + 1) & 0x3fff;
			return requestCounter;
		}
	}

	/**
	 * Unless disablePtt is set, a configure packet is written straight to out, bypassing the
	 * queues, so it leaves before the handshake; the streams are fetched again afterwards because
	 * the reader and writeFragment both use these fields.
	 */
	public void startTls(boolean disablePtt) throws IOException {
		if (!disablePtt) {
			PTTConfigureParameter packet = new PTTConfigureParameter(5, null);
			byte[] buf = packet.getPayloadBytes();
			PTTPacketFragment fragment = new PTTPacketFragment(packet.getCode(), 12, 0, 0, buf, buf.length);
			writeFragment(fragment);
		}
		socket.startTls(disablePtt);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	private void logPacket(String prefix, PTTPacket packet) {
		if (!log.isDebugEnabled()) return;
		int code = packet.getCode();
		// Packets with these codes, keep-alive requests (3) among them, are never logged.
		if (code == 3 || code == 4 || code == 14 || code == 83 || code == 40 || code == 41 || code == 70 || code == 71) {
			return;
		}
		logPacketDebug(prefix, packet);
	}

	private void logPacketDebug(String prefix, PTTPacket packet) {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append(getRemoteAddress()).append(" ");
		if (packet instanceof PTTSearchUserResponse) {
			sb.append("PTTSearchUserResponse");
		} else if (packet instanceof PTTClientPositionListResponse) {
			sb.append("PTTClientPositionListResponse");
		} else if (packet instanceof PTTClientListResponse) {
			sb.append("PTTClientListResponse");
		} else {
			sb.append(packet);
		}
		log.debug(sb.toString());
	}

	/**
	 * Fails fast when closed or when the writer has stopped, since a queued packet would then
	 * never be sent.
	 */
	public void sendPacket(PTTPacket packet) throws IOException {
		if (closed) throw new IOException("Socket is closed");
		if (!writeThread.isAlive()) throw new IOException("Write thread is closed");
		enqueuePacket(packet);
	}

	/**
	 * Polls every 10 ms until the queue for the packet's priority reports idle; that queue is
	 * shared, so other packets at the same priority also delay the return.
	 */
	public void sendPacketAndWait(PTTPacket packet, boolean requestAck) throws IOException {
		if (closed) throw new IOException("Socket is closed");
		if (!writeThread.isAlive()) throw new IOException("Write thread is closed");
		PacketFragmenter fragmenter = enqueuePacket(packet);
		if (fragmenter == null) throw new IOException("No packet queue available");
		try {
			while (fragmenter != null && !fragmenter.isIdle()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new IOException("PacketQueue was stopped");
		}
	}

	/**
	 * Priority 0 selects controlQueue, 2 selects highPriorityQueue and any other value
	 * normalQueue; notify wakes a waiting writer.
	 */
	private PacketFragmenter enqueuePacket(PTTPacket packet) {
		int priority = packet.getPriority();
		PacketFragmenter fragmenter;
		switch (priority) {
			case 0:
				fragmenter = controlQueue;
				break;
			case 2:
				fragmenter = highPriorityQueue;
				break;
			default:
				fragmenter = normalQueue;
				break;
		}
		synchronized (queueLock) {
			fragmenter.enqueue(packet);
			queueLock.notify();
		}
		logPacket(PREFIX_SEND, packet);
		onPacketQueued(packet);
		return fragmenter;
	}

	/**
	 * Without a handler the packet keeps its id; with one it gets a fresh id and is registered
	 * before queueing, so its response cannot arrive before the handler is in the map.
	 */
	public void sendRequest(PTTPacket packet, PTTResponseCallback responseHandler) {
		if (packet == null) throw new IllegalArgumentException("sendRequest(null)");
		if (responseHandler != null) {
			if (closed) {
				responseHandler.onRequestFailed(packet.getId(), 1, "socket closed");
				return;
			}
			packet.setId(nextRequestId());
			boolean registered;
			// closed is checked again under this lock because close() sets it before draining the
			// map under the same lock; an entry added after that drain would never be called.
			synchronized (pendingCallbacks) {
				registered = !closed;
				if (registered) {
					pendingCallbacks.put(packet.getId(), responseHandler);
				}
			}
			if (!registered) {
				responseHandler.onRequestFailed(packet.getId(), 1, "socket closed");
				return;
			}
		}
		enqueuePacket(packet);
	}

	/**
	 * Waits without a timeout; a failure arrives as an IOException carrying its result code, e.g.
	 * 1 if the socket was already closed or 4 if close() drained the request.
	 */
	public PTTPacket sendRequest(PTTPacket packet) throws IOException, InterruptedException {
		final Object[] os = new Object[] { null };
		PTTResponseCallback handler = new PTTResponseCallback() {
			public void onRequestFailed(int requestId, int result, String message) {
				synchronized (os) {
					os[0] = new IOException("Error " + result + (message == null ? "" : message));
					os.notify();
				}
			}

			public void onResponseReceived(PTTPacket response) {
				synchronized (os) {
					os[0] = response;
					os.notify();
				}
			}
		};
		sendRequest(packet, handler);
		synchronized (os) {
			// The loop also covers a callback that ran before this thread began waiting, since
			// os[0] is then already set.
			while (os[0] == null) {
				os.wait();
			}
		}
		if (os[0] instanceof PTTPacket) {
			return (PTTPacket)os[0];
		}
		throw (IOException)os[0];
	}

	private void writeFragment(PTTPacketFragment fragment) throws IOException {
		synchronized (outputLock) {
			fragment.writeTo(out);
		}
		onFragmentSent(fragment);
	}

	/**
	 * Takes one fragment per pass, checking priority 0 first and priority 2 last, so a priority 0
	 * packet can slip between fragments of a longer packet. Writing happens outside queueLock so
	 * enqueuers never wait on I/O; an interrupt while idle or any write error ends the thread.
	 */
	private void writeLoop() {
		for (;;) {
			PTTPacketFragment fragment = null;
			synchronized (queueLock) {
				fragment = controlQueue.nextFragment();
				if (fragment == null) {
					fragment = normalQueue.nextFragment();
				}
				if (fragment == null) {
					fragment = highPriorityQueue.nextFragment();
				}
				if (fragment == null) {
					try {
						queueLock.wait();
					} catch (InterruptedException ex) {
						log.debug("Write thread exits");
						return;
					}
				}
			}
			if (fragment != null) {
				try {
					writeFragment(fragment);
				} catch (IOException ex) {
					if (!closed) {
						log.error("Write thread", ex);
					}
					return;
				}
			}
		}
	}

	/**
	 * A code 3 request is answered with its echo data, and a response resolves the callback for
	 * its request id; the packet is returned to the caller in every case.
	 */
	public PTTPacket readPacket() throws DataException, IOException {
		PTTPacket packet = readAssembledPacket();
		onPacketRead(packet);
		if (packet.getCode() == 3) {
			PTTKeepAliveRequest ping = (PTTKeepAliveRequest)packet;
			sendPacket(new PTTKeepAliveResponse(ping.getEchoData()));
		}
		if (packet.isResponsePacket()) {
			PTTResponseCallback handler;
			synchronized (pendingCallbacks) {
				handler = (PTTResponseCallback)pendingCallbacks.remove(new Integer(packet.getRequestId()));
			}
			if (handler != null) {
				handler.onResponseReceived(packet);
			}
		}
		return packet;
	}

	/**
	 * Loops until a packet is built, throwing once closed is set. A single complete fragment
	 * becomes a packet directly; unknown codes are logged and skipped, failing the waiting request
	 * with result 2 when flag 2 is set.
	 */
	private PTTPacket readAssembledPacket() throws DataException, IOException {
		while (!closed) {
			PTTPacketFragment fragment = PTTPacketFragment.readFragment(in);
			onFragmentRead(fragment);
			if (fragment.isComplete()) {
				PTTPacket packet = PTTPacket.newPacket(fragment.getCode());
				if (packet != null) {
					packet.init(fragment.getFlags(), fragment.getId(), fragment.getRequestId());
					packet.setPayload(new ByteArrayPayload(fragment.getData()));
					logPacket(PREFIX_READ, packet);
					return packet;
				}
				log.warn("Unknown packet code " + fragment.getCode());
				if (fragment.hasFlag(2)) {
					onRequestFailed(fragment.getRequestId(), 2, null);
				}
				continue;
			}
			// fragmented packet: collect the parts in a channel per packet id
			Channel channel;
			if (fragment.hasFirstFlag()) {
				channel = messageRegistry.openChannel(fragment.getId());
				channel.init(fragment.getCode(), fragment.getFlags(), fragment.getRequestId());
			} else {
				// A continuation whose first fragment never arrived finds no channel and is
				// dropped.
				channel = messageRegistry.getChannel(fragment.getId());
			}
			if (channel != null) {
				try {
					if (fragment.getCode() == 81) {
						// Checked against bytes already stored, before writing, so a message may
						// overshoot by one fragment: with a limit of 1000 and 900 stored, a
						// 500-byte fragment is accepted (1400 total) and only the next one throws.
						if (MESSAGE_SIZE_LIMIT > 0 && channel.getBytesWritten() >= MESSAGE_SIZE_LIMIT) {
							throw new IOException("Message too large");
						}
					}
					channel.write(fragment.getData());
				} catch (IOException ioe) {
					// Aborts the packet: a waiting request gets result 3 with the exception
					// message, and later fragments with this id find no channel.
					if (channel.hasFlag(2)) {
						onRequestFailed(channel.getRequestId(), 3, ioe.getMessage());
						log.warn("could not read response to request: " + (fragment.getRequestId()) + " packet code: " + fragment.getCode());
					}
					channel.release();
					channel = null;
					log.warn("receiving packet code: " + fragment.getCode() + ", reading fragments aborted: " + ioe.getMessage());
				}
			}
			if (channel != null) {
				// Flag 16 cancels the packet being collected; a waiting request fails with result
				// 2.
				if (fragment.hasFlag(16)) {
					if (channel.hasFlag(2)) {
						onRequestFailed(channel.getRequestId(), 2, null);
					}
					channel.release();
					continue;
				}
				if (fragment.hasLastFlag()) {
					PTTPacket packet = PTTPacket.newPacket(channel.getCode());
					if (packet != null) {
						packet.init(channel.getFlags(), channel.getId(), channel.getRequestId());
						// Once the payload is attached it is closed and the channel released,
						// freeing the id for a later first fragment.
						PTTPayload payload = channel.toPayload();
						packet.setPayload(payload);
						payload.close();
						channel.release();
						logPacket(PREFIX_READ, packet);
						return packet;
					}
					log.warn("Unknown packet code " + channel.getCode());
					if (channel.hasFlag(2)) {
						onRequestFailed(channel.getRequestId(), 2, null);
					}
					channel.release();
					continue;
				}
			}
		}
		throw new IOException("logged out");
	}

	private void onRequestFailed(int requestId, int result, String message) {
		PTTResponseCallback handler;
		synchronized (pendingCallbacks) {
			handler = (PTTResponseCallback)pendingCallbacks.remove(new Integer(requestId));
		}
		if (handler != null) {
			handler.onRequestFailed(requestId, result, message);
		}
	}

	class PacketIdQueue extends PacketFragmenter {
		private PacketIdQueue() {
		}

		@Override
		public int allocatePacketId() {
			return nextRequestId();
		}
	}

	/**
	 * A second call logs a warning with a stack trace but runs the whole shutdown again.
	 */
	public void close() {
		if (!closed) {
			String nameInfo = name == null ? "" : "[" + name + "] ";
			log.info(nameInfo + getRemoteAddress() + " closing PTTSocket");
		} else {
			log.warn("second try to close this PTTSocket", new Throwable("x"));
		}
		closed = true;
		int closingTime = 0;
		// give the write thread up to 300 ms to flush the queues
		while (closingTime < 300) {
			if (!writeThread.isAlive()) {
				log.warn("closing writeThread is dead");
				break;
			} else {
				if (controlQueue.isIdle() && normalQueue.isIdle() && highPriorityQueue.isIdle()) {
					log.info("closing queues are empty");
					break;
				} else {
					try {
						Thread.sleep(50);
						closingTime += 50;
					} catch (InterruptedException ex) {
						break;
					}
				}
			}
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException ex) {
			log.info("interrupted waiting after closure");
		}
		try {
			writeThread.interrupt();
		} catch (Exception ex) {
			log.warn("closing writeThread interrupt failed " + ex);
		}
		try {
			socket.close();
		} catch (Exception ex) {
			log.warn("closing socket failed " + ex);
		}
		// fail all pending requests outside the lock
		Hashtable old = new Hashtable();
		// Calling the callbacks with result 4 outside the lock lets them call sendRequest without
		// blocking here; such calls see closed and fail with result 1.
		synchronized (pendingCallbacks) {
			Enumeration keys = pendingCallbacks.keys();
			while (keys.hasMoreElements()) {
				Integer i = (Integer)keys.nextElement();
				old.put(i, pendingCallbacks.get(i));
			}
			pendingCallbacks.clear();
		}
		Enumeration keys = old.keys();
		while (keys.hasMoreElements()) {
			Integer i = (Integer)keys.nextElement();
			((PTTResponseCallback)old.get(i)).onRequestFailed(i.intValue(), 4, null);
		}
		old.clear();
		synchronized (this) {
			notifyAll();
		}
		messageRegistry.close();
	}

	public String getRemoteAddress() {
		return socket.getRemoteSocketAddress() + "";
	}

	public boolean isClosed() {
		return closed;
	}
}
