package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.Vector;

/**
 * Events of the {@link GroupListController}. All methods are empty: a listener overrides the ones
 * it needs.
 */
public abstract class GroupListListener {

    public void onMyGroupsChanged(Vector myGroups) {
    }

    public void onGroupInvite(MyGroup group) {
    }

    public void onActiveGroupSwitched(GroupDescriptor group) {
    }

    public void onGroupChanged(GroupDescriptor group) {
    }

    public void onGroupOnlineUsersChanged(GroupDescriptor group) {
    }

    public void onRequestNotification(MyRequest request, MyGroup group) {
    }

    public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
    }

    public void onGroupListUpdate(GroupDescriptor[] groups) {
    }
}
