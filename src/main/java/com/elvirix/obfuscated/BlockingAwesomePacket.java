/*
 * Holds one packet as a five-slot int header and a byte payload. Packets built for sending collect
 * bytes in outputStream until finishWriting turns them into payload. Packets built from a received
 * frame expose payload through inputStream. Bits 1 and 2 of header[2] mark whether header[3]
 * (message id) and header[4] (request id) are set.
 */
package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BlockingAwesomePacket {
	// code, length, flags, message id, request id
	public int[] header;
	public ByteArrayInputStream inputStream;
	public byte[] payload;
	public ByteArrayOutputStream outputStream;
	
	public BlockingAwesomePacket(int code){
		header = new int[5];
		header[0]=code;
		outputStream = new ByteArrayOutputStream();
	}
	
	/**
	 * A negative id leaves its flag bit clear, so the matching getter later returns -1.
	 */
	public BlockingAwesomePacket(int code, int messageId, int requestId) {
		header=new int[5];
		header[0]=code;
		if (messageId>=0)
		{
			header[2]|=1; // set flag
			header[3]=messageId;
		}
		if (requestId>=0)
		{
			header[2]|=2; // set flag
			header[4]=requestId;
		}
		outputStream=new ByteArrayOutputStream();
	}

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public BlockingAwesomePacket(int[] header, byte[] payload){
		this.header=header;
		this.payload=payload;
		inputStream=new ByteArrayInputStream(payload);
	}

	/**
	 * Call once, after all writes; a second call finds outputStream already null.
	 */
	public void finishWriting(){
		payload=outputStream.toByteArray();
		outputStream=null;
	}

	public int getCode() {
		return header[0];
	}
	
	public int getMessageId()
	{
		if ((header[2]&1)>0)
		{
			return header[3];
		}
		return -1;
	}
	
	public int getRequestId()
	{
		if ((header[2]&2)>0)
		{
			return header[4];
		}
		return -1;
	}

	
	@Override
	public String toString() {
		StringBuffer result= new StringBuffer("<AwesomePacket code=\"");
		result.append(header[0]);
		result.append("\" len=\"");
		result.append(payload != null ? payload.length : 0);
		result.append("\" ");
		if (getMessageId()>=0)
		{
		result.append("messageId=\"");
		result.append(getMessageId());
		result.append("\" ");
		}
		if (getRequestId()>=0)
		{
		result.append("requestId=\"");
		result.append(getRequestId());
		result.append("\" ");
		}
		result.append(">");
		if (payload!=null){
			for (byte b: payload){
				result.append(b+" ");
			}
		}
		result.append("</AwesomePacket>");
		
		return result.toString();
	}

	
}
