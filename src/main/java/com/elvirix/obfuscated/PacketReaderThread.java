package com.elvirix.obfuscated;

import java.io.IOException;

public class PacketReaderThread extends Thread{
	private VoipClient2[] connections;

	public PacketReaderThread(VoipClient2[] connections){
		super();
		this.connections=connections;
		start();
	}
	
	@Override
	public void run() {
		while(true){
			for (VoipClient2 client:connections){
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
