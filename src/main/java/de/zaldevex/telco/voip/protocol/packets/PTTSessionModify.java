/*
 * Carries a session id, an operation code and a user id as three signed 32-bit values. setPayload
 * decodes them and writePayload encodes them in that same order, so reordering one side breaks the
 * other. Every setter, and setPayload once it has decoded, calls invalidatePayload() after the
 * fields change.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionModify extends PTTPrebuiltPacket
{
  /**
   * Operation codes 0 to 4 kept in the operation field; nothing in this class checks that a given
   * value lies in this range.
   */
  public final static int OPERATION_INVITE           = 0;
  public final static int OPERATION_REMOVE           = 1;
  public final static int OPERATION_RESERVE          = 2;
  public final static int OPERATION_START_REMOTE_CALL = 3;
  public final static int OPERATION_STOP_REMOTE_CALL = 4;

  private int sessionId;
  private int operation;
  private int userId;

  public PTTSessionModify()
  {
    super();
  }

  public PTTSessionModify( int sessionId, int operation, int userId )
  {
    this.sessionId = sessionId;
    this.operation = operation;
    this.userId    = userId;
  }

  public int getUserId()
  {
    return userId;
  }

  public int getOperation()
  {
    return operation;
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public void setSessionId( int sessionId )
  {
    this.sessionId = sessionId;
    invalidatePayload();
  }

  public void setOperation( int operation )
  {
    this.operation = operation;
    invalidatePayload();
  }

  public void setUserId( int userId )
  {
    this.userId = userId;
    invalidatePayload();
  }

  @Override
  public void setPayload( PTTPayload payload ) throws IOException 
  {
    sessionId = PrimitiveReader.readSInt32( payload );
    operation = PrimitiveReader.readSInt32( payload );
    userId    = PrimitiveReader.readSInt32( payload );
    
    invalidatePayload();
  }

  @Override
  public void writePayload( OutputStream out ) throws IOException 
  {
    PrimitiveWriter.writeSInt32( out, sessionId );
    PrimitiveWriter.writeSInt32( out, operation );
    PrimitiveWriter.writeSInt32( out, userId );
  }

  @Override
  public int getCode()
  {
    // Packet code for this type; the notification, request and response session packets use 45, 43
    // and 44.
    return 46;
  }

  @Override
  public int getPriority()
  {
    return 0;
  }

}
