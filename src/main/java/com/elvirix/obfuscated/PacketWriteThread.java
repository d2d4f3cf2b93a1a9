/*
 * Sends outgoing packets for many clients from one thread, started by the constructor. Clients put
 * in the public queue are taken in FIFO order, and each one's takeOutgoing packet is written to
 * its out stream through BlockingPacketCodec. Code adding to the queue must do so under the
 * queue's monitor and notify it, or the thread stays in wait. An interrupt during wait ends the
 * thread. A NullPointerException while writing is reported as a terminated connection.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.util.LinkedList;

public class PacketWriteThread extends Thread {
	public LinkedList<BlockingVoipClient> queue = new LinkedList<BlockingVoipClient>();
	
	public PacketWriteThread(){
		super("AwesomePacketWriteThread");
		start();
	}
	
	@Override
	public void run() {
		while (true){
			synchronized(queue){
				if (queue.isEmpty()){
					try{
						queue.wait();
					}catch(InterruptedException e){
						e.printStackTrace();
						return;
					}
				}
			}
			
			// Each pass takes one entry, after the queue lock has been released.
			BlockingVoipClient job = dequeue();
			
			try{
				BlockingPacketCodec.writePacket(job.takeOutgoing(), job.out);
			}catch(NullPointerException e){
				System.out.println("WARNING: tryed to send packet over terminated connection");
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	

	private BlockingVoipClient dequeue(){
		BlockingVoipClient retval = null;
		
		synchronized(queue){
			retval = queue.getFirst();
			queue.removeFirst();
		}
		
		return retval;
		
	}

}
