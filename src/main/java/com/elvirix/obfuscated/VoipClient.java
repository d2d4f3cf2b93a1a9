/*
 * Drives one simulated VoIP session over a non-blocking socket channel, moving between per-client
 * State objects from disconnected to connected, logged in and the wait states. Actions bound to
 * states call connect, sendGroupSwitch, sendPositionUpdate or sendStartCallRequest, which return
 * the next state, while the handle methods turn response packets into states. Outgoing packets go
 * to sendQueue and the client is announced on the dispatcher's queue; incoming bytes collect in
 * receiveBuffer, are cut into packets and put on receivedQueue, and the listener is told.
 * scheduleActions places the earliest next run among the current state's transitions on a Timer.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;

public class VoipClient implements ConnectionCallback {
	public int userId;
	private String host = null;
	private int port = -1;
	public String customer = null;
	public String username = null;
	public String password = null;

	public Socket socket = null;

	// byte streams for network communication
	public InputStream in = null;

	public OutputStream out = null;

	private HashMap<Integer, ByteArrayOutputStream> messageBuffers = new HashMap<Integer, ByteArrayOutputStream>();

	public LinkedList<AwesomePacket> receivedQueue = null;
	public LinkedList<AwesomePacket> sendQueue = null;
	ConnectionCallback listener = null;
	public State state = null;
	public SocketChannel socketChannel = null;
	int retryCount = 0;
	public long lastActivityTime = 0;

	Vector<Vector<byte[]>> voiceData = null;
	public ByteBuffer readBuffer = null;
	public SelectionKey selectionKey;

	/**
	 * Bytes received but not yet parsed; receiveLength counts the valid prefix, and receive grows
	 * the array on demand.
	 */
	byte[] receiveBuffer = new byte[2048];
	int receiveLength = 0;
	int sequence = 0;
	/**
	 * Sequence numbers wrap in 14 bits: after 16383 the next is 0, and the first call returns 1.
	 */
	synchronized int nextSequence() {
		sequence = (sequence+1) & 0x3FFF;
		return sequence;
	}

	public State disconnectedState = new State("disconnected");
	public State connectedState = new State("connected");
	public State loggedInState = new State("loged in");

	public State waitLoginState = new State("wait for log in response");
	public State waitSwitchGroupState = new State("wait for switch group response");

	public State waitStartCallState = new State("wait for start call response");
	public State speakingState = new State("speaking");
	
	PacketWriter dispatcher;
	private Vector<TimedAction> actions ;
	private Vector<Integer> groups ;
	PacketReader connectionListener;
	

	/**
	 * voiceData must be non-null; groups is not checked here, but sendGroupSwitch needs it
	 * non-empty.
	 */
	public VoipClient(final String host, final int port, final String customer, final String username, final String password,
			final ConnectionCallback listener, final PacketWriter dispatcher, 
			final PacketReader connectionListener, Vector<Integer> groups, Vector<Vector<byte[]>> voiceData) {
		super();
		this.host = host;
		this.port = port;
		this.customer = customer;
		this.username = username;
		this.password = password;
		receivedQueue = new LinkedList<AwesomePacket>();
		sendQueue = new LinkedList<AwesomePacket>();
		this.listener= listener;
		this.dispatcher = dispatcher;
		actions = new Vector<TimedAction>();
		this.groups = groups;
		this.connectionListener = connectionListener;
		this.voiceData  = voiceData;
		if( voiceData == null ){
			throw new RuntimeException("predefined voice data is null");
		}
	}

	//------------------------connect phase
	public State connect() {
		// Opens a non-blocking channel and registers it with ConnectionManager.selector for
		// connect and read readiness, with this client as attachment; connectedState is returned
		// once registration succeeds, while the TCP connection may still be pending.
		synchronized (this) {
			try {
				InetAddress theHost = InetAddress.getByName(host);
				socketChannel = SocketChannel.open();

				socketChannel.configureBlocking(false);
				try {
					socketChannel.connect(new InetSocketAddress(theHost, port));
				} catch (IOException e) {
					e.printStackTrace();
					socketChannel.close();
					return disconnectedState;
				}
				// The reader is paused for the registration and unpaused both on the failure path
				// and after the synchronized block.
				connectionListener.pause();
				try {
					selectionKey = socketChannel.register(ConnectionManager.selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ, this);
				}
				catch (IOException e) {
					e.printStackTrace();
					connectionListener.unpause();
					socketChannel.close();
					return disconnectedState;
				}
			
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return disconnectedState;
			}
			catch (IOException e) {
				e.printStackTrace();
				return disconnectedState;
			}
		}
		connectionListener.unpause();
		return connectedState;
	}
	
	//---------------login phase
	public State handleLoginResponse(final AwesomePacket awesomePacket) {
		// success is the first field
		try {
			// Only code 1 counts as success; any other code, or a read failure, leaves the client
			// in connectedState.
			int code = PrimitiveReader.readSInt32(awesomePacket.payloadInput);
			if (code != 1) {
				System.out.println("Authentication failed or user already logged in.");
				return connectedState;
			}
			else {
				// skip the next unsigned value
				PrimitiveReader.readUInt32(awesomePacket.payloadInput);
				// read the userId
				userId = PrimitiveReader.readSInt32(awesomePacket.payloadInput);

				return loggedInState;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return connectedState;
	}

	public State sendLoginRequest(AwesomePacket awesomePacket) {
		try {

			// The incoming packet is read in fixed order up to the challenge, the fifth field; the
			// other fields are read only to advance the stream.
			PrimitiveReader.readString(awesomePacket.payloadInput);
			PrimitiveReader.readSInt32(awesomePacket.payloadInput);
			PrimitiveReader.readSInt32(awesomePacket.payloadInput);
			PrimitiveReader.readSInt32(awesomePacket.payloadInput);
			int challenge = PrimitiveReader.readSInt32(awesomePacket.payloadInput);
			PrimitiveReader.readSInt64(awesomePacket.payloadInput);

			// send login request
			AwesomePacket packet = new AwesomePacket(1);
			// Fixed values come first, then customer, username and MD5.getMD5HexAscii of password
			// followed by the challenge in decimal, for example "pw" with challenge 42 gives
			// "pw42".
			PrimitiveWriter.writeSInt32(packet.payloadStream, 2);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 0);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 30);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 1);
			PrimitiveWriter.writeSInt64(packet.payloadStream, 19);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 1);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 3);
			PrimitiveWriter.writeString(packet.payloadStream, customer);
			PrimitiveWriter.writeString(packet.payloadStream, username);
			PrimitiveWriter.writeString(packet.payloadStream, MD5.getMD5HexAscii(password + challenge));
			enqueue(packet);
		} catch (final IOException e) {
			e.printStackTrace();
			return connectedState;
		}
		return waitLoginState;
	}
	
	//*************************low level incoming
	//PACKET
	public void receive(byte[] data, int readLen) throws IOException {
		// read there into packet buffer


		if ((receiveBuffer.length - receiveLength) < readLen) {
			// Grows to exactly what is needed: with 2000 of 2048 bytes held and 100 arriving, the
			// new array has 2100 bytes.
			byte[] newBuff = new byte[receiveLength+readLen];
			System.arraycopy(receiveBuffer, 0, newBuff, 0, receiveLength);
			receiveBuffer = newBuff;
		}

		System.arraycopy(data, 0, receiveBuffer, receiveLength, readLen);
		receiveLength += readLen;
		ByteArrayInputStream packetData = new ByteArrayInputStream(receiveBuffer, 0, receiveLength);

		// Only when at least one whole packet was parsed are the leftover bytes, counted by
		// available(), moved to the front; otherwise everything stays for the next read.
		if (parseMessages(packetData)) {
			System.arraycopy(receiveBuffer, receiveLength - packetData.available(), receiveBuffer, 0, packetData.available());
			receiveLength = packetData.available();
		}
	}

	private boolean parseMessages(ByteArrayInputStream packetData) throws IOException {
		int packetType;
		int packetLen;
		// The mark sits at the start of this packet, so a reset on short data rewinds only to
		// here; ByteArrayInputStream ignores the read limit.
		packetData.mark(0);
		try {
			packetType = PrimitiveReader.readUInt32(packetData);
		}
		catch (EOFException ex) {
			//read all whats there, but not enought
			packetData.reset();
			return false;
		}
		try {
			packetLen = PrimitiveReader.readUInt32(packetData);
		}
		catch (EOFException ex) {
			//read all whats there, but not enought
			packetData.reset();
			return false;
		}

		if (packetData.available() < packetLen) {// not enought data
			packetData.reset();
			return false;
		}
		
		
		// messageBuffers is passed on every call so readPacket can keep data across packets; a
		// null result is not queued.
		AwesomePacket packet = PacketCodec.readPacket(packetType, packetLen, packetData, messageBuffers);
		if (packet != null) {
			enqueueReceived(packet);
		}
		if (packetData.available() > 0) {
			// Each further packet is handled by a recursive call that sets its own mark; if that
			// packet is short, only its bytes stay unread, and this call still returns true.
			parseMessages(packetData);

		}
		return true;
	}
	
	//**************************queues
	public void enqueueReceived(final AwesomePacket p) {
		synchronized (receivedQueue) {
			receivedQueue.add(p);
		}
		// The listener is told outside the queue lock, once per packet.
		listener.enqueueSession(this);
	}

	public AwesomePacket pollReceived() {
		synchronized (receivedQueue) {
			if (!receivedQueue.isEmpty()) {
				final AwesomePacket p = receivedQueue.getFirst();
				receivedQueue.removeFirst();
				return p;
			}
		}
		return null;
	}

	@Override
	public void enqueueSession(VoipClient client) { }

	private void enqueue(final AwesomePacket packet) {
		synchronized (sendQueue) {
			sendQueue.add(packet);
		}
		// The client is added to the dispatcher queue once per packet, so it may appear there
		// several times; notifyAll wakes waiting writers.
		synchronized (dispatcher.queue) {
			dispatcher.queue.add(this);
			dispatcher.queue.notifyAll();
		}
	}

	public AwesomePacket pollSend() {
		synchronized (sendQueue) {
			if (!sendQueue.isEmpty()) {
				final AwesomePacket p = sendQueue.getFirst();
				sendQueue.removeFirst();
				return p;
			}
		}
		return null;
	}

	
	//****************************state / actions
	public boolean isInState(State state) {
		return state.equals(this.state);
	}
	
	/**
	 * Each call to getNextRunTime draws a new random time, and the action with the smallest draw
	 * is scheduled once at that Date; an empty transition set schedules nothing, so no further
	 * timed action follows.
	 */
	public synchronized void scheduleActions(Timer timer) {
		synchronized (state.transitions) {
			// calculate next date and action
			if( !state.transitions.isEmpty() ){
				
				long min = Long.MAX_VALUE;
				TimedAction next = null;
				for (TimedAction t : state.transitions) {
					long runTime = t.getNextRunTime();
					if (min > runTime) {
						min = runTime;
						next = t;
					}
				}
				if (next != null) {
					timer.schedule(next.createTimerTask(this), new Date(min));
				} 
			}

		}

	}

	// ------------------------
	// -------impl
	public State sendPositionUpdate() {
		try {
			final AwesomePacket packet = new AwesomePacket(35);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 1);
			PrimitiveWriter.writeInt64(packet.payloadStream, System.currentTimeMillis());
			PrimitiveWriter.writeUInt32(packet.payloadStream, 4);
			// Descriptor
			PositionDescriptor desc = new PositionDescriptor(1, 12 + (Math.random() * 100), 40 + (Math.random() * 30));
			PrimitiveWriter.writeDescriptor(packet.payloadStream, desc);

			enqueue(packet);

		} catch (final IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	public State sendStartCallRequest() {

		try {
			final AwesomePacket packet = new AwesomePacket(11);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 0);
			PrimitiveWriter.writeSInt32(packet.payloadStream, 0);

			enqueue(packet);
		} catch (final IOException e) {
			e.printStackTrace();
			return state;
		}
		// Waits for handleStartCallResponse; on a write failure the current state is kept.
		return waitStartCallState;
	}
	
	public void setState(State state) {
		synchronized (this) {
			this.state = state;			
		}		
	}

	
	public State handleSwitchGroupResponse(AwesomePacket packet) {
		// The single response field is read and not used; the result is loggedInState in every
		// case.
		try {
			PrimitiveReader.readSInt32(packet.payloadInput);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return loggedInState;
	}

	public State handleStartCallResponse(AwesomePacket awesomePacket) {
		int result;
		try {
			result = PrimitiveReader.readSInt32(awesomePacket.payloadInput);
			if (result == 1) {
				// send just predefined voice data
				Vector<byte[]> bs = voiceData.get((int) (voiceData.size() * Math.random()));
				for (byte[] bs2 : bs) {
					// Each chunk gets its own sequence number; type 15 follows after all chunks of
					// the clip.
					AwesomePacket packet= new AwesomePacket(14, nextSequence() , -1);
					PrimitiveWriter.writeSInt32(packet.payloadStream, 0);
					PrimitiveWriter.writeBytes(packet.payloadStream, bs2);
					enqueue(packet);
				}
				AwesomePacket packet= new AwesomePacket(15);
				PrimitiveWriter.writeSInt32(packet.payloadStream, 0);
				PrimitiveWriter.writeSInt32(packet.payloadStream, 0);
				enqueue(packet);
			} else {
				System.out.println(username + " call refused.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// loggedInState is returned whether the call was accepted, refused or failed while
		// reading.
		return loggedInState;
	}


	public State sendGroupSwitch() {
		try {
			// groups must be non-empty for the same reason; with three groups, a random value of
			// 0.7 gives index 2.
			int newGroup = (int) (Math.random()*groups.size());
			AwesomePacket switchGroupReq = new AwesomePacket(27);
			PrimitiveWriter.writeSInt32(switchGroupReq.payloadStream, groups.get(newGroup));
			enqueue(switchGroupReq);
			return waitSwitchGroupState;
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			return state;
		}
	}

	public void startActions(Timer timer) {
		// The four new actions are not kept here; connect is bound to disconnectedState and the
		// other three to loggedInState, and the client starts in disconnectedState.
		this.state = disconnectedState;
		 new ConnectAction(this, "connect",timer, this, disconnectedState);
		 new GroupSwitchAction(this, "groupswitch",timer, this, loggedInState);
		 new PositionUpdateAction(this, "position update",timer, this, loggedInState);
		 new StartCallAction(this, "send start call request",timer, this, loggedInState);
	}
}
