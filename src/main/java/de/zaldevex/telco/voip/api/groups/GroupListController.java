package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.util.Vector;

/**
 * Methods that take a callback return nothing, so the callback is the only way their result
 * reaches the caller.
 */
public interface GroupListController {

    /** notify all listeners the group id has been changed */
    public static final int FIRE_GROUP_CHANGED = 1;
    /** notify all listeners the user has received a group invitation */
    public static final int FIRE_GROUP_INVITE = 2;
    /** notify all listeners the group users have changed */
    public static final int FIRE_GROUP_USERS_CHANGED = 3;
    /** notify all listeners the group is switched */
    public static final int FIRE_GROUP_SWITCHED = 4;
    /** notify all listeners the user group list has changed. */
    public static final int FIRE_GROUP_LIST = 5;
    /** notify all listeners the user has a group request */
    public static final int FIRE_GROUP_REQUEST = 6;
    /** notify all listeners a request has been cancelled */
    public static final int FIRE_GROUP_REQUEST_CANCELLED = 7;

    /**
     * Listeners added here receive the FIRE_ events above.
     */
    public void addListener(GroupListListener listener);

    public void removeListner(GroupListListener listener);

    public void createNewGroup(GroupDescriptor groupDescriptor, UpdateGroupCallback callback);

    public void updateGroup(GroupDescriptor groupDescriptor, UpdateGroupCallback callback);

    public void deleteGroup(int groupId, UpdateGroupCallback callback);

    /** return whether this group is the active group */
    public boolean isActiveGroup(int groupId);

    /**
     * get the data of the given group id
     */
    public MyGroup getMyGroup(int groupId);

    public void setLastUsageGroup(int groupId);

    /**
     * The numberOfGroups argument sets how many ids the caller asks for.
     */
    public int[] getLastUsageGroups(int numberOfGroups);

    public MyGroup getMyGroup(String groupName);

    public MyGroup getCurrentMyGroup();

    public boolean isCurrentGroupId(int groupId);

    public boolean rotateChannel(boolean up, int userId, SwitchGroupCallback callback);

    public void inviteGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback);

    public void banGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback);

    public void unbanGroupMember(int groupId, int userId, UpdateGroupMemberCallback callback);

    public void updateGroupMember(GroupMemberDescriptor newDescriptor, UpdateGroupMemberCallback callback);

    public void acceptRequest(MyRequest request, UpdateGroupMemberCallback callback);

    public void rejectRequest(MyRequest request, UpdateGroupMemberCallback callback);

    /** remove it from the request list */
    public void ignoreRequest(MyRequest request);

    public GroupDescriptor getActiveGroup();

    public MyGroup getActiveMyGroup();

    public void saveMyGroups();

    public Vector<MyGroup> getMyGroups();

    public int getMyGroupColor(int groupId);

    public Vector getRequests();

    public MyRequest getMyRequest(Long requestId);

    public Vector getRequestsForGroup(int groupId);

    /**
     * This leaves the current group without choosing another one.
     */
    public void switchToNullGroup(SwitchGroupCallback callback);

    /**
     * Group changes made here are reported through the callback, not through a return value.
     */
    public void switchGroup(int groupId, SwitchGroupCallback callback);

    public void updateMyGroup(int groupId, int userId, GroupSettingsDescriptor groupSettingsDescriptor, UpdateMyGroupCallback callback);

    public void updateMyGroupSettings(int groupId, GroupSettingsDescriptor groupSettingsDescriptor, UpdateMyGroupCallback callback);

    /**
     * 
     * request a group membership.
     */
    public void groupRequest(int groupId, GroupRequestCallback callback);

    public Vector localSearch(String name);

    public void searchGroups(String name, boolean passwRequired, SearchGroupCallback callback);

    public Vector getMySearchResult();

    public void requestGroupMembers(int groupId, GroupMembersCallback callback);

    public boolean getExpandedState(int groupId);

    public MyRequest getRequestForAliasInCurrentGroup(String alias);

    public Vector getRequestForCurrentGroup();

    /** update the group information like users number and topic */
    public void requestGroup(int GroupId, UpdateMyGroupCallback callback);

    public void leaveGroup(int groupId, UpdateMyGroupCallback callback);

    /** set group subscription state */
    public void setGroupSubscription(int groupId, boolean subscribed);

    public void setExpandedState(int groupId, boolean expanded);

    public void acceptGroupInvite(int groupId, UpdateMyGroupCallback callback);

    public void rejectGroupInvite(int groupId, UpdateMyGroupCallback callback);
}
