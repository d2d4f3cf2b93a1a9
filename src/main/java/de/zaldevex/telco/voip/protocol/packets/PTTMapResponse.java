/*
 * Returns one map tile as packet code 71 with priority 2: a response code, the tile's x, y and
 * zoom, and then the raw tile data as the rest of the payload. getPayload assembles a new stream
 * on every call by placing the four header values in front of the data stream. setPayload reads
 * the header back and keeps whatever remains of the payload as the data stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMapResponse extends PTTPacket {
    
    private int x, y, zoom;
    /**
     * Not length-prefixed: the data ends where the payload ends.
     */
    private InputStream data;
    private int responsecode;
    
    /**
     * Values for responsecode.
     */
    public static final int CODE_OKAY = 1, CODE_ERROR = 2, CODE_RETRY = 3;
    
    public PTTMapResponse() {}
    
    public PTTMapResponse(int code, int aX, int aY, int aZoom, InputStream aData) {
        responsecode = code;
        x = aX;
        y = aY;
        zoom = aZoom;
        data = aData;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        responsecode = PrimitiveReader.readSInt32(p);
        x = PrimitiveReader.readSInt32(p);
        y = PrimitiveReader.readSInt32(p);
        zoom = PrimitiveReader.readSInt32(p);
        // -1: the rest of the payload
        data = p.readStream(-1);
    }
    
    /** {@inheritDoc} */
    @Override
    public InputStream getPayload() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrimitiveWriter.writeSInt32(baos, responsecode);
        PrimitiveWriter.writeSInt32(baos, x);
        PrimitiveWriter.writeSInt32(baos, y);
        PrimitiveWriter.writeSInt32(baos, zoom);
        // With null data the payload consists of the header values only.
        if (data == null) {
            return new ByteArrayInputStream(baos.toByteArray());
        } else {
            // The data stream is placed behind the buffered header as it is, through
            // ChainedInputStream.
            return new ChainedInputStream(new InputStream[]{new ByteArrayInputStream(baos.toByteArray()), data});
        }
    }
    
    public int getResponsecode() {
		return responsecode;
	}
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    public int getZoom() {
        return zoom;
    }
    
    public InputStream getData() {
        return data;
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 71;
    }

    /** {@inheritDoc} */
    @Override
    public int getPriority() {
        return 2;
    }

}
