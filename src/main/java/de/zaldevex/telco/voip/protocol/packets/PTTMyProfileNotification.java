/*
 * Carries the user's own profile as packet code 92 with priority 2: an optional settings
 * descriptor and an optional avatar stream. A flag word comes first, with bit 2 for settings and
 * bit 4 for the avatar. The settings follow if present, then the avatar length and the avatar
 * bytes. setPayload reads exactly avatarLength bytes as the avatar.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.descriptors.SettingsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMyProfileNotification extends PTTPacket {

    private SettingsDescriptor settings = null;
    private InputStream avatar = null;
    /**
     * Must equal the number of bytes the avatar stream delivers, because the reader takes exactly
     * this many bytes as the avatar.
     */
    private int avatarLength;

    public PTTMyProfileNotification() {
    }

    public void setSettings(SettingsDescriptor aSettings) {
        settings = aSettings;
    }

    public SettingsDescriptor getSettings() {
        return settings;
    }

    public InputStream getAvatar() {
        return avatar;
    }

    public void setAvatar(int aAvatarLength, InputStream aAvatar) {
        avatarLength = aAvatarLength;
        avatar = aAvatar;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getPayload() throws IOException {

        // Example: settings set and avatar null give flags 2; both set give 2 | 4 = 6.
        int flags = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (settings != null) {
            flags |= 2;
        }
        if (avatar != null) {
            flags |= 4;
        }

        PrimitiveWriter.writeUInt32(baos, flags);
        if (settings != null) {
            PrimitiveWriter.writeDescriptor(baos, settings);
        }

        if (avatar == null) {
            return new ByteArrayInputStream(baos.toByteArray());
        } else {
            // The length goes into the buffered header, so it comes before the avatar bytes
            // chained after it.
            PrimitiveWriter.writeUInt32(baos, avatarLength);
            return new ChainedInputStream(new ByteArrayInputStream(baos
                                            .toByteArray()), avatar);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        // Clear bits leave settings and avatar as they were.
        int flags = PrimitiveReader.readUInt32(p);
        if ((flags & 2) != 0) {
            settings = new SettingsDescriptor();
            PrimitiveReader.readDescriptor(p, settings);
        }
        if ((flags & 4) != 0) {
            avatarLength = PrimitiveReader.readUInt32(p);
            avatar = p.readStream(avatarLength);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 92;
    }

    /** {@inheritDoc} */
    @Override
    public int getPriority() {
        return 2;
    }

}
