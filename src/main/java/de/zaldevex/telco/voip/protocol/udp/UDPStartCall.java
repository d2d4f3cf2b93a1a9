/*
 * Models the call-start packet, code 1, which carries a client call id and a request id after the
 * header that UDPPacket writes. Outgoing packets can carry optional random padding, but readData
 * reads only the two ids, so any trailing padding is left unread. callStatus is neither read nor
 * written here.
 */
package de.zaldevex.telco.voip.protocol.udp;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class UDPStartCall extends UDPPacket
{
  /**
   * One static generator is shared by every instance, so padding from different packets comes from
   * the same sequence.
   */
  private static final Random random = new Random();

  public int clientCallId;

  public int requestId;

  /** call status code */
  public int callStatus = -1;

  /** UDP packet padding bytes */
  private byte[] padding = new byte[75];

  /** whether random padding bytes are appended to outgoing packets */
  private boolean paddingEnabled = false;

  public UDPStartCall(int clientId)
  {
    super(clientId);
  }

  public void readData(InputStream din) throws IOException
  {
    // Fields are read in the same order writeData writes them: the signed call id, then the
    // unsigned request id.
    clientCallId = PrimitiveReader.readSInt32(din);
    requestId    = PrimitiveReader.readUInt32(din);
  }

  public void writeData(OutputStream out) throws IOException
  {
    PrimitiveWriter.writeSInt32(out,clientCallId);
    PrimitiveWriter.writeUInt32(out,requestId);

    // Padding is off by default, so a fresh packet serializes to exactly the two ids after the
    // header.
    if (paddingEnabled)
    {
      // The 75-byte buffer is refilled in place each time, so repeated serialization of one packet
      // sends different padding.
      random.nextBytes(padding);
      PrimitiveWriter.writeBytes(out,padding);
    }
  }

  public void setPaddingEnabled(boolean paddingEnabled)
  {
    this.paddingEnabled = paddingEnabled;
  }

  public int getCode()
  {
    return 1;
  }

}
