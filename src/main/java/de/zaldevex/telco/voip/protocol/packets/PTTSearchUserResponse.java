/*
 * User search response (code 0x79). The wire form is a uint32 count followed by that many user
 * result descriptors. Both constructors create the vector, so it is never null. writePayload emits
 * its size and then each entry in order. setPayload reads the count and appends the decoded
 * descriptors to that same vector.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTSearchUserResponse extends PTTPrebuiltPacket
{
    private Vector results;

    public PTTSearchUserResponse()
    {
        this.results = new Vector();
    }

    public PTTSearchUserResponse(int requestId)
    {
        // this() runs first so the vector exists before the request id is set.
        this();
        setRequestId(requestId);
    }

    public Vector getResults ()
    {
        // This returns the live vector. Edits made through it do not invalidate the payload, while
        // addResult does.
        return results;
    }
    
    public SearchUserResultDescriptor[] getResultsArray ()
    {
        SearchUserResultDescriptor[] list = new SearchUserResultDescriptor[results.size()];
        // The entries are copied into a new array of the exact size. An element of another type
        // causes ArrayStoreException.
        results.copyInto(list);
        return list;
    }

    public int getCount()
    {
        return results.size();
    }
    public SearchUserResultDescriptor getResult(int number)
    {
        return (SearchUserResultDescriptor)results.elementAt(number);
    }
    public void addResult(SearchUserResultDescriptor result)
    {
        results.addElement(result);
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
        PrimitiveWriter.writeUInt32(payload,results.size());
        for (int i=0;i<results.size();i++)
            PrimitiveWriter.writeDescriptor(payload,getResult(i));
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        // Results read here are appended after any entries already present.
        int size = PrimitiveReader.readUInt32(payload);
        for (int i=0;i<size;i++)
        {
            SearchUserResultDescriptor result = new SearchUserResultDescriptor();
            PrimitiveReader.readDescriptor(payload,result);
            results.addElement(result);
        }
        invalidatePayload();
    }

    @Override
    public int getCode()
    {
        return 0x79;
    }
}
