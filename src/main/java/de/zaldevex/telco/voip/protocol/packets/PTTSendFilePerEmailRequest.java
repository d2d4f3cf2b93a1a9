/*
 * Request asking the peer to send a file by e-mail (code 0x3e8, priority 2). The payload is a
 * header of target address, file name and an extension-byte count, followed directly by the raw
 * file content. getPayload builds the header in memory and chains it in front of the content
 * stream. setPayload reads the header, skips any extension bytes and keeps the rest of the payload
 * as the content. close releases that stream, and newResponse builds the matching response tied to
 * this packet's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTSendFilePerEmailRequest extends PTTPacket
{
  private static final Log log = LogFactory.getLog(PTTSendFilePerEmailRequest.class);

  private String targetEmail;
  private String filename;
  private InputStream content;

  public PTTSendFilePerEmailRequest()
  {
  }

  public PTTSendFilePerEmailRequest(String email, String filename, InputStream content)
  {
    // All three parts are required. Any null argument is rejected before a field is set.
    if (email==null || filename==null || content==null) throw new IllegalArgumentException("wrong send per email request");
    targetEmail = email;
    this.filename  = filename;
    this.content = content;
  }

  /**
   * Returns a stream of the file contents.
   */
  public InputStream getContent()
  {
    return content;
  }

  /**
   * Returns the name of the file to be sent.
   */
  public String getFilename()
  {
    return filename;
  }

  public String getTargetEmail()
  {
    return targetEmail;
  }

  @Override
  public InputStream getPayload() throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrimitiveWriter.writeString(out,targetEmail);
    PrimitiveWriter.writeString(out,filename);
    // The sender always declares 0 extension bytes, so the content starts right after this count.
    PrimitiveWriter.writeUInt32(out,0);
    InputStream header = new ByteArrayInputStream(out.toByteArray());

    // The header stream comes before the content stream, in the order setPayload reads them.
    return new ChainedInputStream(new InputStream[] {header,content});
  }

  @Override
  public void setPayload(PTTPayload payload) throws IOException
  {
    this.targetEmail = PrimitiveReader.readString(payload);
    this.filename    = PrimitiveReader.readString(payload);
    int extCount = PrimitiveReader.readUInt32(payload);
    // Any declared extension bytes are skipped, so the content read afterwards starts after them.
    if (extCount>0)
        payload.skip(extCount);

    content = payload.readStream(-1);
  }

  public void close()
  {
    // The field is set to null only after a successful close. If close throws, the error is logged
    // and the stream stays referenced.
    if (content!=null)
    {
      try
      {
        content.close();
        content = null;
      }
      catch (IOException e)
      {
        log.error("SendFilePerEmail",e);
      }
    }
  }

  public PTTSendFilePerEmailResponse newResponse(int code)
  {
    // The response reuses this request's id as its request id.
    return new PTTSendFilePerEmailResponse(getId(),code);
  }
  @Override
  public int getCode()
  {
	return 0x3e8;
  }
  @Override
  public int getPriority()
  {
	return 2;
  }

}
