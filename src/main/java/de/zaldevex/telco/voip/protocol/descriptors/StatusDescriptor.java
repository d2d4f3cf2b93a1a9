/*
 * Describes a presence status as a numeric id, an icon number, a bit set of capability flags and a
 * display name, serialized as three signed 32-bit ints followed by a string. Statuses with ids
 * below STATUS_USER_STATUS_BASE are the fixed ones, held as shared constant instances. Ids from
 * that base upward count as selectable. The copy constructor reuses writeData and readData, so it
 * copies exactly the fields that go on the wire, and the flag tests and equality read those same
 * fields.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusDescriptor extends DescriptorBlock {

	private final static Log log = LogFactory.getLog(StatusDescriptor.class);
	
    public int statusId;
    public int iconId;
    /**
     * Zusätzliche Flags
     */
    public int flags;
    /**
     * Bit masks tested by the is... methods; a status may combine them, so flags 0x03 means
     * push-to-talk and positioning are both active.
     */
    public static final int PTT_ACTIVE_MASK = 0x01;
    public static final int POSITIONING_ACTIVE_MASK = 0x02;
    public static final int PC_STATUS_MASK = 0x04;
    public static final int MOBILE_STATUS_MASK = 0x08;
    
    /**
     * Stati von 0 bis 20 sind reserviert für feste Statusdefinitionen
     */
    /**
     * Disconnected, initial status
     */
    public static final int STATUS_ID_OFFLINE = 0;
    public static final int STATUS_ID_REQUEST_DEFAULT = 1;
    /**
     * Non-intentional, connection lost
     */
    public static final int STATUS_ID_CONNECTION_LOST = 2;
    public static final int STATUS_ID_UNAVAILABLE = 3;
    public static final int STATUS_ID_BUSY = 4;
    public static final int STATUS_ID_SOS = 5;
    public static final int STATUS_ID_SPEAKING = 6;
    public static final int STATUS_SERVER_DEFINED_STATUS = 7;
    public static final int STATUS_ID_UNKNOWN = -1;
    /**
     * Statusdefinitionen können von der ersten freien Servernummer starten
     */
    public static final int STATUS_USER_STATUS_BASE = 20;
    // Used by the server to indicate that the user is not in the current group
    // BUT online!
    public static final int STATUS_ID_IN_OTHER_GROUP = 7;

    /**
     * These are shared instances whose fields are public and non-final, so any change to one is
     * seen by every holder of the constant; code that needs a changed status should copy one with
     * the copy constructor first.
     */
    public static final StatusDescriptor STATUS_UNKNOWN = new StatusDescriptor(STATUS_ID_UNKNOWN, (2 + 1), PTT_ACTIVE_MASK | POSITIONING_ACTIVE_MASK, "unknown");
    public static final StatusDescriptor STATUS_OFFLINE = new StatusDescriptor(STATUS_ID_OFFLINE, 0, 0, "offline");
    public static final StatusDescriptor STATUS_CONNECTION_LOST = new StatusDescriptor(STATUS_ID_CONNECTION_LOST, (4 + 1), 0, "connection lost");
    public static final StatusDescriptor STATUS_UNAVAILABLE = new StatusDescriptor(STATUS_ID_UNAVAILABLE, (6 + 1), 0, "unavailable");
    public static final StatusDescriptor STATUS_BUSY = new StatusDescriptor(STATUS_ID_BUSY, (7 + 1), PTT_ACTIVE_MASK, "busy");
    public static final StatusDescriptor STATUS_SOS = new StatusDescriptor(STATUS_ID_SOS, (12 + 1), PTT_ACTIVE_MASK | POSITIONING_ACTIVE_MASK, "SOS");
    public static final StatusDescriptor STATUS_SPEAKING = new StatusDescriptor(STATUS_ID_SPEAKING, (15 + 1), PTT_ACTIVE_MASK, "speaking");
    /**
     * The only predefined status at or above STATUS_USER_STATUS_BASE, so it is the only one of
     * these constants for which isSelectable returns true.
     */
    public static final StatusDescriptor STATUS_ONLINE = new StatusDescriptor(STATUS_USER_STATUS_BASE + 0, 1, POSITIONING_ACTIVE_MASK, "online");
    // derzeit nicht aufschaltbar
    public static final StatusDescriptor STATUS_IN_OTHER_GROUP = new StatusDescriptor(STATUS_ID_IN_OTHER_GROUP, (1 + 1), PTT_ACTIVE_MASK | POSITIONING_ACTIVE_MASK, "othergroup");
    
    
    public String name;

    public StatusDescriptor(int statusId, int iconId, int flags, String name) {
        this.statusId = statusId;
        this.iconId = iconId;
        this.flags = flags;
        this.name = name;
    }

    public StatusDescriptor() {

    }
    
    /**
     * Copy constructor
     * @param orig
     */
    public StatusDescriptor(StatusDescriptor orig) {
    	// A null original leaves every field at its default, 0 or null.
    	if (orig != null) {
            try {
    	        // Copies the fields by serializing and deserializing the original
    	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    	orig.writeData(baos);
    			readData(new ByteArrayInputStream(baos.toByteArray()));
            } catch (IOException e) {
            	// On failure the error is only logged; fields read before the exception keep their
            	// values and the rest stay at their defaults.
            	log.error("IOException during " + this.getClass().getName() + " copy constructor. Possible OutOfMemory exception");
            }
    	}
    }

    @Override
    public void readData(InputStream stream) throws IOException {
        // Signed reads keep negative ids such as STATUS_ID_UNKNOWN (-1) intact.
        statusId = PrimitiveReader.readSInt32(stream);
        iconId = PrimitiveReader.readSInt32(stream);
        flags = PrimitiveReader.readSInt32(stream);
        name = PrimitiveReader.readString(stream);
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        PrimitiveWriter.writeSInt32(stream, statusId);
        PrimitiveWriter.writeSInt32(stream, iconId);
        PrimitiveWriter.writeSInt32(stream, flags);
        PrimitiveWriter.writeString(stream, name);
    }

    @Override
    public String toString() {
        this.getClass().getName();
        return this.name;
    }

    public boolean isPCClientStatus() {
        return (flags & PC_STATUS_MASK) != 0;
    }
    
    public boolean isMobileClientStatus() {
        return (flags & MOBILE_STATUS_MASK) != 0;
    }
    
    public boolean isPttActive() {
        return (flags & PTT_ACTIVE_MASK) != 0;
    }
    
    public boolean isPositioningActive() {
        return (flags & POSITIONING_ACTIVE_MASK) != 0;
    }

    public boolean isSelectable() {
        // STATUS_ONLINE has id 20 and yields true, STATUS_BUSY has id 4 and yields false, and
        // STATUS_UNKNOWN at -1 yields false.
        return statusId >= STATUS_USER_STATUS_BASE;
    }
    
    
    public boolean equals(StatusDescriptor status) {
		// Only statusId is compared, so descriptors that differ in icon, flags or name still
		// match; a null argument yields false.
		return status != null && status.statusId == this.statusId;
	}
	
}
