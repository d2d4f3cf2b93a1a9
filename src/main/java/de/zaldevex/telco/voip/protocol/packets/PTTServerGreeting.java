/*
 * Greeting packet (code 0x00). It carries a fixed message string, a three-part version, a client
 * id and a server time in milliseconds, written and read in exactly that order. The full
 * constructor fills every field for sending. The no-arg constructor presets only the message, and
 * setPayload then overwrites all fields from the stream. getPTTVersion builds a new version object
 * from the three parts on each call.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTVersion;

import java.io.IOException;
import java.io.OutputStream;

public class PTTServerGreeting extends PTTPrebuiltPacket
{
    private String message;
    private int versionMajor;
    private int versionMinor;
	  private int versionBuild;
    private int clientId;
    private long serverTimeMs;

    public PTTServerGreeting()
    {
    	// The message is preset so that a packet built this way still writes the same text. A
    	// value received through setPayload replaces it, but no getter exposes it.
    	this.message = "TIPv5 PTT";
    }

    public PTTServerGreeting(int versionMajor, int versionMinor, int versionBuild, int clientId, long serverTimeMs)
    {
        this.message     = "TIPv5 PTT";
        this.versionMajor   = versionMajor;
        this.versionMinor   = versionMinor;
        this.versionBuild   = versionBuild;
        this.clientId    = clientId;
        this.serverTimeMs = serverTimeMs;
    }

    public PTTVersion getPTTVersion()
    {
      return new PTTVersion(versionMajor, versionMinor, versionBuild);
    }

    public int getClientId()
    {
        return clientId;
    }

    public long getServerTimeMs()
    {
        return serverTimeMs;
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException
    {
        message    = PrimitiveReader.readString(payload);
        versionMajor = PrimitiveReader.readSInt32(payload);
        versionMinor = PrimitiveReader.readSInt32(payload);
        versionBuild = PrimitiveReader.readSInt32(payload);
        clientId   = PrimitiveReader.readSInt32(payload);
        // The server time is read as a signed 64-bit value, matching writeSInt64 in writePayload.
        serverTimeMs = PrimitiveReader.readSInt64(payload);
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException
    {
        PrimitiveWriter.writeString(payload,this.message);
        PrimitiveWriter.writeSInt32(payload,versionMajor);
        PrimitiveWriter.writeSInt32(payload,versionMinor);
        PrimitiveWriter.writeSInt32(payload,versionBuild);
        PrimitiveWriter.writeSInt32(payload,clientId);
        PrimitiveWriter.writeSInt64(payload,serverTimeMs);
    }

    @Override
    public int getCode()
    {
        return 0x00;
    }
}
