/*
 * Response to a position request (code 0x24). It carries a signed result code, followed by a
 * position descriptor only when that code is 0. The request-id constructor chooses the code from
 * whether a position is available, and setPayload restores the same two-part layout.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTPositionUpdateResponse extends PTTPrebuiltPacket implements PTTErrorCodes
{
    private PositionDescriptor position;
    private int result;

    public PTTPositionUpdateResponse()
    {
    }

    public PTTPositionUpdateResponse(int requestId,PositionDescriptor position)
    {
        setRequestId(requestId);
        // A missing position is reported as result 40, and then no descriptor is written.
        if (position==null)
          result = 40;
        else
        {
          result = 0;
          this.position = position;
        }
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        result = PrimitiveReader.readSInt32(payload);
        // With any non-zero result the position stays as it was, null for a packet built by the
        // no-arg constructor.
        if (result==0) PrimitiveReader.readDescriptor(payload,position = new PositionDescriptor());
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
        // Only a packet the base class reports as a response may be serialized. Anything else
        // throws IllegalStateException before any byte is written.
        if (!isResponsePacket()) throw new IllegalStateException(); // only responses can be written
        PrimitiveWriter.writeSInt32(payload,result);
        if (result==0)
          PrimitiveWriter.writeDescriptor(payload,position);
    }

    public PositionDescriptor getPosition ()
    {
        return position;
    }

    @Override
    public int getCode()
    {
        return 0x24;
    }
}
