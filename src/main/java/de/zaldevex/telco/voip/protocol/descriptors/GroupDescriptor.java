/*
 * Describes a group (ids, name, owner and new owner, type, moderation and temporary flags, online
 * member count and size) and serializes it as a fixed sequence of signed 32-bit values with one
 * string. Several int fields use -1 to mean not set, with 1 for true and 0 for false. The Set
 * methods test for -1, and update relies on them to merge only the flags another descriptor
 * actually carries, reporting whether anything changed. groupSize is a trailing optional value,
 * and readData switches hasGroupSize off when the stream ends before it. The copy constructor
 * clones through writeData and readData.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupDescriptor extends DescriptorBlock implements PTTGroupTypeConstants, Serializable {

    private static final long serialVersionUID = 1465625457928292819L;
    /**
     * Static, so the logger is not part of the serialized form.
     */
    private static final Log log = LogFactory.getLog(GroupDescriptor.class);

    private int groupId;
    private int customerId;
    private String groupName;
    private int ownerId;

    private int newOwnerId;

    /**
     * -1 means no type was given. getType reports that as 0 and getTypeModifier as a blank.
     */
    public int type;
    
    /**
     * Three states: -1 unset, 1 true, 0 false as the setters write them. The is methods treat only
     * 1 as true, and the same holds for the temporary and awesome fields below.
     */
    public int isVoiceModerated;
    public int isTextModerated;
    public int isPositionModerated;
    
    public int isTemporary;
    public int isAwesome;
    
    public int onlineMemberCount;
    
    /**
     * Starts true. Once a read finds no groupSize before the end of the stream it becomes false,
     * and later readData calls on this instance skip that value.
     */
    private boolean hasGroupSize;
    public int groupSize;

    /**
     * This Constructor is used when readData from stream is called
     */
    public GroupDescriptor() {
        // Uses the unset -1 defaults, so the Set checks and update treat a blank descriptor as
        // carrying no flags.
        groupId         = 0;
        customerId      = 0;
        groupName       = "";
        ownerId         = 0;
        newOwnerId      = 0;
        type            = -1;
        isVoiceModerated     = -1;
        isTextModerated      = -1;
        isPositionModerated  = -1;
        
        isTemporary     = -1;
        isAwesome       = -1;

        onlineMemberCount   = 0;

        hasGroupSize    = true;
        groupSize       = 0;
    }

    /**
     * The copy constructor
     *
     * @param ud old descriptor to clone
     */
    public GroupDescriptor(GroupDescriptor ud) {
        // Defaults are set first, so if the source is null or reading fails the copy still holds
        // unset -1 values rather than Java's zeros, which would read as type 0 and explicit false
        // flags.
        groupId         = 0;
        customerId      = 0;
        groupName       = "";
        ownerId         = 0;
        newOwnerId      = 0;
        type            = -1;
        isVoiceModerated     = -1;
        isTextModerated      = -1;
        isPositionModerated  = -1;
        
        isTemporary     = -1;
        isAwesome       = -1;
        
        onlineMemberCount   = 0;

        hasGroupSize    = true;
        groupSize       = 0;
        
        if (ud != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ud.writeData(bos);
                ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                readData(bis);
            }
            catch (IOException e) {
            	log.error("IOException during " + getClass().getName() + " copy constructor. Possible OutOfMemory exception");
            }
        }
    }

    /**
     * Constructor with group id, customer id and group name
     *
     * @param _groupId
     * @param _customerId
     * @param _groupName
     */
    public GroupDescriptor(int _groupId, int _customerId, String _groupName) {
        groupId         = _groupId;
        customerId      = _customerId;
        groupName       = _groupName;
        ownerId         = 0;
        newOwnerId      = 0;
        type            = -1;
        isVoiceModerated     = -1;
        isTextModerated      = -1;
        isPositionModerated  = -1;
        
        isTemporary     = -1;
        isAwesome       = -1;
        
        onlineMemberCount   = 0;

        hasGroupSize    = true;
        groupSize       = 0;        
    }

    /**
     * Sets the owner id
     *
     * @param _ownerId owners user id
     */
    public void setOwnerId(int _ownerId) {
        ownerId = _ownerId;
    }

    @Override
    public void readData(InputStream is) throws IOException {
        // Field order here must mirror writeData exactly, and only groupSize is allowed to be
        // missing from the stream.
        groupId         = PrimitiveReader.readSInt32(is);
        customerId      = PrimitiveReader.readSInt32(is);
        groupName       = PrimitiveReader.readString(is);
        ownerId         = PrimitiveReader.readSInt32(is);
        newOwnerId      = PrimitiveReader.readSInt32(is);
        type            = PrimitiveReader.readSInt32(is);
        isVoiceModerated     = PrimitiveReader.readSInt32(is);
        isTextModerated      = PrimitiveReader.readSInt32(is);
        isPositionModerated  = PrimitiveReader.readSInt32(is);
        
        isTemporary     = PrimitiveReader.readSInt32(is);
        isAwesome       = PrimitiveReader.readSInt32(is);
        
        onlineMemberCount    = PrimitiveReader.readSInt32(is);

        /*--- get groupSize ---*/
        try {
            if ( hasGroupSize )
                groupSize = PrimitiveReader.readSInt32(is);
        } catch ( EOFException eofe ) {
            /* this is a fallback mode for old version, we cannot read the property */
            hasGroupSize = false;
            groupSize = 0;
            log.error("This version does not support groupSize " + eofe);
        }          
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, groupId);
        PrimitiveWriter.writeSInt32(os, customerId);
        PrimitiveWriter.writeString(os, groupName);
        PrimitiveWriter.writeSInt32(os, ownerId);
        PrimitiveWriter.writeSInt32(os, newOwnerId);
        PrimitiveWriter.writeSInt32(os, type);
        PrimitiveWriter.writeSInt32(os, isVoiceModerated);
        PrimitiveWriter.writeSInt32(os, isTextModerated);
        PrimitiveWriter.writeSInt32(os, isPositionModerated);
        
        PrimitiveWriter.writeSInt32(os, isTemporary);
        PrimitiveWriter.writeSInt32(os, isAwesome);
        
        PrimitiveWriter.writeSInt32(os, onlineMemberCount);

        // groupSize is written even when hasGroupSize is false, so output always carries thirteen
        // values.
        PrimitiveWriter.writeSInt32(os, groupSize);
    }


    @Override
    public String toString() {
        return getGroupName();
    }

    /**
     * Adds the ids, both owner ids and the one-letter type code to the name for diagnostic output.
     */
    public String toVerboseString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getGroupName());
        sb.append(" [cid: ");
        sb.append(customerId);
        sb.append(" gid: ");
        sb.append(groupId);
        sb.append(" owner uid: ");
        sb.append(ownerId);
        sb.append(" new owner uid: ");
        sb.append(newOwnerId);
        sb.append("] ");
        sb.append("type: ");
        sb.append(getTypeModifier());
        return sb.toString();
    }

    /**
     * Identity is groupId alone, and customer and name are ignored. equals(Object) is not
     * overridden here, so this overload is used only when the argument's static type is
     * GroupDescriptor.
     */
    public boolean equals(GroupDescriptor gd) {
        if ( gd == null ) return false;
        return gd.getGroupId() == this.getGroupId();
    }

    /**
     * Copies values that differ from gd into this and returns true if any did. Ids, name, owners,
     * online count and size are always taken. The six three-state fields are taken only when set
     * in gd. For example, gd.type -1 leaves this type alone, while gd.type 2 over a type of 0
     * replaces it and makes the result true.
     */
    public boolean update(GroupDescriptor gd) {
        boolean hasChanges = false;

        if ( gd == null ) return false;

        if (groupId != gd.groupId) {
            groupId = gd.groupId;
            hasChanges = true;
        }

        if (customerId != gd.customerId) {
            customerId = gd.customerId;
            hasChanges = true;
        }

        // Relies on groupName being non-null, which the constructors ensure with an empty default.
        if (!groupName.equals(gd.groupName)) {
            groupName = gd.groupName;
            hasChanges = true;
        }

        if (ownerId != gd.ownerId) {
            ownerId = gd.ownerId;
            hasChanges = true;
        }

        if (newOwnerId != gd.newOwnerId) {
            newOwnerId = gd.newOwnerId;
            hasChanges = true;
        }
        
        if (gd.typeSet()) {
            if (type != gd.type) {
                type = gd.type;
                hasChanges = true;
            }
        }
        
        if (gd.voiceModeratedSet()) {
            if (isVoiceModerated != gd.isVoiceModerated) {
                isVoiceModerated = gd.isVoiceModerated;
                hasChanges = true;
            }
        }
        
        if (gd.textModeratedSet()) {
            if (isTextModerated != gd.isTextModerated) {
                isTextModerated = gd.isTextModerated;
                hasChanges = true;
            }
        }
        
        if (gd.positionModeratedSet()) {
            if (isPositionModerated != gd.isPositionModerated) {
                isPositionModerated = gd.isPositionModerated;
                hasChanges = true;
            }
        }

        if (gd.temporarySet()) {
            if (isTemporary != gd.isTemporary) {
                isTemporary = gd.isTemporary;
                hasChanges = true;
            }
        }

        if (gd.awesomeSet()) {
            if (isAwesome != gd.isAwesome) {
                isAwesome = gd.isAwesome;
                hasChanges = true;
            }
        }
        
        if (onlineMemberCount != gd.onlineMemberCount) {
            onlineMemberCount   = gd.onlineMemberCount;
            hasChanges = true;
        }
        
        if (groupSize != gd.groupSize) {
            groupSize   = gd.groupSize;
            hasChanges = true;
        }
        return hasChanges;
    }

    public void setGroupId(int _groupId) {
        groupId = _groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setCustomerId(int _customerId) {
        customerId = _customerId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setGroupName(String _name) {
        groupName = _name;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setNewOwnerId(int _newOwnerId) {
        newOwnerId = _newOwnerId;
    }

    public int getNewOwnerId() {
        return newOwnerId;
    }

    public boolean typeSet() {
        return type != -1;
    }
    
    public void setType(int _type) {
        type = _type;
    }

    /**
     * Maps unset -1 to 0, so an unset type cannot be told from type 0 through this getter; typeSet
     * tells them apart.
     */
    public int getType() {
        if (type == -1) {
            return 0;
        }
        return type;
    }

    public String getTypeModifier() {
        // Switches on the raw field, so unset -1 and any value outside 0 to 3 give a blank.
        switch (type) {
            case 0:
                return "O";
            case 2:
            	return "L";
            case 1:
            	return "P";
            case 3:
            	return "A";
            default:
                return " ";
        }
    }
    
    public boolean voiceModeratedSet() {
        return isVoiceModerated != -1;
    }

    public void setVoiceModerated(boolean isvoicemoderated) {
        isVoiceModerated = (isvoicemoderated ? 1 : 0);
    }

    public boolean isVoiceModerated() {
        // Unset -1 reads as false here, the same as 0.
        return isVoiceModerated == 1;
    }

    public boolean textModeratedSet() {
        return isTextModerated != -1;
    }

    public void setTextModerated(boolean isTextmoderated) {
        isTextModerated = (isTextmoderated ? 1 : 0);
    }

    public boolean isTextModerated() {
        return isTextModerated == 1;
    }

    public boolean positionModeratedSet() {
        return isPositionModerated != -1;
    }

    public void setPositionModerated(boolean isPositionmoderated) {
        isPositionModerated = (isPositionmoderated ? 1 : 0);
    }

    public boolean isPositionModerated() {
        return isPositionModerated == 1;
    }

    public boolean temporarySet() {
        return isTemporary != -1;
    }

    public boolean isTemporary() {
        return isTemporary == 1;
    }

    public void setIsTemporary(boolean temporary) {
        isTemporary = (temporary ? 1 : 0);
    }

    public boolean awesomeSet() {
        return isAwesome != -1;
    }

    public boolean isAwesome() {
        return isAwesome == 1;
    }

    public void setIsAwesome(boolean awesome) {
        isAwesome = (awesome ? 1 : 0);
    }

	public int getonlineMemberCount() {
		return onlineMemberCount;
	}

    public boolean isModerated(){
    	// True when any of the three moderation fields is exactly 1; unset fields count as not
    	// moderated.
    	return isVoiceModerated() || isTextModerated() || isPositionModerated();
    }

    public void setGroupSize( int size ) {
        groupSize = size;
    }

    public int getGroupSize() {
        return groupSize;
    }
}
