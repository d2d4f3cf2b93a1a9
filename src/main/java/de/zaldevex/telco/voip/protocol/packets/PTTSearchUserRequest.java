/*
 * User search request (code 0x78). It carries a flags word and then, only when bit 1 is set, the
 * search text. Bit 2 asks for position data and bit 4 for dispatcher-rights data. Both
 * constructors set bit 1 only for a non-null string, so a null search writes just the flags word.
 * Reading mirrors writing: a text is in the stream exactly when bit 1 is set.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSearchUserRequest extends PTTPrebuiltPacket
{
    public static final int FLAG_SEARCHTEXT_SET  		  = 1;
    public static final int FLAG_REQUEST_POSITION 		  = 2;
    public static final int FLAG_REQUEST_HAS_DISPATCHER_RIGHTS = 4;
    
    /**
     * The flags start at 0, so only the bits the constructors or setFlag add are sent.
     */
    private int flags = 0;
    private String searchText;

    public PTTSearchUserRequest()
    {
    }

    /**
     * Creates a new Searchuser-Request-Packet.
     *
     * @param searchString The substring to be searched
     * @param requestPositionInfo if true, the request-position flag is set.
     */
    public PTTSearchUserRequest(String searchString, boolean requestPositionInfo)
    {
        this.searchText = searchString;
        // For example, ("ab", true) gives flags 1|2 = 3, and (null, false) gives 0 with no text
        // written.
        if (searchText!=null)
        {
            setFlag(FLAG_SEARCHTEXT_SET);
            this.searchText = searchString;
        }        
        if (requestPositionInfo)
        {
            setFlag(FLAG_REQUEST_POSITION);
        }
    }

    /**
     * Creates a new Searchuser-Request-Packet.
     *
     * @param searchString The substring to be searched
     * @param requestPositionInfo if true, the request-position flag is set.
     * @param requestDispatcherInfo if true, the request-has-dispatcher-rights flag is set.
     */
    public PTTSearchUserRequest(String searchString, boolean requestPositionInfo, boolean requestDispatcherInfo)
    {
        this.searchText = searchString;
        if (searchText!=null)
        {
            setFlag(FLAG_SEARCHTEXT_SET);
            this.searchText = searchString;
        }
        // For example, ("ab", true, true) gives 1|2|4 = 7, while (null, false, true) gives 4.
        if (requestPositionInfo)
        {
            setFlag(FLAG_REQUEST_POSITION);
        }
        
        if (requestDispatcherInfo)
        {
        	setFlag(FLAG_REQUEST_HAS_DISPATCHER_RIGHTS);
        }
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
    	PrimitiveWriter.writeUInt32(payload,flags);
    	// The text is guarded by bit 1, which keeps the byte layout the same as the one setPayload
    	// expects.
    	if(hasFlag(FLAG_SEARCHTEXT_SET))
    	{
    		PrimitiveWriter.writeString(payload,searchText);
    	}
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        flags      = PrimitiveReader.readUInt32(payload);
        if (hasFlag(FLAG_SEARCHTEXT_SET))
          searchText = PrimitiveReader.readString(payload);
        invalidatePayload();
    }
    
    public void setSearchtext(String text)
    {
    	// A null text leaves bit 1 and any earlier text unchanged, though the payload is still
    	// invalidated.
    	if (text!=null)
        {
            setFlag(FLAG_SEARCHTEXT_SET);
            this.searchText = text;
        }
        invalidatePayload();
    }
    
    public String getSearchtext()
    {
    	// This returns null whenever bit 1 is clear, such as after unsetFlag(FLAG_SEARCHTEXT_SET).
    	if(hasFlag(FLAG_SEARCHTEXT_SET))
    	{
    		return this.searchText;
    	}
    	else
    	{
    		return null;
    	}
    }

    public boolean hasFlag(int flag)
    {
        // The test needs every bit of the mask. For example, flags 3 with hasFlag(5) gives 1 != 5,
        // so it is false.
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
        return 0x78;
    }
}
