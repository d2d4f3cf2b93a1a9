package com.elvirix.obfuscated;

import java.io.IOException;
import java.util.LinkedList;

public class PacketWriteThread extends Thread {
	public LinkedList<VoipClient2> queue = new LinkedList<VoipClient2>();
	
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
			
			VoipClient2 job = dequeue();
			
			try{
				PacketCodec2.writePacket(job.takeOutgoing(), job.out);
			}catch(NullPointerException e){
				System.out.println("WARNING: tryed to send packet over terminated connection");
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	

	private VoipClient2 dequeue(){
		VoipClient2 retval = null;
		
		synchronized(queue){
			retval = queue.getFirst();
			queue.removeFirst();
		}
		
		return retval;
		
	}

}
