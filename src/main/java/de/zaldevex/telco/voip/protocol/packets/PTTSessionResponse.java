/*
 * Answers a session request with two signed 32-bit values, session id then response code, read by
 * setPayload and written by writePayload in that order. Both setters and setPayload call
 * invalidatePayload() after the change.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionResponse extends PTTPrebuiltPacket
{
  /**
   * These codes share their values with the matching PTTSessionNotification constants; 0 and codes
   * above 13 have no name here.
   */
  public final static int RESPONSE_ACK               = 1;
  public final static int RESPONSE_OKAY              = 2;
  public final static int RESPONSE_DENIED            = 10;
  public final static int RESPONSE_BUSY              = 11;
  public final static int RESPONSE_HANGUP            = 12;
  public final static int RESPONSE_NOT_SUPPORTED     = 13;

  private int sessionId;
  private int response;

  public PTTSessionResponse()
  {
    super();
  }

  public PTTSessionResponse( int sessionId, int responseCode )
  {
    super();
    this.sessionId = sessionId;
    this.response  = responseCode;
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public int getResponse()
  {
    return response;
  }

  public void setSessionId( int sessionId )
  {
    this.sessionId = sessionId;
    invalidatePayload();
  }

  public void setResponse( int response )
  {
    this.response = response;
    invalidatePayload();
  }

  @Override
  public void setPayload( PTTPayload payload ) throws IOException 
  {
    sessionId = PrimitiveReader.readSInt32( payload );
    response = PrimitiveReader.readSInt32( payload );
    invalidatePayload();
  }

  @Override
  public void writePayload( OutputStream out ) throws IOException 
  {
    PrimitiveWriter.writeSInt32( out, sessionId );
    PrimitiveWriter.writeSInt32( out, response );
  }

  /**
   * Unlike the other session packets, this class does not override getPriority, so the value from
   * PTTPrebuiltPacket applies.
   */
  @Override
  public int getCode()
  {
    return 44;
  }
}
