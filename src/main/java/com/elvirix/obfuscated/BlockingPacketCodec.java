/*
 * Turns packets into length-prefixed frames on a stream and back again. Each frame is a code and a
 * byte length, then a body of flags, optional message and request ids, and payload. Flag 4 marks a
 * first part and flag 8 a last part, so a frame with both carries a whole packet. writePacket
 * splits payloads of 1024 bytes or more into parts. readPacket joins the parts in a caller-owned
 * map keyed by message id, and that map keeps its contents across calls.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class BlockingPacketCodec {

	private static int FRAGMENT_SIZE=1024;
	
	/**
	 * Reads frames until one completes a packet. The returned header comes from the final frame,
	 * and parts with no message id share key 0.
	 */
	public static BlockingAwesomePacket readPacket(InputStream src, HashMap<Integer, ByteArrayOutputStream> fragments) throws IOException {
		BlockingAwesomePacket ret ;
		ByteArrayInputStream frame ;
		int[] header;
		byte[] body ;		
		
		while(true){
		
			ret=null;
			frame=null;
			header= new int[5];
			body=null;
			
			header[0]=PrimitiveReader.readUInt32(src); // read code
			header[1]=PrimitiveReader.readUInt32(src); // read length
			if (header[1] < 0)
				throw new IOException("negative length " + header[1]);
			body=IOUtils.readAtLeast(src,header[1]); 
			frame=new ByteArrayInputStream(body);
			
			header[2]=PrimitiveReader.readUInt32(frame); // flags
			
			if(( header[2] & 0x1) >0)
				header[3]=PrimitiveReader.readUInt32(frame); // msgid
			
			if(( header[2] & 0x2) >0)
				header[4]=PrimitiveReader.readUInt32(frame); // reqid
			
			// Bit 0x20 marks an extra section whose length prefix says how many bytes to drop;
			// writePacket never sets it.
			if(( header[2] & 0x20) >0)
				frame.skip(PrimitiveReader.readUInt32(frame)); // skip length-prefixed section
			
			body = IOUtils.readAll(frame);

		
			if((header[2] & 0x4) >0 && (header[2] & 0x8) >0){
				ret = new BlockingAwesomePacket(header, body);
				break;
			}else{
				if(!fragments.containsKey(Integer.valueOf(header[3]))){
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(body);
					fragments.put(Integer.valueOf(header[3]), buffer);	
				}else{
					ByteArrayOutputStream buffer = fragments.get(Integer.valueOf(header[3]));
					buffer.write(body);
				}
				
				// Without bit 8 the loop reads the next frame and leaves this part buffered.
				if((header[2] & 0x8) >0){
					ret = new BlockingAwesomePacket(header, fragments.remove(Integer.valueOf(header[3])).toByteArray());
					break;
				}
			}
			
		}// while
		return ret;
	}

	public static void writePacket(BlockingAwesomePacket packet, OutputStream out) throws IOException{
		 int offset;

		packet.finishWriting();

		
		// A payload under 1024 bytes goes out in one frame flagged 4|8=12, so readPacket takes it
		// whole.
		if (packet.payload.length<FRAGMENT_SIZE){
			PrimitiveWriter.writeUInt32(out,packet.getCode());
			ByteArrayOutputStream os=new ByteArrayOutputStream(32);
			PrimitiveWriter.writeUInt32(os,(packet.header[2]&3)|12);
			if (packet.getMessageId()>=0) {
				PrimitiveWriter.writeUInt32(os,packet.getMessageId());
			}
			if (packet.getRequestId()>=0) {
				PrimitiveWriter.writeUInt32(os,packet.getRequestId());
			}
			byte[] headerdata=os.toByteArray();
			PrimitiveWriter.writeUInt32(out,headerdata.length+packet.payload.length);
			PrimitiveWriter.writeBytes(out,headerdata);
			PrimitiveWriter.writeBytes(out,packet.payload);
		} else {
			// fragmented: full-sized parts first, then the rest
			offset = 0;
			boolean first = true;

			// Example: 2500 bytes gives full parts at offsets 0 and 1024, the first flagged 4,
			// then a last part of 452 bytes from offset 2048. Exactly 1024 bytes skips this loop
			// and sends only a part flagged 8, which readPacket still returns after buffering it.
			while(packet.payload.length > offset+FRAGMENT_SIZE){
				PrimitiveWriter.writeUInt32(out,packet.getCode());
				ByteArrayOutputStream os=new ByteArrayOutputStream(32);
			
				if(first){
					PrimitiveWriter.writeUInt32(os,(packet.header[2]&3)|4); // first fragment flag
					first = false;
				}else
					PrimitiveWriter.writeUInt32(os,(packet.header[2]&3));
				
				if (packet.getMessageId()>=0) {
					PrimitiveWriter.writeUInt32(os,packet.getMessageId());
				}
				if (packet.getRequestId()>=0) {
					PrimitiveWriter.writeUInt32(os,packet.getRequestId());
				}
				byte[] headerdata=os.toByteArray();
				// The length counts the header bytes as well as the payload slice, matching the
				// body that readPacket reads.
				PrimitiveWriter.writeUInt32(out,FRAGMENT_SIZE+headerdata.length);
				PrimitiveWriter.writeBytes(out,headerdata);
				PrimitiveWriter.writeBytesRange(out,packet.payload, offset, FRAGMENT_SIZE);
				offset += FRAGMENT_SIZE;

			}
			
			System.out.println("LAST FRAGMENT: " + offset);			
			
			// last part
			
			PrimitiveWriter.writeUInt32(out,packet.getCode());
			ByteArrayOutputStream os=new ByteArrayOutputStream(32);
			PrimitiveWriter.writeUInt32(os,(packet.header[2]&3)|8); // last fragment flag
			if (packet.getMessageId()>=0) {
				PrimitiveWriter.writeUInt32(os,packet.getMessageId());
			}
			if (packet.getRequestId()>=0) {
				PrimitiveWriter.writeUInt32(os,packet.getRequestId());
			}
			byte[] headerdata=os.toByteArray();
			PrimitiveWriter.writeUInt32(out,(packet.payload.length-offset)+headerdata.length);
			PrimitiveWriter.writeBytes(out,headerdata);
			PrimitiveWriter.writeBytesRange(out,packet.payload, offset, packet.payload.length - offset);
			
		}
		
		out.flush();
	}

}
