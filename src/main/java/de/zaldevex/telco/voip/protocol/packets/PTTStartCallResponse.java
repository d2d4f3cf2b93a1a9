/*
 * Answers a start-call request. It holds a boolean result, the call type as a signed 32-bit value
 * and an unsigned flag word. A call id follows when bit 1 is set and a reason code when bit 2 is
 * set, in that order on both read and write. setCallId and setReason raise their bit along with
 * the value, and every mutator calls invalidatePayload(). PTTStartCallRequest.newReponse creates
 * one carrying the request's type.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTStartCallResponse extends PTTPrebuiltPacket
{
  /**
   * Named values for the boolean result passed to the constructor and returned by isOK.
   */
  public final static boolean RESULT_OKAY                  = true;
  public final static boolean RESULT_DENIED                = false;

  /**
   * Reason codes held in reason; REASON_UNKNOWN equals the field's default of 0, which getReason
   * returns on a new object where no reason was set.
   */
  public final static int REASON_UNKNOWN                   = 0;
  public final static int REASON_GROUP_BUSY                = 1;
  public final static int REASON_MAX_DELAY                 = 2;
  public final static int REASON_NO_RECEIVER_FOUND         = 3;
  public final static int REASON_NO_GROUP                  = 4;
  public final static int REASON_MUTED                     = 5;
  public final static int REASON_ALREADY_ACTIVE            = 6;
  public final static int REASON_DENIED                    = 7;
  
  public final static int FLAG_CALLID_SET                  = 1;
  public final static int FLAG_REASON_SET                  = 2;

  private boolean result;
  private int type;
  private int callId;
  /**
   * Starts at 0, so neither optional field is written until setCallId or setReason runs.
   */
  private int flags;
  private int reason;

  public PTTStartCallResponse()
  {
    super();
  }

  public PTTStartCallResponse( boolean result, int type )
  {
    super();
    this.result = result;
    this.type   = type;
  }

  @Override
  public void setPayload( PTTPayload payload ) throws IOException 
  {
    result   = PrimitiveReader.readBoolean( payload );
    type     = PrimitiveReader.readSInt32( payload );
    // Read before the optional fields because its bits decide whether call id and reason are
    // present.
    flags    = PrimitiveReader.readUInt32( payload );
    if ( hasFlag( FLAG_CALLID_SET ))
      callId   = PrimitiveReader.readSInt32( payload );
    if ( hasFlag( FLAG_REASON_SET ))
      reason   = PrimitiveReader.readSInt32( payload );
    
    invalidatePayload();
  }

  @Override
  public void writePayload( OutputStream out ) throws IOException 
  {
    PrimitiveWriter.writeBoolean( out, result );
    PrimitiveWriter.writeSInt32( out, type );
    PrimitiveWriter.writeUInt32( out, flags );
    if ( hasFlag( FLAG_CALLID_SET ))
      PrimitiveWriter.writeSInt32( out, callId );
    if ( hasFlag( FLAG_REASON_SET ))
      PrimitiveWriter.writeSInt32( out, reason );
  }

  public void setCallId( int callId )
  {
    setFlag( FLAG_CALLID_SET );
    this.callId = callId;
    invalidatePayload();
  }

  public void setReason( int code )
  {
    setFlag( FLAG_REASON_SET );
    this.reason = code;
    invalidatePayload();
  }

  public int getType()
  {
    return type;
  }

  public boolean isOK()
  {
    return result;
  }

  public int getCallId()
  {
    return callId;
  }

  public boolean hasFlag( int code )
  {
    return ( flags & code ) == code;
  }

  public void setFlag( int code )
  {
    flags = flags | code;
    invalidatePayload();
  }

  public void unsetFlag( int code )
  {
    flags = flags & ( ~code );
    invalidatePayload();
  }

  public int getReason()
  {
    return reason;
  }
  
  @Override
  public int getCode()
  {
    return 13;
  }

}
