/*
 * Builds and parses the session-setup packet. setReceivers, setTopic and setGroupId each set their
 * presence bit, so writePayload emits the matching section. Auto-accept and remote-call are flag
 * bits with no data attached. setPayload restores the state in the same order writePayload uses.
 * Each mutator invalidates the payload, either directly or through setFlag.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Session setup packet (code 0x2A, priority 0): type and flags word, then receivers, topic and group
 * id only when their flags are set.
 */
public class PTTSessionCreate extends PTTPrebuiltPacket
{
    private static final int FLAG_RECEIVERS_SET = 1;
    private static final int FLAG_TOPIC_SET     = 2;
    private static final int FLAG_AUTO_ACCEPT   = 4;
    private static final int FLAG_REMOTE_CALL   = 8;
    private static final int FLAG_GROUP_SET     = 16;

    private int type;

    private int flags=0;

    /**
     * The count is kept apart from the array. writePayload writes numReceiverIds entries from
     * receiverIds, so the count must not exceed the array's length when bit 1 is set.
     */
    private int    numReceiverIds;
    private int [] receiverIds;
    /**
     * -1 until setGroupId runs or a group section is read.
     */
    private int groupId=-1;
    private String topic;

    public PTTSessionCreate()
    {
    }

    public PTTSessionCreate(int type)
    {
        this.type = type;
    }

    public int getType() { return type; }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        type       = PrimitiveReader.readSInt32(payload);
        flags = PrimitiveReader.readUInt32(payload);
        if (hasFlag(FLAG_RECEIVERS_SET))
        {
            numReceiverIds = PrimitiveReader.readUInt32(payload);
            // A negative count is rejected with IOException before any array is allocated.
            if (numReceiverIds<0)
              throw new IOException("invalid receiver count: "+numReceiverIds);
            // The array starts at min(count, 16) and grows only as entries actually arrive, so a
            // large declared count is not allocated up front. For count 40 the lengths go 16, then
            // 32 at i=16, then min(40, 64) = 40 at i=32. Doubling uses a long, so ids.length*2
            // cannot overflow. A count of 0 yields an empty array.
            int[] ids = new int[Math.min(numReceiverIds,16)];
            for (int i=0;i<numReceiverIds;i++)
            {
              if (i==ids.length)
                ids = Arrays.copyOf(ids,(int)Math.min(numReceiverIds,ids.length*2L));
              ids[i] = PrimitiveReader.readSInt32(payload);
            }
            receiverIds    = ids;
        }
        if (hasFlag(FLAG_TOPIC_SET))
          topic = PrimitiveReader.readString(payload);
        if (hasFlag(FLAG_GROUP_SET))
          groupId = PrimitiveReader.readSInt32(payload);
        invalidatePayload();
    }

    /**
     * This replaces the whole word, including the presence bits. Setting bit 1, 2 or 16 here makes
     * writePayload emit that section from whatever the fields then hold.
     */
    public void setFlags(int flags)
    {
        this.flags = flags;
        invalidatePayload();
    }

    /**
     * This changes only the count, not the array. The count must stay within receiverIds' length
     * for writing to succeed.
     */
    public void setNumReceiverIds(int numReceiverIds)
    {
        this.numReceiverIds = numReceiverIds;
        invalidatePayload();
    }

    public void setType(int type)
    {
        this.type = type;
        invalidatePayload();
    }

    public int getNumReceiverIds() {
        return numReceiverIds;
    }

    public int[] getReceiverIds() {
        return receiverIds;
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
        PrimitiveWriter.writeSInt32(payload,type);
        PrimitiveWriter.writeUInt32(payload,flags);

        if (hasFlag(FLAG_RECEIVERS_SET))
        {
            PrimitiveWriter.writeUInt32(payload,numReceiverIds);
            for (int i=0;i<numReceiverIds;i++)
                PrimitiveWriter.writeSInt32(payload,receiverIds[i]);
        }
        if (hasFlag(FLAG_TOPIC_SET))
          PrimitiveWriter.writeString(payload,topic);
        if (hasFlag(FLAG_GROUP_SET))
          PrimitiveWriter.writeSInt32(payload,groupId);
    }

    public void setReceivers(int[] receiverIds)
    {
        // The count is taken from the array length. A null array throws NullPointerException here,
        // before any state changes.
        this.numReceiverIds = receiverIds.length;
        this.receiverIds = receiverIds;
        setFlag(FLAG_RECEIVERS_SET);
        invalidatePayload();
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int group)
    {
        // The payload is invalidated through setFlag rather than directly.
        this.groupId = group;
        setFlag(FLAG_GROUP_SET);
    }

    public String getTopic()
    {
        return topic;
    }

    public void setTopic(String topic)
    {
        this.topic = topic;
        setFlag(FLAG_TOPIC_SET);
        invalidatePayload();
    }

    public void setAutoAccept(boolean autoAccept)
    {
        if (autoAccept) setFlag(FLAG_AUTO_ACCEPT); else unsetFlag(FLAG_AUTO_ACCEPT);
    }

    public boolean isAutoAccept()
    {
        return hasFlag(FLAG_AUTO_ACCEPT);
    }

    public void setRemoteCall(boolean enabled)
    {
        if (enabled) setFlag(FLAG_REMOTE_CALL); else unsetFlag(FLAG_REMOTE_CALL);
    }

    public boolean isRemoteCallAllowed()
    {
        // Type 2 always allows remote calls whatever the flag says. Other types rely on bit 8
        // alone.
        return type==2 || hasFlag(FLAG_REMOTE_CALL);
    }

    public boolean hasFlag(int flag)
    {
        // The test needs every bit of the mask. For example, flags 4 with hasFlag(12) gives 4 !=
        // 12, so it is false.
        return (flags & flag)==flag;
    }
    public void setFlag(int flag)
    {
        this.flags |= flag;
        invalidatePayload();
    }
    public void unsetFlag(int flag)
    {
        this.flags &= (~flag);
        invalidatePayload();
    }

    @Override
    public int getCode()
    {
        return 0x2A;
    }
    @Override
    public int getPriority()
    {
        return 0;
    }
}
