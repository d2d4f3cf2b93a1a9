/*
 * Runs PTTSocket.runWriteLoop for one socket on its own named thread.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTSocket;

/**
 * Thread that runs the write loop of a PTTSocket.
 * 
 */
public class WriteThread extends Thread
{
	final PTTSocket socket;

	public WriteThread(PTTSocket socket, String threadName)
	{
		super(threadName);
		this.socket = socket;
	}

	@Override
	public void run()
	{
		try
		{
			PTTSocket.runWriteLoop(socket);
		} 
		catch (Throwable e) 
		{
			// Any Throwable, errors included, is logged and the socket is marked closed before the
			// thread ends.
			PTTSocket.getLog().error("Write thread crashed", e);
			PTTSocket.setClosed(socket, true);
		}
	}   
}
