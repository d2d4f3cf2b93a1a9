/*
 * Builds and parses the auto-configuration request: a client version triple, platform and client
 * type ids, and four strings (imsiMd5, imei, msisdn, token). Every setter stores its field and
 * then calls invalidatePayload, and setPayload does the same after decoding, so every change to
 * the fields passes through that one call. writePayload emits exactly the order setPayload
 * consumes: five signed ints, then the four strings.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTAutoConfigRequest extends PTTPrebuiltPacket {

    private int versionMajor;
    private int versionMinor;
    private int versionBuild;
    /**
     * These default to the unknown enum values so writePayload can call getId before any setter
     * runs; setting either one to null would make writePayload fail on getId.
     */
    private PTTPlatform plattform = PTTPlatform.PLATTFORM_UNKNOWN;
    private PTTClientType clientType = PTTClientType.UNKNOWN_CLIENT;
	private String imsiMd5;
	private String imei;
	private String msisdn;
	private String token;

    public PTTAutoConfigRequest() {
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
        invalidatePayload();
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
        invalidatePayload();
    }

    public int getVersionBuild() {
        return versionBuild;
    }

    public void setVersionBuild(int versionBuild) {
        this.versionBuild = versionBuild;
        invalidatePayload();
    }

    public PTTPlatform getPlattform() {
        return plattform;
    }

    public void setPlattform(PTTPlatform plattform) {
        this.plattform = plattform;
        invalidatePayload();
    }

    public PTTClientType getClientType() {
        return clientType;
    }

    public void setClientType(PTTClientType clientType) {
        this.clientType = clientType;
        invalidatePayload();
    }
    
    @Override
    public void setPayload(PTTPayload payload) throws IOException {
        versionMajor = PrimitiveReader.readSInt32(payload);
        versionMinor = PrimitiveReader.readSInt32(payload);
        versionBuild = PrimitiveReader.readSInt32(payload);
        // Platform and client type travel as numeric ids and are mapped back through findById;
        // what an unmatched id turns into depends on findById.
        plattform = PTTPlatform.findById(PrimitiveReader.readSInt32(payload));
        clientType = PTTClientType.findById(PrimitiveReader.readSInt32(payload));
        imsiMd5 = PrimitiveReader.readString(payload);
        imei = PrimitiveReader.readString(payload);
        msisdn = PrimitiveReader.readString(payload);
        token = PrimitiveReader.readString(payload);
        
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {
        PrimitiveWriter.writeSInt32(stream, versionMajor);
        PrimitiveWriter.writeSInt32(stream, versionMinor);
        PrimitiveWriter.writeSInt32(stream, versionBuild);
        // Writes the enum ids, not the enum objects, mirroring the findById lookups in setPayload.
        PrimitiveWriter.writeSInt32(stream, plattform.getId());
        PrimitiveWriter.writeSInt32(stream, clientType.getId());
        // The strings follow the ints in the same order setPayload reads them: imsiMd5, imei,
        // msisdn, token.
        PrimitiveWriter.writeString(stream, imsiMd5);
        PrimitiveWriter.writeString(stream, imei);
        PrimitiveWriter.writeString(stream, msisdn);
        PrimitiveWriter.writeString(stream, token);
    }

    public String getImsiMd5() {
		return imsiMd5;
	}

	public void setImsiMd5(String imsiMd5) {
		this.imsiMd5 = imsiMd5;
		invalidatePayload();
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
		invalidatePayload();
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
		invalidatePayload();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
		invalidatePayload();
	}

	@Override
	public int getCode() {
        // Fixed code 16, which is 0x10, one below the 0x11 that PTTAutoConfigResponse returns.
        return 16;
    }

}
