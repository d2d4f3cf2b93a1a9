/*
 * Models the wake-up packet, code 2, whose only payload is an unsigned request id written after
 * UDPPacket's code and client id header.
 */
package de.zaldevex.telco.voip.protocol.udp;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UDPWakeUp extends UDPPacket
{
  public int requestId;

  public UDPWakeUp(int clientId)
  {
    super(clientId);
  }

  public void readData(InputStream in) throws IOException
  {
    requestId = PrimitiveReader.readUInt32(in);
  }

  public void writeData(OutputStream out) throws IOException
  {
    PrimitiveWriter.writeUInt32(out,requestId);
  }

  public int getCode()
  {
    return 2;
  }

}
