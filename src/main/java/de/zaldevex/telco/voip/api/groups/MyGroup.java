package de.zaldevex.telco.voip.api.groups;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that has ALL information for one group, including its owner ( if exists ).
 */
public class MyGroup implements PTTUserGroupStatusConstants {

    public static final String CLASS_VERSION="2.4.0";

    private static final Log log = LogFactory.getLog(MyGroup.class);

    public GroupRightsDescriptor rights;
    public GroupDescriptor group;
    public GroupSettingsDescriptor settings;

    public ClientDescriptor owner;

    /** color of the small group square in the group and group member list. */
    private int groupColor = 1;

    /**
     * Constructor for new MyGroup Objects.
     */
    public MyGroup() {
    }

    /**
     * A null source leaves all descriptors null. groupColor is not copied and stays 1, so the copy
     * can still take a color.
     */
    public MyGroup(final MyGroup source) {
        if (source != null) {
            group = new GroupDescriptor(source.group);
            rights = new GroupRightsDescriptor(source.rights);
            settings = new GroupSettingsDescriptor(source.settings);
            owner = new ClientDescriptor(source.owner);
        }
    }

    /**
     * Constructor for new MyGroup Objects.
     */
    public MyGroup(GroupDescriptor group, GroupRightsDescriptor rights, GroupSettingsDescriptor settings) {
        this.group = group;
        this.rights = rights;
        this.settings = settings;
        this.owner = new ClientDescriptor();
    }

    public MyGroup(GroupDescriptor group, GroupRightsDescriptor rights, GroupSettingsDescriptor settings, ClientDescriptor owner) {
        this.group = group;
        this.rights = rights;
        this.settings = settings;
        this.owner = owner;
    }

    /**
     * constructs a new group by deserialization.
     * 
     * @param is
     *            input stream to read
     * @throws IOException
     */
    public MyGroup(InputStream is) throws IOException {
        group = (GroupDescriptor) PrimitiveReader.readDescriptor(is, new GroupDescriptor());
        rights = (GroupRightsDescriptor) PrimitiveReader.readDescriptor(is, new GroupRightsDescriptor());

        // A failure while taking the settings is absorbed and replaced by defaults. Only group and
        // rights failures propagate.
        try {
            settings = (GroupSettingsDescriptor) PrimitiveReader.readDescriptor(is, new GroupSettingsDescriptor());
        } catch (IOException e) {
            settings = new GroupSettingsDescriptor();
            log.info("MyGroup input stream had no settings, new settings created.");
        }

        try {
            owner = (ClientDescriptor) PrimitiveReader.readDescriptor(is, new ClientDescriptor());
        } catch (IOException e) {
            // The owner is optional on input and becomes null if it cannot be read.
            owner = null;
            log.warn("MyGroup input stream had no owner, owner is set to null.");
        }
    }

    /**
     * serializes the group to an OutputStream
     * 
     * @param os
     *            OutputStream to write to
     * @throws IOException
     */
    public void serializeTo(OutputStream os) throws IOException {
        PrimitiveWriter.writeDescriptor(os, group);
        PrimitiveWriter.writeDescriptor(os, rights);
        // Null settings or owner are written as default descriptors, so a null owner comes back as
        // a default ClientDescriptor, not as null.
        PrimitiveWriter.writeDescriptor(os, (settings == null) ? new GroupSettingsDescriptor() : settings);
        PrimitiveWriter.writeDescriptor(os, (owner == null) ? new ClientDescriptor() : owner);
    }

    /**
     * returns an integer value for an object comparison; lower values sort first.
     */
    public int getCompareValue(final int currentUserId) {
        // Ranking: owner 1, operator 2, moderator 3, status 3 or 5 gives 4, muted 5, status 1
        // gives 6, status 2 gives 7, status 4 gives 8. Anything else sorts last. Because muted is
        // tested before status, a muted member ranks 5 whatever its status.
        int compareInt = Integer.MAX_VALUE;

        // owner of group
        if (group != null && group.getOwnerId() == currentUserId) {
            compareInt = 1;
        } else if (rights != null) {
            // member is operator of group
            if (rights.isOperator()) {
                compareInt = 2;
                // member is moderator in group
            } else if (rights.isModerator()) {
                compareInt = 3;
                // member is muted in group
            } else if (rights.isMuted()) {
                compareInt = 5;
            } else if (rights.getStatus() == 3 || rights.getStatus() == 5) {
                compareInt = 4;
            } else if (rights.getStatus() == 1) {
                compareInt = 6;
            } else if (rights.getStatus() == 2) {
                compareInt = 7;
            } else if (rights.getStatus() == 4) {
                compareInt = 8;
            }
        }

        return compareInt;
    }

    /**
     * used to sort the group list by the group status
     */
    public int getCompareValueGroupStatus(final int myGroupStatus) {
        // Status 5 sorts first, then status 3, then everything else, including null rights.
        int compareInt = 3;

        if (rights != null) {
            if (rights.getStatus() == 5) {
                compareInt = 1;
            } else if (rights.getStatus() == 3) {
                compareInt = 2;
            }
        }

        return compareInt;
    }

    /**
     * Returns the Descriptor as a String
     */
    @Override
    public String toString() {
        return "<MyGroup name=\"" + this.group + "\"> " + rights + " " + settings + " " + owner + " </MyGroup>";
    }

    /**
     * updates this group with informations from another group object.
     * 
     * @param other
     *            the group to update from
     * @return true, if there were changes
     */
    public boolean update(MyGroup other) {

        // Other must not be null. If this group has no value for a field, it takes other's object
        // by reference instead of copying it.
        boolean result = false;

        if (this.group != null) {

            if (this.group.update(other.group) == true) {
                result = true;
            }
        } else if (other.group != null) {

            this.group = other.group;
            result = true;
        }

        if (this.rights != null) {

            if (this.rights.update(other.rights) == true) {
                result = true;
            }
        } else if (other.rights != null) {

            this.rights = other.rights;
            result = true;
        }

        // When settings exist here, other.settings is read for the log line below, so it must not
        // be null.
        if (this.settings != null) {
        	/**
        	 * call update none the less, but set the result true only if something was changed.
        	 */
        	if(this.settings.update(other.settings)){
        		result=true;
        	}
        	log.debug("setExpanded update " + other.settings.isExpanded());
        	
        	
        } else if (other.settings != null) {

            this.settings = other.settings;
            result = true;
        }

        return result;

    }

    public boolean equals(MyGroup other) {

        boolean result = false;

        if (other != null) {
            result = this.group.equals(other.group);
        }

        return result;
    }

    /** color of the small group square in the group and group member list. */
    public int getGroupColor() {

        return this.groupColor;
    }

    /** sets the group color, only while it still has the default value. */
    public void setGroupColor(int groupColor) {

        // Only the first color other than 1 sticks. For example, set 4 and then 6 gives 4, while
        // set 1 and then 6 gives 6.
        if (this.groupColor == 1)
            this.groupColor = groupColor;
    }

    // whether the user group status grants access to the group
    public static boolean hasAccess(final int userGroupStatus) {
        // Of the statuses, only 2, 3 and 5 grant access.
        return (userGroupStatus == 2 || userGroupStatus == 3 || userGroupStatus == 5);
    }

}
