package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.Serializable;

/**
 * Serializable group data exchanged through GroupEditor; a GroupDescriptor inside.
 */
public class GroupTO implements NoObfuscate, Serializable {

    private static final long serialVersionUID = 1L;

    private GroupDescriptor descriptor;

    public GroupTO() {
        descriptor = new GroupDescriptor();
    }

    public GroupTO(GroupDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public int getGroupId() {
        return descriptor.getGroupId();
    }

    public void setName(String name) {
        descriptor.setGroupName(name);
    }

    public GroupDescriptor getDescriptor() {
        return descriptor;
    }

    public String toString() {
        return String.valueOf(descriptor);
    }
}
