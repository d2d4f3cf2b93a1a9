/*
 * Requests one map tile, identified by layer, x, y and zoom plus a free-form parameter string, as
 * packet code 70. writePayload and setPayload use the same order: four values through the SInt32
 * methods, then the string. Each setter calls invalidatePayload after its change. newResponse
 * builds the matching PTTMapResponse from this request's coordinates and id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTMapRequest extends PTTPrebuiltPacket {

    private int layer, x, y, zoom;
    private String params;

    public PTTMapRequest() {}

    public PTTMapRequest(int aLayer, int aX, int aY, int aZoom, String aParams) {
        layer = aLayer;
        x = aX;
        y = aY;
        zoom = aZoom;
        params = aParams;
    }

    /**
     * Copies the tile's fields. getTile later rebuilds a Tile from them, passing x, y, zoom and
     * layer in that constructor order.
     */
    public PTTMapRequest(Tile aTile, String aParams) {
        layer = aTile.layer;
        x = aTile.tileX;
        y = aTile.tileY;
        zoom = aTile.zoom;
        params = aParams;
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

    public int getLayer() {
        return layer;
    }

	public void setLayer(int layer) {
		this.layer = layer;
		invalidatePayload();
	}

	public void setX(int x) {
		this.x = x;
		invalidatePayload();
	}

	public void setY(int y) {
		this.y = y;
		invalidatePayload();
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		invalidatePayload();
	}

	public void setParams(String params) {
		this.params = params;
		invalidatePayload();
	}

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        layer = PrimitiveReader.readSInt32(p);
        x = PrimitiveReader.readSInt32(p);
        y = PrimitiveReader.readSInt32(p);
        zoom = PrimitiveReader.readSInt32(p);
        params = PrimitiveReader.readString(p);
        invalidatePayload();
    }

    /** {@inheritDoc} */
    @Override
    public void writePayload(OutputStream outs) throws IOException {
        PrimitiveWriter.writeSInt32(outs, layer);
        PrimitiveWriter.writeSInt32(outs, x);
        PrimitiveWriter.writeSInt32(outs, y);
        PrimitiveWriter.writeSInt32(outs, zoom);
        PrimitiveWriter.writeString(outs, params);
    }

    /**
     * The response echoes x, y and zoom but not layer, and starts with no data stream.
     * setRequestId(getId()) links it to this request.
     */
    public PTTMapResponse newResponse(int responsecode) {
        PTTMapResponse response = new PTTMapResponse(responsecode, x, y, zoom, null);
        response.setRequestId(getId());
        return response;
    }

    /**
     * Returns a new Tile on each call, built from the current fields.
     */
    public Tile getTile() {
        return new Tile(x, y, zoom, layer);
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 70;
    }

}
