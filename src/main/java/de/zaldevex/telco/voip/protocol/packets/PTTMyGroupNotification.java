/*
 * Sends the client its groups as packet code 108. Each group is paired with a rights descriptor
 * and a settings descriptor, held in three parallel Vectors at the same index. The payload is a
 * partial-update flag, the group count, and then for each index the group, rights and settings
 * descriptors in that order. setPayload reads them back and appends each triple through addGroup,
 * so the three vectors grow together.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Notification mit Gruppen samt Rechten und Einstellungen.
 */
public class PTTMyGroupNotification extends PTTPrebuiltPacket {

    private boolean partialUpdate;
    /**
     * Parallel lists: index i in each one refers to the same group, and addGroup is the only
     * method here that adds to them.
     */
    private Vector groups, rights, settings;

    public PTTMyGroupNotification() {
        groups = new Vector();
        rights = new Vector();
        settings = new Vector();
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean aPartial) {
        partialUpdate = aPartial;
        invalidatePayload();
    }

    /**
     * @return Die Anzahl der Gruppen.
     */
    public int getCount() {
        return groups.size();
    }

    /** @return: Index in Reihe der *Descriptor-Objekte, sonst -1 */ 
    public int indexByGroupId(int id) {
        for(int i = 0; i < groups.size(); i++) {
            if(getGroupDescriptor(i).getGroupId() == id) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * @param aIndex 0 &lt;= aIndex &lt; getCount()
     * @see #getCount()
     */
    public GroupDescriptor getGroupDescriptor(int aIndex) {
        return (GroupDescriptor) groups.elementAt(aIndex);
    }

    /**
     * Uses the same index as getGroupDescriptor. Vector.elementAt throws
     * ArrayIndexOutOfBoundsException outside 0 to getCount()-1.
     */
    public GroupRightsDescriptor getRightsDescriptor(int aIndex) {
        return (GroupRightsDescriptor) rights.elementAt(aIndex);
    }

    public GroupSettingsDescriptor getSettingsDescriptor(int aIndex) {
        return (GroupSettingsDescriptor) settings.elementAt(aIndex);
    }

    public void addGroup(GroupDescriptor aGroup,
                         GroupRightsDescriptor aRights,
                         GroupSettingsDescriptor aSettings) {
        groups.addElement(aGroup);
        rights.addElement(aRights);
        settings.addElement(aSettings);
        invalidatePayload();
    }

    /** {@inheritDoc} */
    @Override
    public void writePayload(OutputStream out) throws IOException {
        PrimitiveWriter.writeBoolean(out, partialUpdate);
        // The count is taken from groups alone and relies on the three vectors having equal
        // length.
        PrimitiveWriter.writeUInt32(out, getCount());
        for (int i = 0; i < getCount(); i++) {
            PrimitiveWriter.writeDescriptor(out, getGroupDescriptor(i));
            PrimitiveWriter.writeDescriptor(out, getRightsDescriptor(i));
            PrimitiveWriter.writeDescriptor(out, getSettingsDescriptor(i));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        partialUpdate = PrimitiveReader.readBoolean(p);
        // The read triples are appended after any groups already held; the vectors are not cleared
        // first.
        int count = PrimitiveReader.readUInt32(p);

        for (int i = 0; i < count; i++) {
            GroupDescriptor g = new GroupDescriptor();
            PrimitiveReader.readDescriptor(p, g);
            GroupRightsDescriptor r = new GroupRightsDescriptor();
            PrimitiveReader.readDescriptor(p, r);
            GroupSettingsDescriptor s = new GroupSettingsDescriptor();
            PrimitiveReader.readDescriptor(p, s);

            addGroup(g, r, s);
        }
        invalidatePayload();
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 108;
    }

}
