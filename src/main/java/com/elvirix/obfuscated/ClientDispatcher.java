/*
 * Drives one dispatcher thread over a set of blocking VoIP clients, one per user. The constructor
 * starts the thread. The thread builds the clients from the host, port and customer properties,
 * starts a PacketReaderThread over them and schedules their timer tasks. Clients report through
 * onClientReady, which queues them and wakes the loop. The loop then handles one client at a time
 * by packet code and schedules its next task. shutdown stops the reader and the timer and ends the
 * loop.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * Dispatches incoming packets of the stress-test clients. The run() method creates the clients
 * according to the properties. Clients that have a packet to process are handed in via onClientReady.
 */
public class ClientDispatcher implements ConnectionListener, Runnable {

	private boolean stopped=false;

	private Thread thread=null;
	private BlockingVoipClient[]  connections=null;
	private int connectionCount=0;
	private LinkedList<BlockingVoipClient> readyQueue=null;
	private PacketReaderThread reader=null;

	private Timer timer=null;
	private Vector<Integer> groupIds;

	private Vector<UserTO> users;

	private Properties properties;


	public ClientDispatcher(Vector<UserTO> userId, Vector<Integer> groupIds, Properties props){
		this.groupIds = groupIds;
		this.users = userId;
		// One client per user, so the connections array built in initConnections has exactly this
		// length.
		connectionCount = userId.size();
		this.properties = props;

		timer = new Timer("Timer Task");
		readyQueue=new LinkedList<BlockingVoipClient>();
		// run may start before the constructor returns, so every field it reads is assigned above
		// this line.
		thread=new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {


		initConnections();

		// The reader is created after initConnections so it gets the filled array; shutdown calls
		// reader.interrupt and so expects run to have reached here.
		reader = new PacketReaderThread(connections);

		for(int i=0; i<connectionCount; i++){
			connections[i].scheduleTasks(timer);
		}
		
		for(BlockingVoipClient client:connections){	
			client.scheduleNextTask(timer);
		}

		BlockingVoipClient readyClient;
		while(!stopped){
			readyClient=dequeueReady();

			if (readyClient!=null){
				BlockingAwesomePacket packetToProcess=readyClient.pollIncoming();

				// Only codes 0, 2, 13 and 28 are handled; a packet with any other code is dropped
				// and that client gets no next task scheduled here.
				switch (packetToProcess.getCode()){
					/* LOGIN FLOW   */
					case 0: // connect
						readyClient.switchState(readyClient.sendLogin(packetToProcess));
						readyClient.scheduleNextTask(timer);
					break;
						
					case 2: // login response
						readyClient.switchState(readyClient.handleLoginResponse(packetToProcess));
						readyClient.scheduleNextTask(timer);
					break;

					case 13:
						readyClient.switchState(readyClient.handleCallResponse(packetToProcess));
						readyClient.scheduleNextTask(timer);
					break;

					case 28:
						readyClient.switchState(readyClient.handleGroupSwitchResponse(packetToProcess));
						readyClient.scheduleNextTask(timer);
					break;

				}
			}

			// The queue is checked while holding this monitor. onClientReady's notifyAll needs the
			// same monitor, so a client added after the check still wakes the wait below instead
			// of being missed.
			synchronized(this) {
				synchronized(readyQueue) {
					// A non-empty queue skips the wait, so the loop drains all ready clients
					// before sleeping.
					if(!readyQueue.isEmpty()) continue;
				}
				try {
					// An interrupt is only printed and the loop continues; only the stopped flag
					// ends it.
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}



	}

	private void initConnections(){
		String host =properties.getProperty("host");
		int port=Integer.parseInt(properties.getProperty("port"));
		String customer = properties.getProperty("customer");

		connections=new BlockingVoipClient[connectionCount];

		// A single writer thread is shared by all clients, so every outgoing packet is sent from
		// one thread.
		PacketWriteThread pWriteThread=new PacketWriteThread();

		for(int i = 0; i<connectionCount; i++){
			// Client i gets user i's name and password; every client gets this dispatcher as
			// listener and the same group IDs.
			connections[i] = new BlockingVoipClient(host, port, customer, users.elementAt(i).getUsername(), users.elementAt(i).getPassword(), this, pWriteThread, groupIds);
		}
		
	}

	@Override
	public void onClientReady(BlockingVoipClient client){
		synchronized (readyQueue){
			readyQueue.add(client);
		}
		// Notifying after the queue lock is released wakes run's wait without holding both locks
		// at once.
		synchronized(this){
			this.notifyAll();
		}
	}

	public void shutdown(){
		reader.interrupt();
		timer.cancel();
		synchronized(this){
			// The flag is set under the monitor run waits on, and notifyAll wakes it so the while
			// check sees the flag.
			stopped=true;
			notifyAll();
		}
	}

	/**
	 * Takes clients in FIFO order, or returns null when none is waiting.
	 */
	private BlockingVoipClient dequeueReady(){
		synchronized(readyQueue){
			if(!readyQueue.isEmpty()){
				BlockingVoipClient element = readyQueue.getFirst();
				readyQueue.removeFirst();
				return element;
			}else{
				return null;
			}

		}
		
	}

}
