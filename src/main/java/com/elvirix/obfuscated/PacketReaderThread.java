/*
 * Polls every client's input stream in an endless busy loop and calls readPacket only when bytes
 * are available. It holds the client's monitor during the check and the read, so they never
 * overlap other code synchronized on that client. The thread starts itself from the constructor.
 */
package com.elvirix.obfuscated;

import java.io.IOException;

public class PacketReaderThread extends Thread{
	private BlockingVoipClient[] connections;

	public PacketReaderThread(BlockingVoipClient[] connections){
		super();
		this.connections=connections;
		start();
	}
	
	@Override
	public void run() {
		while(true){
			for (BlockingVoipClient client:connections){
				synchronized(client){
					if(client.in!=null){
						try{
							if(client.in.available()>0){
								client.readPacket();
							}
						}catch(IOException e){
							e.printStackTrace();
						}
					}		
				}
			}
		}
	}

}
