/*
 * Encodes a request to open a session. Type and session id come first as signed 32-bit values,
 * then the originator's client descriptor, then an unsigned flag word. A topic string follows only
 * when FLAG_TOPIC_SET is on, and a group id only when FLAG_GROUP_SET is on. The topic and group
 * getters consult their flag, so a value left in a field is hidden once its bit is cleared. The
 * setters change bits through setFlag or unsetFlag, which call invalidatePayload().
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionRequest extends PTTPrebuiltPacket
{
  public final static int TYPE_CONFERENCE_SESSION     = 0;
  public final static int TYPE_DISPATCHER_SESSION     = 1;
  public final static int TYPE_SOS_SESSION            = 2;

  private final static int FLAG_TOPIC_SET             = 1;
  /**
   * These flags and the remote-call and duplex ones add no payload data; they exist only as bits
   * in flags.
   */
  private final static int FLAG_EMPTY_SESSION         = 2;
  private final static int FLAG_AUTO_ACCEPT           = 4;
  private final static int FLAG_REMOTE_CALL           = 8;
  private final static int FLAG_DUPLEX_MODE           = 16;
  private final static int FLAG_GROUP_SET             = 32;

  private int type;
  private int sessionId;
  /**
   * -1 stands for no group and is what getGroupId returns whenever FLAG_GROUP_SET is clear.
   */
  private int groupId = -1;
  private String topic;
  private ClientDescriptor originator;
  private int flags = 0;

  public PTTSessionRequest()
  {
    super();
  }

  public PTTSessionRequest( int type, int sessionId, ClientDescriptor originator )
  {
    // Rejects a null originator and a negative type or session id; the no-argument constructor
    // skips these checks and leaves the fields for setPayload to fill.
    if ( originator == null || type < 0 || sessionId < 0 )
      throw new IllegalArgumentException( "invalid session request" );

    this.type = type;
    this.sessionId = sessionId;
    this.originator = originator;
  }

  @Override
  public void setPayload( PTTPayload payload ) throws IOException 
  {
    type      = PrimitiveReader.readSInt32( payload );
    sessionId = PrimitiveReader.readSInt32( payload );
    // A fresh descriptor is decoded each time, replacing any earlier originator.
    originator = new ClientDescriptor();
    PrimitiveReader.readDescriptor( payload, originator );
    flags     = PrimitiveReader.readUInt32( payload );
    
    if ( hasFlag( FLAG_TOPIC_SET ))
      topic = PrimitiveReader.readString( payload );
    
    if ( hasFlag( FLAG_GROUP_SET ))
      groupId = PrimitiveReader.readSInt32( payload );
    
    invalidatePayload();
  }

  @Override
  public void writePayload( OutputStream out ) throws IOException 
  {
    PrimitiveWriter.writeSInt32( out, type );
    PrimitiveWriter.writeSInt32( out, sessionId );
    PrimitiveWriter.writeDescriptor( out, originator );
    PrimitiveWriter.writeUInt32( out, flags );
    
    if ( hasFlag( FLAG_TOPIC_SET ))
      PrimitiveWriter.writeString( out, topic );
    
    if ( hasFlag( FLAG_GROUP_SET ))
      PrimitiveWriter.writeSInt32( out, groupId );
  }

  public void setTopic( String topic )
  {
    this.topic = topic;
    setFlag( FLAG_TOPIC_SET );
  }

  public String getTopic()
  {
    // Null both when no topic was set and when the flag is on but the stored topic is null.
    return hasFlag( FLAG_TOPIC_SET ) && topic != null ? topic : null;
  }

  public void setEmptySession()
  {
    setFlag( FLAG_EMPTY_SESSION );
  }

  public boolean isEmptySession()
  {
    return hasFlag( FLAG_EMPTY_SESSION );
  }

  public boolean isAutoAccept()
  {
    return hasFlag( FLAG_AUTO_ACCEPT );
  }

  public void setAutoAccept( boolean on )
  {
    if ( on )
      setFlag( FLAG_AUTO_ACCEPT );
    else
      unsetFlag( FLAG_AUTO_ACCEPT );
  }

  public void setRemoteCall( boolean on )
  {
    if ( on )
      setFlag( FLAG_REMOTE_CALL );
    else
      unsetFlag( FLAG_REMOTE_CALL );
  }

  public boolean isRemoteCallAllowed()
  {
    // An SOS session allows remote calls whatever the remote-call bit says; other types need the
    // bit.
    return type == TYPE_SOS_SESSION || hasFlag( FLAG_REMOTE_CALL );
  }

  public void setDuplexMode( boolean on )
  {
    if ( on )
      setFlag( FLAG_DUPLEX_MODE );
    else
      unsetFlag( FLAG_DUPLEX_MODE );
  }

  public boolean isDuplexMode()
  {
    return hasFlag( FLAG_DUPLEX_MODE );
  }

  public boolean hasFlag( int flag )
  {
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

  public int getType()
  {
    return type;
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public ClientDescriptor getOriginator()
  {
    return originator;
  }

  public void setGroupId( int groupId )
  {
    // A negative id clears FLAG_GROUP_SET and leaves the old groupId in place, so getGroupId
    // reports -1 and writePayload omits it. For example, setGroupId(5) followed by setGroupId(-1)
    // gives getGroupId() == -1.
    if ( groupId >= 0 )
    {
      this.groupId = groupId;
      setFlag( FLAG_GROUP_SET );
    }
    else
      unsetFlag( FLAG_GROUP_SET );
  }

  public int getGroupId()
  {
    return hasFlag( FLAG_GROUP_SET ) ? groupId : -1;
  }

  public int getFlags()
  {
    return flags;
  }

  @Override
  public int getCode()
  {
    return 43;
  }

  @Override
  public int getPriority()
  {
    return 0;
  }
}
