/*
 * Group search request (code 0x66). It carries a flags word, in which bit 1 marks a search text
 * and bit 2 asks for owner information, followed by the text. setPayload reads the text only when
 * bit 1 is set. writePayload writes the text field after the flags unconditionally. The flag
 * helpers all invalidate the cached payload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSearchGroupRequest extends PTTPrebuiltPacket
{
    public static final int FLAG_SEARCHTEXT_SET  = 1;
    public static final int FLAG_REQUEST_OWNER   = 2;

    private int flags;
    private String searchText;

    public PTTSearchGroupRequest()
    {
    }

    /**
     * Creates a new Searchgroup-Request-Packet.
     *
     * @param searchText The substring to be searched
     * @param requestOwner if true, the request-owner flag is set.
     */
    public PTTSearchGroupRequest(String searchText, boolean requestOwner)
    {
        setSearchText(searchText,requestOwner);
    }

    public String getSearchText ()
    {
        // This returns null whenever bit 1 is clear, even if a string is still held in the field.
        if (hasFlag(FLAG_SEARCHTEXT_SET))
          return searchText;
        else
          return null;
    }

    public void setSearchText(String text,boolean wantsOwnerInfo)
    {
        // A null text clears bit 1. Passing wantsOwnerInfo false does not clear a bit 2 that was
        // set earlier.
        if (text!=null)
        {
            setFlag(FLAG_SEARCHTEXT_SET);
            this.searchText = text;
        }
        else
        {
            unsetFlag(FLAG_SEARCHTEXT_SET);
            this.searchText = null;
        }
        if (wantsOwnerInfo)
          setFlag(FLAG_REQUEST_OWNER);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
        PrimitiveWriter.writeUInt32(payload,flags);
        PrimitiveWriter.writeString(payload,searchText);
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        flags      = PrimitiveReader.readUInt32(payload);
        if (hasFlag(FLAG_SEARCHTEXT_SET))
          searchText = PrimitiveReader.readString(payload);
        invalidatePayload();
    }

    public boolean hasFlag(int flag)
    {
        // The test needs every bit of the mask. For example, flags 1 with hasFlag(3) gives 1 != 3,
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
        return 0x66;
    }
}
