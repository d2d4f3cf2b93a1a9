/*
 * Encodes a notification about a user in a session. Session id, user id and notification code come
 * first as signed 32-bit values, followed by an unsigned flag word that decides which optional
 * fields come next. A client descriptor follows when bit 1 is set, then a "by" user id when bit 2
 * is set, in that order in both setPayload and writePayload. setClientDescriptor and setByUserId
 * keep the bits in step with the fields, while setFlag, unsetFlag and setFlags change the bits
 * alone. Every mutator calls invalidatePayload().
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionNotification extends PTTPrebuiltPacket
{
  public final static int RESPONSE_INVITED           = 0;
  public final static int RESPONSE_ACK               = 1;
  public final static int RESPONSE_OKAY              = 2;
  public final static int SOS_START_CALL             = 3;
  public final static int SOS_STOP_CALL              = 4;
  public final static int RESPONSE_DENIED            = 10;
  /**
   * Shares the value 10 with RESPONSE_DENIED; the codes 10 to 17 all lie at or above it, while 0
   * to 4 lie below.
   */
  public final static int MINIMAL_NEGATIVE_RESPONSE  = 10;
  public final static int RESPONSE_BUSY              = 11;
  public final static int RESPONSE_HANGUP            = 12;
  public final static int RESPONSE_NOT_SUPPORTED     = 13;
  public final static int RESPONSE_TIMEOUT_OFFLINE   = 14;
  public final static int RESPONSE_REFUSED           = 15;
  public final static int RESPONSE_REMOVED           = 16;
  public final static int RESPONSE_HANDLED           = 17;

  /**
   * Bit masks within flags; each marks one optional field that follows the flag word on the wire.
   */
  public final static int FLAG_CLIENTDESCRIPTOR_SET  = 1;
  public final static int FLAG_BY_USERID_SET         = 2;

  private int sessionId;
  private int userId;
  private int notification;
  private int flags = 0;
  private int byUserId;
  private ClientDescriptor clientDescriptor = null;

  public PTTSessionNotification()
  {
    super();
  }

  public PTTSessionNotification( int sessionId, int userId, int responseCode )
  {
    this.sessionId    = sessionId;
    this.userId       = userId;
    this.notification = responseCode;
  }

  @Override
  public void setPayload( PTTPayload payload ) throws IOException 
  {
    sessionId  = PrimitiveReader.readSInt32( payload );
    userId     = PrimitiveReader.readSInt32( payload );
    notification   = PrimitiveReader.readSInt32( payload );
    // The flag word must be read before the optional fields because its bits decide whether they
    // are present; fields whose bit is clear are not read and keep whatever value the object held
    // before.
    flags          = PrimitiveReader.readUInt32( payload );
    
    if ( hasFlag( FLAG_CLIENTDESCRIPTOR_SET ))
    {
      // A new descriptor is made for each decode rather than filling one set earlier.
      clientDescriptor = new ClientDescriptor();
      PrimitiveReader.readDescriptor( payload, clientDescriptor );
    }

    if ( hasFlag( FLAG_BY_USERID_SET ))
      byUserId       = PrimitiveReader.readSInt32( payload );
    
    invalidatePayload();
  }

  @Override
  public void writePayload( OutputStream out ) throws IOException 
  {
    PrimitiveWriter.writeSInt32( out, sessionId );
    PrimitiveWriter.writeSInt32( out, userId );
    PrimitiveWriter.writeSInt32( out, notification );
    PrimitiveWriter.writeUInt32( out, flags );

    if ( hasFlag( FLAG_CLIENTDESCRIPTOR_SET ))
      PrimitiveWriter.writeDescriptor( out, clientDescriptor );

    if ( hasFlag( FLAG_BY_USERID_SET ))
      PrimitiveWriter.writeSInt32( out, byUserId );
  }

  public void setClientDescriptor( ClientDescriptor descriptor )
  {
    this.clientDescriptor = descriptor;
    // Passing null clears the bit, so no descriptor is written.
    if ( clientDescriptor != null )
      setFlag( FLAG_CLIENTDESCRIPTOR_SET );
    else
      unsetFlag( FLAG_CLIENTDESCRIPTOR_SET );
    
    invalidatePayload();
  }

  public void setByUserId( int byUserId )
  {
    this.byUserId = byUserId;
    setFlag( FLAG_BY_USERID_SET );
    
    invalidatePayload();
  }

  public boolean hasFlag( int flag )
  {
    // True only if every bit of the mask is set. With flags 3, hasFlag(1) gives 3 & 1 = 1, so
    // true; with flags 2 it gives 0, so false. A mask of 0 always gives true.
    return ( flags & flag ) == flag;
  }

  public void setFlag( int flag )
  {
    this.flags = flags | flag;
    invalidatePayload();
  }

  public void unsetFlag( int flag )
  {
    flags = flags & ( ~flag );
    invalidatePayload();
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

  public int getUserId()
  {
    return userId;
  }

  public void setUserId( int userId )
  {
    this.userId = userId;
    invalidatePayload();
  }

  public int getNotification()
  {
    return notification;
  }

  public void setNotification( int notification )
  {
    this.notification = notification;
    invalidatePayload();
  }

  public int getFlags()
  {
    return flags;
  }

  public void setFlags( int flags )
  {
    // Replaces the whole flag word, so it can switch optional fields on or off without touching
    // the values they hold.
    this.flags = flags;
    invalidatePayload();
  }

  public ClientDescriptor getClientDescriptor()
  {
    return clientDescriptor;
  }

  public int getByUserId()
  {
    return byUserId;
  }

  @Override
  public int getCode()
  {
    return 45;
  }

  @Override
  public int getPriority()
  {
    return 2;
  }

}
