/*
 * Drives one simulated voice client over a TCP socket through a small state machine. Handlers such
 * as sendLogin, handleLoginResponse and handleCallResponse read or write packet fields and return
 * the next ClientState, which the caller applies with switchState. Decoded incoming packets are
 * queued and announced to the listener. Outgoing packets are queued per client, and the client is
 * put on the shared dispatcher queue so its write thread can call takeOutgoing. scheduleTasks must
 * run first, because it sets the initial state, and scheduleNextTask then arms the earliest-due
 * task of the current state on a Timer.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;

public class BlockingVoipClient implements ConnectionListener {

	private String host = null;
	private int port = -1;

	public String customer = null;
	public String username = null;
	public String password = null;
	public int userId;

	public Socket socket = null;
	public InputStream in = null;
	public OutputStream out = null;
	/**
	 * Holds incomplete packet data keyed by an integer, handed to BlockingPacketCodec.readPacket
	 * on every call so the bytes survive between reads.
	 */
	private HashMap<Integer, ByteArrayOutputStream> partialPackets = new HashMap<Integer, ByteArrayOutputStream>();
	public LinkedList<BlockingAwesomePacket> incomingPackets = null;
	public LinkedList<BlockingAwesomePacket> outgoingPackets = null;

	ConnectionListener listener = null;

	public ClientState state = null;

	/**
	 * Last sequence number handed out by nextSequence, kept in 14 bits.
	 */
	int sequence = 0;

	/**
	 * Each state is its own instance; isInState compares the current state to these with equals.
	 */
	public ClientState disconnectedState = new ClientState("disconnected");
	public ClientState connectedState = new ClientState("connected");
	public ClientState loggedInState = new ClientState("loged in");
	public ClientState waitLoginState = new ClientState("wait for log in response");
	public ClientState waitGroupSwitchState = new ClientState("wait for switch group response");
	public ClientState waitCallStartState = new ClientState("wait for start call response");
	public ClientState speakingState = new ClientState("speaking");

	PacketWriteThread dispatcher;

	private Vector<Action> tasks;

	private Vector<Integer> groups;

	public BlockingVoipClient(String host, int port, String customer, String username, String password, ConnectionListener listener, PacketWriteThread dispatcher,
			Vector<Integer> groups) {
		this.host = host;
		this.port = port;
		this.customer = customer;
		this.username = username;
		this.password = password;

		incomingPackets = new LinkedList<BlockingAwesomePacket>();
		outgoingPackets = new LinkedList<BlockingAwesomePacket>();
		this.listener = listener;

		this.dispatcher = dispatcher;

		tasks = new Vector<Action>();

		this.groups = groups;

	}

	/**
	 * The finally block nulls the streams and socket even if a close throws. The method returns
	 * disconnectedState without assigning state, leaving the transition to the caller.
	 */
	public synchronized ClientState disconnect() {
		try {
			in.close();
			out.close();
			socket.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		finally {
			in = null;
			out = null;
			socket = null;
		}

		return disconnectedState;
	}

	/**
	 * Returns connectedState on success; an unresolvable host or any other IOException yields
	 * disconnectedState. The state field is not changed here.
	 */
	public synchronized ClientState connect() {
		System.out.println(this.username + ": open socket");
		try {
			socket = new Socket(host, port);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());

		} catch (UnknownHostException e) {
			e.printStackTrace();
			return disconnectedState;
		} catch (IOException e) {
			e.printStackTrace();
			return this.disconnectedState;
		}

		return connectedState;
	}

	/**
	 * A first field of 1 means success: one unsigned field is skipped and the next signed field
	 * becomes userId. Any other value, or a read failure, returns connectedState.
	 */
	public ClientState handleLoginResponse(BlockingAwesomePacket packet) {

		try {
			int result = PrimitiveReader.readSInt32(packet.inputStream);
			if (result != 1) {
				System.out.println("Authentication failed or user already logged in.");

				return connectedState;

			} else {
				PrimitiveReader.readUInt32(packet.inputStream);
				userId = PrimitiveReader.readSInt32(packet.inputStream); // get the UserID

				System.out.println(this.username + " logged in with userId: " + this.userId);

				return loggedInState;
			}
		}

		catch (IOException e) {
			e.printStackTrace();

			return connectedState;
		}

	}

	/**
	 * Fields of the server greeting must be consumed in stream order, so the unused string, three
	 * ints and trailing long are still read to reach the nonce. The password is hashed as MD5 hex
	 * of the password joined with the decimal nonce, e.g. "abc" with nonce 42 hashes "abc42". A
	 * read or write failure returns connectedState and sends nothing.
	 */
	public ClientState sendLogin(BlockingAwesomePacket packet) {

		try {

			// get nonce

			PrimitiveReader.readString(packet.inputStream);
			PrimitiveReader.readSInt32(packet.inputStream);
			PrimitiveReader.readSInt32(packet.inputStream);
			PrimitiveReader.readSInt32(packet.inputStream);
			int nonce = PrimitiveReader.readSInt32(packet.inputStream);
			PrimitiveReader.readSInt64(packet.inputStream);

			System.out.println(this.username + ": send login packet");

			// send login packet
			BlockingAwesomePacket loginPacket = new BlockingAwesomePacket(1); // Login Packet
			PrimitiveWriter.writeSInt32(loginPacket.outputStream, 2);
			PrimitiveWriter.writeSInt32(loginPacket.outputStream, 0);
			PrimitiveWriter.writeSInt32(loginPacket.outputStream, 30);
			PrimitiveWriter.writeSInt32(loginPacket.outputStream, 1);
			PrimitiveWriter.writeSInt64(loginPacket.outputStream, 19L);

			PrimitiveWriter.writeSInt32(loginPacket.outputStream, 1);
			PrimitiveWriter.writeSInt32(loginPacket.outputStream, 3);

			PrimitiveWriter.writeString(loginPacket.outputStream, customer);
			PrimitiveWriter.writeString(loginPacket.outputStream, username);
			PrimitiveWriter.writeString(loginPacket.outputStream, MD5.getMD5HexAscii(password + nonce));

			sendPacket(loginPacket);

		} catch (IOException e) {
			e.printStackTrace();
			return connectedState;
		}

		return waitLoginState;
	}

	/**
	 * Decodes at most one packet from the socket; a null result is not queued and the listener is
	 * not notified.
	 */
	public void readPacket() throws IOException {

		BlockingAwesomePacket packet;
		packet = BlockingPacketCodec.readPacket(in, partialPackets);

		if (packet != null) {
			enqueueIncoming(packet);
		}

	}

	/**
	 * The listener is called after the lock is released, so its callback can poll this queue
	 * without contending with this add.
	 */
	public void enqueueIncoming(BlockingAwesomePacket packet) {

		synchronized (incomingPackets) {
			incomingPackets.add(packet);
		}

		listener.onClientReady(this);
	}

	/**
	 * Returns the oldest queued packet, or null when none is waiting.
	 */
	public BlockingAwesomePacket pollIncoming() {

		synchronized (incomingPackets) {

			if (!incomingPackets.isEmpty()) {

				BlockingAwesomePacket temp = incomingPackets.getFirst();
				incomingPackets.removeFirst();

				return temp;
			}
			return null;
		}
	}

	/**
	 * The packet is queued before the client is put on the dispatcher queue, so a woken write
	 * thread finds it. Each call adds one dispatcher entry per packet.
	 */
	private void sendPacket(BlockingAwesomePacket packet) {

		synchronized (outgoingPackets) {
			outgoingPackets.add(packet);
		}

		// wake up the write thread for this client
		synchronized (dispatcher.queue) {
			dispatcher.queue.add(this);
			dispatcher.queue.notifyAll();
		}
	}

	/**
	 * LinkedList.getFirst throws NoSuchElementException on an empty list, so this must be called
	 * only once per dispatcher entry.
	 */
	public BlockingAwesomePacket takeOutgoing() {

		BlockingAwesomePacket temp;
		synchronized (outgoingPackets) {
			temp = outgoingPackets.getFirst();
			outgoingPackets.removeFirst();
		}

		return temp;

	}

	public boolean isInState(ClientState clientState) {
		if (clientState.equals(state))
			return true;
		return false;
	}

	/**
	 * Scans the tasks of the current state for the smallest getNextRunTime. Ties keep the first
	 * task found. For example, tasks due at 500 and 300 schedule only the 300 task. Nothing is
	 * scheduled when the state has no tasks.
	 */
	public void scheduleNextTask(Timer timer) {
		if (!(this.state.tasks.isEmpty())) {

			long lowest = Long.MAX_VALUE;
			Action currentTask = null;
			for (Action current : this.state.tasks) {

				long temp = current.getNextRunTime();
				if (lowest > temp) {
					lowest = temp;
					currentTask = current;
				}

			}

			if (currentTask != null) {

				timer.schedule(currentTask.createTimerTask(this), new Date(lowest));

			}
		}
	}

	/**
	 * The position has a second argument in [12, 112) and a third in [40, 70). The state is
	 * returned unchanged, even when writing fails.
	 */
	public ClientState sendPositionUpdate() {

		System.out.println(this.username + ": send position update");

		try {
			// Send PositionUpdate

			BlockingAwesomePacket positionUpdate = new BlockingAwesomePacket(0x23);

			PrimitiveWriter.writeSInt32(positionUpdate.outputStream, 1);
			PrimitiveWriter.writeInt64(positionUpdate.outputStream, System.currentTimeMillis());
			PrimitiveWriter.writeUInt32(positionUpdate.outputStream, 4);

			PrimitiveWriter.writeDescriptor(positionUpdate.outputStream, new PositionDescriptor(1, 12 + 100 * Math.random(), 40 + 30 * Math.random()));

			sendPacket(positionUpdate);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return this.state;
	}

	/**
	 * Success moves to waitCallStartState; a write failure keeps the current state.
	 */
	public ClientState sendStartCallRequest() {
		System.out.println(this.username + ": sends startcallrequest");

		try {
			BlockingAwesomePacket startCall = new BlockingAwesomePacket(0x0b);
			PrimitiveWriter.writeSInt32(startCall.outputStream, 0);
			PrimitiveWriter.writeSInt32(startCall.outputStream, 0);

			sendPacket(startCall);

		} catch (IOException e) {
			e.printStackTrace();

			return this.state;
		}

		return waitCallStartState;
	}

	/**
	 * The lock is taken on the outgoing state object, not on the client.
	 */
	public void switchState(ClientState state) {
		synchronized (this.state) {
			System.out.println(this.username + " switch from " + this.state + " to " + state);
			this.state = state;
		}
	}

	/**
	 * A result of 0 is reported as success, but every path, including a read failure, returns
	 * loggedInState.
	 */
	public ClientState handleGroupSwitchResponse(BlockingAwesomePacket packet) {

		try {
			int result = PrimitiveReader.readSInt32(packet.inputStream);
			if (result == 0) {
				System.out.println(this.username + " switched group");

			} else {
				System.out.println(this.username + " groupswitch not successed.");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return loggedInState;

	}

	// sequence number wraps around after 14 bits
	synchronized int nextSequence() {
		// The first call returns 1; after 16383 the mask wraps the value to 0.
		return sequence = (sequence + 1) & 0x3FFF;
	}

	/**
	 * On acceptance, the whole file is encoded and queued on the calling thread before returning.
	 * Each Speex frame gets a fresh sequence number, and the 0x0f packet follows the last frame.
	 * The finally block closes the file stream even if encoding fails.
	 */
	public ClientState handleCallResponse(BlockingAwesomePacket packet) {

		try {
			int callResponse = PrimitiveReader.readSInt32(packet.inputStream);
			if (callResponse == 1) {

				System.out.println(this.username + " call accepted");

				// Math.random() is below 1, so the index is always in [0, length).
				File file = AwesomeTest.waveFiles[(int) (Math.random() * AwesomeTest.waveFiles.length)];

				InputStream is = new FileInputStream(file);
				try {
				J2SESpeexEncoder speexEnc = new J2SESpeexEncoder(is);

				while (true) {

					byte[] encoded = speexEnc.getNextPacket();
					if (encoded == null)
						break;

					BlockingAwesomePacket speexPacket = new BlockingAwesomePacket(0x0e, nextSequence(), -1);

					PrimitiveWriter.writeSInt32(speexPacket.outputStream, 0);
					PrimitiveWriter.writeBytes(speexPacket.outputStream, encoded);

					sendPacket(speexPacket);
				}

				speexEnc.stopEncoder();

				BlockingAwesomePacket listenStop = new BlockingAwesomePacket(0x0f);

				PrimitiveWriter.writeSInt32(listenStop.outputStream, 0);
				PrimitiveWriter.writeSInt32(listenStop.outputStream, 0);

				sendPacket(listenStop);
				} finally {
					is.close();
				}
			} else {
				System.out.println(this.username + " call refused.");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return loggedInState;

	}

	/**
	 * Picks a uniformly random entry of groups and sends it as the target group.
	 */
	public ClientState sendGroupSwitch() {

		System.out.println(this.username + ": switch group");

		try {
			int index = (int) (Math.random() * this.groups.size());

			BlockingAwesomePacket groupSwitch = new BlockingAwesomePacket(0x1b);
			PrimitiveWriter.writeSInt32(groupSwitch.outputStream, groups.get(index));
			sendPacket(groupSwitch);

			return waitGroupSwitchState;

		} catch (IOException e) {
			e.printStackTrace();

			return this.state;
		}

	}

	/**
	 * The client receives no readiness notifications of its own.
	 */
	@Override
	public void onClientReady(BlockingVoipClient client) {
	}

	/**
	 * state is set to disconnected before the tasks are built. Each task is given the state it
	 * belongs to, with connect in the disconnected state, disconnect in the connected state, and
	 * the other three in the logged-in state.
	 */
	public void scheduleTasks(Timer timer) {
		this.state = this.disconnectedState;

		new ConnectTask(this, "connect", timer, this, this.state);
		new DisconnectTask(this, "disconnect", timer, this, this.connectedState);
		new GroupSwitchTask(this, "groupswitch", timer, this, this.loggedInState);
		new PositionUpdateTask(this, "position update", timer, this, this.loggedInState);
		new StartCallTask(this, "send start call request", timer, this, this.loggedInState);

	}
}
