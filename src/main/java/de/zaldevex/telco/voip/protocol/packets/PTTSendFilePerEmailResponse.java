/*
 * Response to a send-by-email request (code 0x3e9). It carries only a signed result code: 0 for
 * success, or 1 to 3 for the listed SMTP failures. The two-argument constructor ties it to the
 * request id, which is how newResponse on the request builds it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSendFilePerEmailResponse extends PTTPrebuiltPacket
{
  public static final int OKAY = 0;
  public static final int SMTP_NOT_CONFIGURED = 1;
  public static final int SMTP_NOT_CONNECTED  = 2;
  public static final int SMTP_SEND_FAILED = 3;
  /**
   * The result is written and read as one sint32. Values outside the constants pass through
   * unchanged.
   */
  private int result;

  public PTTSendFilePerEmailResponse()
  {
  }

  public PTTSendFilePerEmailResponse(int requestId,int result)
  {
    setRequestId(requestId);
    this.result = result;
  }

  @Override
  public void setPayload(PTTPayload payload) throws IOException
  {
    result = PrimitiveReader.readSInt32(payload);
    invalidatePayload();
  }

  @Override
  public void writePayload(OutputStream payload) throws IOException
  {
    PrimitiveWriter.writeSInt32(payload,result);
  }

  @Override
  public int getCode()
  {
	return 0x3e9;
  }

}
