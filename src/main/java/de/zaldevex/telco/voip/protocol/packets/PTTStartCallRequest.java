/*
 * Encodes a request to start a call. The stream begins with the call type as a signed 32-bit value
 * and an unsigned flag word. Each optional field whose bit is set then follows in ascending bit
 * order: server call id (1), codec number and parameters (2), receiver list (4), originator id
 * (8), session id (16), client call id (32), speaker (64), server start time (128) and originator
 * descriptor (256). setPayload and writePayload walk this same order, so a new field needs a new
 * bit and matching steps on both sides. Setters such as setSessionId, setReceivers and setSpeaker
 * raise their bit, while setOriginatorId, setCodec(int) and the plain count and array setters
 * leave the bits alone. Every mutator calls invalidatePayload().
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class PTTStartCallRequest extends PTTPrebuiltPacket
{
  /**
   * Codec numbers for the codec field; getCodec falls back to PTTCodec.DEFAULT_CODEC when no codec
   * bit is set.
   */
  public final static int CODEC_SPEEX                 = 0;
  public final static int CODEC_AMR                   = 1;

  public final static int TYPE_GROUP_BROADCAST        = 0;
  public final static int TYPE_DIRECT_UNICAST         = 1;
  public final static int TYPE_DIRECT_DISPATCHER_BROADCAST = 2;
  public final static int TYPE_SESSION_BROADCAST      = 3;
  public final static int TYPE_REPLAY                 = 4;

  /**
   * Declared out of bit order, but the encoding runs by bit value, not by this listing.
   */
  public final static int FLAG_CLIENT_CALLID_SET      = 32;  
  public final static int FLAG_SESSION_SET            = 16;
  public final static int FLAG_CODEC_SET              = 2;
  public final static int FLAG_RECEIVERS_SET          = 4;
  public final static int FLAG_ORIGINATOR_SET         = 8;
  public final static int FLAG_SERVER_CALLID_SET      = 1;  
  public final static int FLAG_START_CALL_SERVER_TIME_SET = 128;
  public final static int FLAG_SPEAKER_SET            = 64;
  public final static int FLAG_ORIGINATOR_DESCRIPTOR_SET = 256;

  private int flags = 0;
  private int clientCallId;
  private int type = TYPE_GROUP_BROADCAST; 
  /**
   * Count written before the receiver ids; writePayload sends exactly this many entries from
   * receiverIds, so the array must hold at least that many.
   */
  private int numReceiverIds;
  private int[] receiverIds = null;
  private int sessionId;
  private int originatorId;
  private int serverCallId;
  private long startCallServerTime;
  private int codec;
  private String codecParams;
  private String speaker;
  private ClientDescriptor originator;

  public PTTStartCallRequest()
  {
    super();
  }

  public PTTStartCallRequest( int type )
  {
    super();
    this.type = type;
  }

  public PTTStartCallRequest( int type, int codec, String codecParams )
  {
    super();
    this.type = type;
    setCodec( codec, codecParams );
  }

  public int getClientCallId()
  {
    return clientCallId;
  }

  public int getType()
  {
    return type;
  }

  public int[] getReceiverIds()
  {
    return receiverIds;
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public int getOriginatorId()
  {
    return originatorId;
  }

  public int getFlags()
  {
    return flags;
  }

  public int getServerCallId()
  {
    return serverCallId;
  }

  public String getCodecParams()
  {
    return codecParams;
  }

  public int getNumReceiverIds()
  {
    return numReceiverIds;
  }

  public void setOriginatorId( int originatorId )
  {
    this.originatorId = originatorId;
    invalidatePayload();
  }

  /**
   * Unlike setCodec(int, String), this method and setCodecParams leave FLAG_CODEC_SET unchanged,
   * so the value is encoded only if that bit is already on.
   */
  public void setCodec( int codec )
  {
    this.codec = codec;
    invalidatePayload();
  }

  public void setCodecParams( String codecParams )
  {
    this.codecParams = codecParams;
    invalidatePayload();
  }

  public void setType( int type )
  {
    this.type = type;
    invalidatePayload();
  }

  /**
   * Replaces the whole flag word; the field values stay as they are and are written or skipped
   * according to the new bits.
   */
  public void setFlags( int flags )
  {
    this.flags = flags;
    invalidatePayload();
  }

  /**
   * setNumReceiverIds and setReceiverIds change the count and the array separately; setReceivers
   * sets both from one array.
   */
  public void setNumReceiverIds( int numReceiverIds )
  {
    this.numReceiverIds = numReceiverIds;
    invalidatePayload();
  }

  public void setReceiverIds( int[] receiverIds )
  {
    this.receiverIds = receiverIds;
    invalidatePayload();
  }

  @Override
  public void setPayload( PTTPayload payload ) throws IOException 
  {
    type  = PrimitiveReader.readSInt32( payload );
    // Must precede the optional fields, since its bits decide which ones are read; fields not
    // present keep their previous values.
    flags = PrimitiveReader.readUInt32( payload ); 

    if ( hasFlag( FLAG_SERVER_CALLID_SET ))
      serverCallId = PrimitiveReader.readSInt32( payload );

    if ( hasFlag( FLAG_CODEC_SET ))
    {
      codec = PrimitiveReader.readSInt32( payload );
      codecParams = PrimitiveReader.readString( payload );
    }

    if ( hasFlag( FLAG_RECEIVERS_SET ))
    {
      numReceiverIds = PrimitiveReader.readUInt32( payload );
      // A negative count is rejected before any array is allocated.
      if ( numReceiverIds < 0 )
        throw new IOException( "invalid receiver count: " + numReceiverIds );
      receiverIds = readReceiverIds( payload, numReceiverIds );
    }

    if ( hasFlag( FLAG_ORIGINATOR_SET ))
      originatorId = PrimitiveReader.readSInt32( payload );

    if ( hasFlag( FLAG_SESSION_SET ))
      sessionId = PrimitiveReader.readSInt32( payload );

    if ( hasFlag( FLAG_CLIENT_CALLID_SET ))
      clientCallId = PrimitiveReader.readSInt32( payload );

    if ( hasFlag( FLAG_SPEAKER_SET ))
      speaker = PrimitiveReader.readString( payload );

    if ( hasFlag( FLAG_START_CALL_SERVER_TIME_SET ))
      startCallServerTime = PrimitiveReader.readSInt64( payload );

    if ( hasFlag( FLAG_ORIGINATOR_DESCRIPTOR_SET ))
    {
      originator = new ClientDescriptor();
      PrimitiveReader.readDescriptor( payload, originator );
    }
    
    invalidatePayload();
  }

  /**
   * Reads count signed ids into an array that starts with at most 64 slots and doubles only as
   * entries are actually read. A large count in a short payload therefore fails in the reader
   * instead of allocating the full size first. For count 200 the array grows from 64 to 128, then
   * to min(200, 256) = 200, so its length always ends equal to count; count 0 returns an empty
   * array.
   */
  private static int[] readReceiverIds( PTTPayload payload, int count ) throws IOException
  {
    int[] ids = new int[Math.min( count, 64 )];
    for ( int i = 0; i < count; i++ )
    {
      if ( i == ids.length )
        ids = Arrays.copyOf( ids, (int) Math.min( count, ids.length * 2L ));
      ids[i] = PrimitiveReader.readSInt32( payload );
    }
    return ids;
  }

  @Override
  public void writePayload( OutputStream out ) throws IOException 
  {
    PrimitiveWriter.writeSInt32( out, type );
    PrimitiveWriter.writeUInt32( out, flags );

    if ( hasFlag( FLAG_SERVER_CALLID_SET ))
      PrimitiveWriter.writeSInt32( out, serverCallId );

    if ( hasFlag( FLAG_CODEC_SET ))
    {
      PrimitiveWriter.writeSInt32( out, codec );
      PrimitiveWriter.writeString( out, codecParams );
    }

    if ( hasFlag( FLAG_RECEIVERS_SET ))
    {
      PrimitiveWriter.writeUInt32( out, numReceiverIds );
      for ( int i = 0; i < numReceiverIds; i++ )
      {
        PrimitiveWriter.writeSInt32( out, receiverIds[i] );
      }
    }

    if ( hasFlag( FLAG_ORIGINATOR_SET ))
      PrimitiveWriter.writeSInt32( out, originatorId );

    if ( hasFlag( FLAG_SESSION_SET ))
      PrimitiveWriter.writeSInt32( out, sessionId );

    if ( hasFlag( FLAG_CLIENT_CALLID_SET ))
      PrimitiveWriter.writeSInt32( out, clientCallId );

    if ( hasFlag( FLAG_SPEAKER_SET ))
      PrimitiveWriter.writeString( out, speaker );

    if ( hasFlag( FLAG_START_CALL_SERVER_TIME_SET ))
      PrimitiveWriter.writeSInt64( out, startCallServerTime );

    if ( hasFlag( FLAG_ORIGINATOR_DESCRIPTOR_SET ))
      PrimitiveWriter.writeDescriptor( out, originator );
  }

  public void setServerCallId( int serverCallId )
  {
    this.serverCallId = serverCallId;
    setFlag( FLAG_SERVER_CALLID_SET );
    invalidatePayload();
  }

  public void setClientCallId( int clientCallId )
  {
    this.clientCallId = clientCallId;
    setFlag( FLAG_CLIENT_CALLID_SET );
    invalidatePayload();
  }

  public long getStartCallServerTime()
  {
    return startCallServerTime;
  }

  public void setStartCallServerTime( long time )
  {
    this.startCallServerTime = time;
    setFlag( FLAG_START_CALL_SERVER_TIME_SET );
    invalidatePayload();
  }

  public void setSessionId( int sessionId )
  {
    this.sessionId = sessionId;
    setFlag( FLAG_SESSION_SET );
    invalidatePayload();
  }

  public void setCodec( int codecNo, String codecParams )
  {
    this.codec = codecNo;
    this.codecParams = codecParams;
    setFlag( FLAG_CODEC_SET );
    invalidatePayload();
  }

  public void setCodec( PTTCodec codec )
  {
    this.codec = codec.codecNo;
    this.codecParams = codec.codecParams;
    setFlag( FLAG_CODEC_SET );
    invalidatePayload();
  }

  public String getSpeaker()
  {
    return speaker;
  }

  public void setSpeaker( String speaker )
  {
    this.speaker = speaker;
    // An empty or null speaker clears the bit, so nothing is written for it, though the field
    // still holds the value given.
    if ( speaker == null || speaker.length() == 0 )
      unsetFlag( FLAG_SPEAKER_SET );
    else
      setFlag( FLAG_SPEAKER_SET );
    invalidatePayload();
  }

  public void setReceivers( int[] receiverIds )
  {
    // A null array throws NullPointerException here, before any field changes.
    this.numReceiverIds = receiverIds.length;
    this.receiverIds = receiverIds;
    setFlag( FLAG_RECEIVERS_SET );
    invalidatePayload();
  }

  /**
   * Sets the numeric originator id under bit 8, separate from the descriptor overload, which uses
   * bit 256.
   */
  public void setOriginator( int originatorId )
  {
    this.originatorId = originatorId;
    setFlag( FLAG_ORIGINATOR_SET );
    invalidatePayload();
  }

  public PTTCodec getCodec()
  {
    // When the codec bit is set, each call builds a new PTTCodec from the fields.
    return hasFlag( FLAG_CODEC_SET ) 
            ? new PTTCodec( codec, codecParams ) 
            : PTTCodec.DEFAULT_CODEC;
  }

  public int getCodecId()
  {
    // Reports the default codec's number when the bit is clear, not the raw codec field.
    return getCodec().codecNo;
  }

  /**
   * The response keeps this request's type and gets the server call id only when one was set;
   * otherwise its call-id bit stays clear.
   */
  public PTTStartCallResponse newReponse( boolean ok )
  {
    PTTStartCallResponse response = new PTTStartCallResponse( ok, type );
    if ( hasFlag( FLAG_SERVER_CALLID_SET ))
      response.setCallId( serverCallId );
    return response;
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

  public ClientDescriptor getOriginator()
  {
    return originator;
  }

  public void setOriginator( ClientDescriptor originator )
  {
    // The bit follows whether the descriptor is null, so a null descriptor is left out of the
    // encoding.
    if ( originator != null )
      setFlag( FLAG_ORIGINATOR_DESCRIPTOR_SET );
    else
      unsetFlag( FLAG_ORIGINATOR_DESCRIPTOR_SET );
    
    this.originator = originator;
    invalidatePayload();
  }

  public static boolean isSessionCall( int type )
  {
    // isSessionCall and isStandaloneCall are exact opposites: for any type exactly one of them
    // returns true.
    return type == TYPE_SESSION_BROADCAST;
  }

  public static boolean isStandaloneCall( int type )
  {
    return type != TYPE_SESSION_BROADCAST;
  }

  @Override
  public int getCode()
  {
    return 11;
  }

  @Override
  public int getPriority()
  {
    return 0;
  }
}
