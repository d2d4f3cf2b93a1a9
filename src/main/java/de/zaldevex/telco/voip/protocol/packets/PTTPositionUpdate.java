/*
 * Encodes and decodes a position-update packet (code 0x23). The packet holds a signed method
 * number, a 64-bit timestamp and a flags word, then three optional sections in fixed order: a
 * position, a counted list of observed-object descriptors and a status id. setPayload reads the
 * sections according to the received flags. writePayload first recomputes the three presence bits
 * from the current fields, so the flags word it writes matches what follows it. Every mutator ends
 * by calling the inherited invalidatePayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTPositionUpdate extends PTTPrebuiltPacket
{
    /**
     * Bits 1, 2 and 32 carry request options that are only read or set through the accessors. Bits
     * 4, 8 and 16 decide which optional sections follow the flags word on the wire.
     */
    private static final int FLAG_NEEDS_RESPONSE        = 1;
    private static final int FLAG_ONLY_FOR_OWN_USE      = 2;
    private static final int FLAG_POSITION_SET          = 4;
    private static final int FLAG_OBSERVED_OBJECTS_SET  = 8;
    private static final int FLAG_STATUS_ID_SET         = 16;
    private static final int FLAG_DESIRED_METHOD_DENIED = 32;

    private int desiredMethod;
    private long timestamp;
    private PositionDescriptor position;
    private Vector objects;
    /**
     * -1 marks "no status id". writePayload sends the field only when the value is above 0, so 0
     * is treated as absent too.
     */
    private int statusId=-1;
    private int flags;

    public PTTPositionUpdate()
    {
    }

    /**
     * Creates a new PTTPositionUpdate-Packet
     * @param onlyForOwnUse if true, the only-for-own-use flag is set.
     * @param desiredMethod  the desired positioning method, also used for the position
     * @param lon first coordinate of the own position
     * @param lat second coordinate of the own position
     */
    public PTTPositionUpdate(boolean onlyForOwnUse, int desiredMethod, double lon, double lat)
    {
        this.desiredMethod = desiredMethod;
        // The timestamp comes from the local clock in milliseconds since the epoch.
        this.timestamp     = System.currentTimeMillis();

        this.position  = new PositionDescriptor(desiredMethod,lon,lat);
        // For example, onlyForOwnUse true gives 2|4 = 6 and false gives 4. The position bit is
        // always set here because a position has just been built.
        this.flags = (onlyForOwnUse?FLAG_ONLY_FOR_OWN_USE:0)| FLAG_POSITION_SET;
        //no object or statusId=-1
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        desiredMethod = PrimitiveReader.readSInt32(payload);
        timestamp     = PrimitiveReader.readInt64(payload);
        flags         = PrimitiveReader.readUInt32(payload);
        // Each read assigns a newly created descriptor, which the reader then fills in place.
        if (hasFlag(FLAG_POSITION_SET)) PrimitiveReader.readDescriptor(payload,position=new PositionDescriptor());
        if (hasFlag(FLAG_OBSERVED_OBJECTS_SET))
        {
            // The object count comes first, then that many descriptors in order. Each is appended
            // through addObject, which creates the vector on first use.
            int size = PrimitiveReader.readUInt32(payload);
            for (int i=0;i<size;i++)
            {
                ObservedObjectDescriptor obj = new ObservedObjectDescriptor();
                PrimitiveReader.readDescriptor(payload,obj);
                addObject(obj);
            }
        }
        if (hasFlag(FLAG_STATUS_ID_SET)) statusId = PrimitiveReader.readSInt32(payload);
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
        PrimitiveWriter.writeSInt32(payload,desiredMethod);
        PrimitiveWriter.writeInt64(payload,timestamp);
        // The presence bits are rebuilt just before the flags word is written. For example, flags
        // 2 with a position, two objects and statusId 7 becomes 2|4|8|16 = 30, followed by the
        // position, the count 2, two descriptors and 7.
        setFlag(FLAG_POSITION_SET,position!=null);
        setFlag(FLAG_OBSERVED_OBJECTS_SET,objects!=null && objects.size()>0);
        setFlag(FLAG_STATUS_ID_SET,statusId>0);
        PrimitiveWriter.writeUInt32(payload,flags);
        if (hasFlag(FLAG_POSITION_SET))
          PrimitiveWriter.writeDescriptor(payload,position);
        if (hasFlag(FLAG_OBSERVED_OBJECTS_SET))
        {
          PrimitiveWriter.writeUInt32(payload,getObjectCount());
          for (int i=0;i<getObjectCount();i++)
              PrimitiveWriter.writeDescriptor(payload,getObject(i));
        }
        if (hasFlag(FLAG_STATUS_ID_SET))
          PrimitiveWriter.writeSInt32(payload,this.statusId);
    }

    private boolean hasFlag(int flag)
    {
        return (flags & flag)!=0;
    }

    /**
     * A true value ORs the bit in and a false value clears it with AND NOT. Either way the payload
     * is invalidated, even inside writePayload.
     */
    private void setFlag(int flag,boolean value)
    {
        if (value)
          flags |= flag;
        else
          flags = flags & (~flag);

        invalidatePayload();
    }

    public int getDesiredMethod ()    { return desiredMethod; }
    public boolean isDesiredMethodDenied() { return hasFlag(FLAG_DESIRED_METHOD_DENIED); }
    public boolean needsResponse()    { return hasFlag(FLAG_NEEDS_RESPONSE);     }
    public boolean onlyForOwnUse()    { return hasFlag(FLAG_ONLY_FOR_OWN_USE);   }
    public long    getTimestamp()     { return timestamp;     }

    public void setDesiredMethod(int desiredMethod) { this.desiredMethod = desiredMethod; invalidatePayload(); }
    public void setDesiredMethodDenied(boolean v) { setFlag(FLAG_DESIRED_METHOD_DENIED, v); }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; invalidatePayload(); }

    public void setPosition(PositionDescriptor position)
    {
        this.position = position;
        invalidatePayload();
    }
    public PositionDescriptor getPosition()
    {
        return position;
    }

    public void addObject(ObservedObjectDescriptor obj)
    {
        if (objects==null)
            objects = new Vector();

        objects.addElement(obj);
        invalidatePayload();
    }

    public int getObjectCount()
    {
        // Returns 0 while no object has been added, because the vector is created lazily.
        return objects==null?0:objects.size();
    }

    public ObservedObjectDescriptor getObject(int number)
    {
        // Valid only for 0 <= number < getObjectCount(). Until addObject has run, objects is still
        // null.
        return (ObservedObjectDescriptor)objects.elementAt(number);
    }

    public int getStatusId()
    {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
        invalidatePayload();
    }

    @Override
    public int getCode()
    {
        return 0x23;
    }
}
