/*
 * Classifies the group relation codes listed below by range and parity tests on an int argument.
 * Each predicate depends only on its argument, not on instance state, so any instance gives the
 * same answer for a given code. The codes 1 to 6 come in online and offline pairs for the active,
 * subscribed and passive relations, and 7 and 8 are the no-member pair.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupRelationDescriptor extends DescriptorBlock {
    private static final Log log = LogFactory
            .getLog(GroupRelationDescriptor.class);

    public static final int GROUP_RELATION_ID_UNKNOWN = -1;
    public static final int GROUP_RELATION_ONLINE_MEMBER = 0;
    public static final int GROUP_RELATION_ACTIVE_PARTICIPANT_AND_ONLINE = 1;
    public static final int GROUP_RELATION_ACTIVE_PARTICIPANT_AND_OFFLINE = 2;
    public static final int GROUP_RELATION_SUBSCRIBED_PARTICIPANT_AND_ONLINE = 3;
    public static final int GROUP_RELATION_SUBSCRIBED_PARTICIPANT_AND_OFFLINE = 4;
    public static final int GROUP_RELATION_PASSIVE_MEMBER_AND_ONLINE = 5;
    public static final int GROUP_RELATION_PASSIVE_MEMBER_AND_OFFLINE = 6;
    public static final int GROUP_RELATION_NO_MEMBER_AND_ONLINE = 7;
    public static final int GROUP_RELATION_NO_MEMBER_AND_OFFLINE = 8;

    public boolean userIsOnline(final int rel) {
        // Only parity is tested: odd codes give true and even codes give false, so 3 yields true
        // and 4 yields false.
        if (rel % 2 == 0) {
            return false;
        }
        return true;
    }

    /**
     * Test if user is member of the group
     */
    public boolean userHasAccessRights(final int rel) {
        // Accepts codes 1 through 6, the active, subscribed and passive relations; 0 and the
        // no-member codes 7 and 8 give false.
        if (rel > 0 && rel < 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Test if user is participant
     */
    public boolean userIsActive(final int rel) {
        if (rel > 0 && rel < 3) {
            return true;
        }
        return false;
    }

    /**
     * Test if user is not member of the group
     */
    public boolean userIsNoMember(final int rel) {
        if (rel > 6) {
            return true;
        }
        return false;
    }

    /**
     * Test if user is passive member of the group
     */
    public boolean userIsParticipantButNotInGroup(final int rel) {
        // Accepts only 5 and 6, the passive member codes.
        if (rel > 4 && rel < 7) {
            return true;
        }
        return false;
    }

    /**
     * Test if user is a subscribed participant
     */
    public boolean userIsSusbcribed(final int rel) {
        // Accepts only 3 and 4, the subscribed participant codes.
        if (rel > 2 && rel < 5) {
            return true;
        }
        return false;
    }

    @Override
    public void writeData(OutputStream audioServerOutputStream) throws IOException {

    }

    @Override
    public void readData(InputStream audioServerInputStream) throws IOException {

    }

}
