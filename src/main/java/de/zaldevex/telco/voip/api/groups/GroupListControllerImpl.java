/*
 * Keeps the client's view of its groups: the own groups in myGroups, pending join requests in
 * myRequests and the last search result in mySearchedGroups. These are mirrored into an object
 * store, and recently used group ids into a connector property. Server packets reach the on...
 * methods through handlers the constructor registers, while user actions go out through
 * connector.sendRequest with callbacks that update the tables on success. Changes are announced
 * through fire: plain events are merged per object in changedObjects and delivered by a daemon
 * timer every 250 ms, while request events get their own task after 100 ms. The tables are guarded
 * by this object's monitor, and changedObjects has its own lock.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTDataComparator;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTAddress;
import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTStatusColors;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The mutable tables are guarded by this object's monitor, either through synchronized methods or
 * through synchronized (instance) blocks, where instance is this. changedObjects is locked on
 * itself instead, so fire can be called while the monitor is held or not.
 */
public class GroupListControllerImpl implements GroupListController, PTTErrorCodes, PTTUserGroupStatusConstants {
    static final Log log = LogFactory.getLog(GroupListControllerImpl.class);
    private static final boolean D = false;
    /**
     * This is the name of the store taken from the connector. Each saved object marks itself by
     * setting the key "mygroups" or "myrequests" to "true", and keeps its number of parts under
     * "count".
     */
    private static final String STORE_NAME = "user.mygroups";
    private static final String STORE_KEY_MYGROUPS = "mygroups";
    private static final String STORE_KEY_MYREQUESTS = "myrequests";
    private static final String STORE_KEY_COUNT = "count";

    /**
     * store is set at the start of initStore. The two stored objects are replaced on every save
     * and are null when none was found or the last save threw.
     */
    private ObjectStore store = null;
    private StoredObject myStoredGroups = null;
    private StoredObject myStoredRequests = null;

    /**
     * Holds GroupListListener instances. add and remove run under the monitor, but the timer tasks
     * walk this Vector by index without it.
     */
    Vector listeners = new Vector();

    PTTConnector connector;

    /**
     * Set by onUpdateCurrentGroup. onMyGroupNotification swaps it for the new object when it
     * replaces the cached MyGroup that was current.
     */
    private volatile MyGroup currentMyGroup = null;
    /**
     * Keyed by group id. Methods that return single groups or lists either hand out these live
     * objects or build new MyGroup instances, as noted on each getter.
     */
    volatile Hashtable<Integer, MyGroup> myGroups = new Hashtable<Integer, MyGroup>();
    /**
     * Keyed by each MyRequest's getId(). Removal and lookup in this file pass Long values.
     */
    Hashtable myRequests = new Hashtable();
    /**
     * Keyed by group id and filled only by searchGroups responses. It is emptied at the start of
     * each new search.
     */
    Hashtable mySearchedGroups = new Hashtable();

    //Timer for asynchronous events to the group list listeners.
    private Timer asyncFireEvent = new Timer("AsyncFireGroupListEventTimer", true);

    //sync helper for this class
    GroupListControllerImpl instance = this;

    /**
     * Pending events for the timer, keyed by the event's param in the order each param was first
     * fired, so that two group switches reach the listeners in the order they happened. A null key
     * is allowed.
     */
    HashMap<Object, Integer> changedObjects = new LinkedHashMap<Object, Integer>();//<Object, GroupListEventID>

    //key in changedObjects for a switch to no group, kept apart from the null key
    private static final Object NULL_GROUP_SWITCH = new Object();

    /**
     * Holds the expanded flag per group id. It is filled from each group's settings in
     * onMyGroupNotification, and written by setExpandedState.
     */
    private Hashtable<Integer, Boolean> myGroupExpanded = new Hashtable<Integer, Boolean>();
    /**
     * Holds the ARGB color per group id. It is recomputed for every group each time saveMyGroups
     * runs.
     */
    private Hashtable<Integer, Integer> myGroupColors = new Hashtable<Integer, Integer>();

    /**
     * The order of steps matters. initStore sets store and picks or resets the stored objects;
     * readFromStore then loads the tables from them; only after that are the packet handlers
     * registered and the delivery timer started.
     */
    public GroupListControllerImpl(PTTConnector connector) {
        this.connector = connector;
        connector.setSubscription(16);

        initStore();

        readFromStore();
        loadLastActiveGroups();

        //register connector handlers
        connector.addConnectorListener(new PTTConnectorListener() {
            // When the account data changes, both tables are emptied and written to the store with
            // no parts. The connector is told of the reset, and a type 5 event makes listeners
            // fetch the now empty list.
            public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
                synchronized (instance) {
                    myGroups.clear();
                    myRequests.clear();
                    saveMyGroups();
                    saveMyRequests();
                    connector.onStoreReset();
                    fire(5, null, null);
                }
            }
        });
        // Each handler casts the packet to the class that matches its protocol constant and passes
        // it on. Every target except onUpdateCurrentGroup is synchronized on this controller.
        connector.addPacketHandler(PTTProtocol.PTT_GROUP_CHANGED, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                onGroupChanged((PTTGroupChanged) packet);
            }
        });
        connector.addPacketHandler(PTTProtocol.PTT_MY_GROUP_NOTIFICATION, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                onMyGroupNotification((PTTMyGroupNotification) packet);
            }
        });

        connector.addPacketHandler(PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                onGroupRequestNotification((PTTGroupRequestNotification) packet);
            }
        });

        connector.addPacketHandler(PTTProtocol.PTT_UPDATE_CURRENT_GROUP, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                onUpdateCurrentGroup((PTTUpdateCurrentGroup) packet);
            }
        });

        // The first delivery run starts 500 ms after construction and repeats every 250 ms. The
        // Timer was created as a daemon, so it does not keep the JVM alive.
        asyncFireEvent.schedule(getAsyncFireTask(), 500, 250);
    }

    /**
     * Null and already registered listeners are ignored. Duplicates are judged by Vector.contains,
     * that is by equals.
     */
    public synchronized void addListener(GroupListListener gll) {
        if (gll != null && !listeners.contains(gll)) {
            listeners.addElement(gll);
        }
    }

    /**
     * Null or unregistered listeners are ignored. Since addListener refuses duplicates, removing
     * the first equal entry removes the only one.
     */
    public synchronized void removeListner(GroupListListener gll) {
        if (gll != null && listeners.contains(gll)) {
            listeners.removeElement(gll);
        }
    }

    /**
     * Returns null when there is no current group, and also when the current MyGroup has no
     * descriptor.
     */
    public GroupDescriptor getActiveGroup() {
        return currentMyGroup != null ? currentMyGroup.group : null;
    }

    @Override
    public MyGroup getActiveMyGroup() {
        return currentMyGroup;
    }

    /**
     * The connector's group id is captured before sending, so the response handler gets both the
     * old and the requested id. currentMyGroup is not touched here; it changes only in
     * onUpdateCurrentGroup and onMyGroupNotification.
     */
    public void switchGroup(int groupID, SwitchGroupCallback socb) {
        final int old_id = connector.getGroupId();

        PTTGroupSwitchRequest rqst = new PTTGroupSwitchRequest(groupID);
        connector.sendRequest(rqst, new GroupSwitchResponseHandler(old_id, groupID, socb));
    }

    /**
     * Group id 0 is the request for no group. onUpdateCurrentGroup never stores a descriptor with
     * id 0 in myGroups.
     */
    public void switchToNullGroup(SwitchGroupCallback socb) {
        GroupListControllerImpl.this.switchGroup(0, socb);
    }

    /**
     * gd must not be null, because its type is read before any check. Type -1 is only validated
     * locally, and types 0 to 3 go to the server. Any other type is logged, and the callback is
     * never called.
     */
    public void createNewGroup(GroupDescriptor gd, final UpdateGroupCallback cb) {
        switch (gd.getType()) {
            case -1:
                createNewLocalGroup(gd, cb);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                createNewServerGroup(gd, cb);
                break;
            default:
                log.warn("tried to create a group with invalid group type");
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure: null descriptor, customer id, empty
     * name, invalid name. Each failure reports request id 0 with code 20 or 50. For example, a
     * descriptor with the own customer id and an empty name fails with 50 "no group name
     * specified".
     */
    private void createNewLocalGroup(GroupDescriptor gd, final UpdateGroupCallback cb) {
        if (gd == null) {
            if (cb != null) {
                cb.onRequestFailed(0, 50, "no group specified");
            }
            return;
        }

        if (gd.getCustomerId() != connector.getCustomerId()) {
            if (cb != null) {
                cb.onRequestFailed(0, 20, "customer id for group must match the own customer id");
            }
            return;
        }

        if (gd.getGroupName() == null || gd.getGroupName().isEmpty()) {
            if (cb != null) {
                cb.onRequestFailed(0, 50, "no group name specified");
            }
            return;
        }

        if (!PTTAddress.isValidGroupname(gd.getGroupName())) {
            if (cb != null) {
                cb.onRequestFailed(0, 50, "invalid group name specified");
            }
            return;
        }

        // On success no request is sent and no table here changes; only the callback hears result
        // 0.
        if (cb != null) cb.onUpdateGroupResponse(0);
    }

    /**
     * The first PTTUpdateGroupRequest argument selects the action as used in this file: 0 here for
     * create, 1 in updateGroup, 2 in deleteGroup.
     */
    private void createNewServerGroup(GroupDescriptor gd, final UpdateGroupCallback cb) {
        PTTUpdateGroupRequest rqst = new PTTUpdateGroupRequest(0, gd);
        connector.sendRequest(rqst, new GroupUpdateResponseHandler(connector, cb));
    }

    public void updateGroup(GroupDescriptor gd, final UpdateGroupCallback cb) {
        PTTUpdateGroupRequest rqst = new PTTUpdateGroupRequest(1, gd);
        connector.sendRequest(rqst, new GroupUpdateResponseHandler(connector, cb));
    }

    /**
     * Only the id and the own customer id of the group matter for the delete. The delete response
     * handler also receives the group id.
     */
    public void deleteGroup(int groupID, final UpdateGroupCallback cb) {
        PTTUpdateGroupRequest rqst = new PTTUpdateGroupRequest(2,
                new GroupDescriptor(groupID, connector.getCustomerId(), ""));
        connector.sendRequest(rqst, new GroupDeleteResponseHandler(connector, groupID, cb));
    }

    /**
     * Old results are cleared before the request goes out, so getMySearchResult returns nothing
     * until the response arrives. The callback gets the results in server order, while
     * getMySearchResult returns them sorted.
     */
    public void searchGroups(String searchMask, boolean isGroupNumber, final SearchGroupCallback sgcb) {
        PTTSearchGroupRequest rqst = new PTTSearchGroupRequest(searchMask, isGroupNumber);
        synchronized (instance) {
            mySearchedGroups.clear();
        }
        connector.sendRequest(rqst, new PTTResponseCallback() {
            public void onResponseReceived(PTTPacket p) {
                PTTSearchGroupResponse packet = (PTTSearchGroupResponse) p;
                SearchGroupResultDescriptor[] a = packet.getResultsArray();
                MyGroup grp = null;
                Vector resultVector = new Vector();
                for (SearchGroupResultDescriptor d : a) {
                    GroupRightsDescriptor myGroupRights = null;
                    GroupSettingsDescriptor myGroupSettings = null;
                    ClientDescriptor myGroupOwner = null;
                    // A result whose id is already in myGroups takes its rights and settings from
                    // the own group; the owner comes from the result when the server sent one.
                    if (myGroups.containsKey(d.group.getGroupId())) {
                        MyGroup myGroup = myGroups.get(d.group.getGroupId());
                        myGroupRights = myGroup.rights;
                        myGroupSettings = myGroup.settings;
                        myGroupOwner = myGroup.owner;
                    }

                    // The owner falls back in order: the result's owner, then the cached own
                    // group's owner, then null. Rights and settings stay null for groups not in
                    // myGroups.
                    grp = new MyGroup(d.group, myGroupRights, myGroupSettings, d.getOwner() != null ? d.getOwner() : myGroupOwner);
                    resultVector.add(grp);

                    synchronized (instance) {
                        mySearchedGroups.put(grp.group.getGroupId(), grp);
                    }
                }
                // The callback receives the same MyGroup objects that were stored in
                // mySearchedGroups.
                if (sgcb != null) sgcb.onResult(resultVector);
            }

            public void onRequestFailed(int id, int errType, String errText) {
                if (sgcb != null) sgcb.onRequestFailed(id, errType, errText);
            }
        });
    }

    public void groupRequest(int groupId, GroupRequestCallback grcb) {
        PTTGroupRequest rqst = new PTTGroupRequest(groupId);
        connector.sendRequest(rqst, new GroupRequestResponseHandler(grcb));
    }

    /**
     * The status chooses the local effect when the server answers 0: -1 changes only settings, 0
     * removes the group, and any other value also becomes the rights status. A non-zero result
     * leaves the tables untouched. Errors and results are forwarded to cb outside the lock.
     */
    public void updateMyGroup(final int groupId, final int status, final GroupSettingsDescriptor descriptor, final UpdateMyGroupCallback cb) {
        PTTUpdateMyGroupRequest rqst = new PTTUpdateMyGroupRequest(groupId, status, descriptor);

        connector.sendRequest(rqst, new PTTResponseCallback() {
            public void onRequestFailed(int id, int errType, String errText) {
                if (cb != null) {
                    cb.onRequestFailed(id, errType, errText);
                }
            }

            public void onResponseReceived(PTTPacket packet) {
                SimpleResponse resp = (SimpleResponse) packet;
                if (resp.getResult() == 0) {
                    synchronized (instance) {
                        // Status 0 takes the else branch: the group is dropped from myGroups, the
                        // store is rewritten and a type 5 event is queued.
                        if (status != 0) {
                            MyGroup myGroup = myGroups.get(groupId);
                            // A subscribed group's cached members are cleared when the new status
                            // is anything but 5 or -1, unless it is the active group.
                            if (myGroup != null && myGroup.rights != null && myGroup.rights.hasSubscribed() && status != 5 && status != -1) {
                                if (myGroup != getActiveMyGroup()) {
                                    connector.getClientListController().clearMembers(groupId);
                                }
                            }

                            if (myGroup != null) {
                                // The update holds a copy of the given settings, a copy of the old
                                // rights with the new status unless it is -1, and the old owner. An
                                // event fires only if update reports a change.
                                MyGroup myGroupUpdate = new MyGroup();
                                myGroupUpdate.settings = new GroupSettingsDescriptor(descriptor);

                                myGroupUpdate.rights = new GroupRightsDescriptor(myGroup.rights);
                                if (status != -1) {
                                    myGroupUpdate.rights.setStatus(status);
                                }
                                myGroupUpdate.owner = myGroup.owner;

                                if(myGroup.update(myGroupUpdate)) {
                                    GroupListControllerImpl.log.debug("Updated MyGroup: " + myGroup);
                                    fire(1, myGroup.group, null);
                                }
                            }
                        } else {
                            myGroups.remove(Integer.valueOf(groupId));
                            saveMyGroups();
                            fire(5, null, null);
                        }
                    }
                }
                // Only results 0, 1 and 2 reach the callback; any other result value calls
                // nothing.
                if (cb != null) {
                    switch (resp.getResult()) {
                        case 1:
                            cb.onUpdateMyGroupResponse(1);
                            break;
                        case 2:
                            cb.onUpdateMyGroupResponse(2);
                            break;
                        case 0:
                            cb.onUpdateMyGroupResponse(0);
                            break;
                    }
                }
            }
        });

    }

    /**
     * Asks to join with status 1 and empty settings.
     */
    public void requestGroup(int groupID, final UpdateMyGroupCallback umgc) {
        GroupSettingsDescriptor sd = new GroupSettingsDescriptor();
        updateMyGroup(groupID, 1, sd, umgc);
    }

    /**
     * Sends status 3 and, without waiting for the answer, drops the stored request for this id and
     * saves. A failed response therefore does not restore the request.
     */
    public void acceptGroupInvite(final int groupId, final UpdateMyGroupCallback umgc) {
        GroupSettingsDescriptor sd = new GroupSettingsDescriptor();
        updateMyGroup(groupId, 3, sd, umgc);

        myRequests.remove(new Long(groupId));
        saveMyRequests();
    }

    /**
     * Sends status 0, which on success also removes the group from myGroups. The request entry is
     * dropped at once, as in acceptGroupInvite.
     */
    public void rejectGroupInvite(final int groupId, final UpdateMyGroupCallback umgc) {
        GroupSettingsDescriptor sd = new GroupSettingsDescriptor();
        updateMyGroup(groupId, 0, sd, umgc);

        myRequests.remove(new Long(groupId));
        saveMyRequests();
    }

    /**
     * Sends the same status 0 as rejectGroupInvite but leaves myRequests alone.
     */
    public void leaveGroup(final int groupId, final UpdateMyGroupCallback umgc) {
        GroupSettingsDescriptor sd = new GroupSettingsDescriptor();
        updateMyGroup(groupId, 0, sd, umgc);
    }

    /**
     * Status -1 keeps the rights status, so only the given settings change locally on success.
     */
    public void updateMyGroupSettings(final int groupId, final GroupSettingsDescriptor descriptor, final UpdateMyGroupCallback cb) {
        updateMyGroup(groupId, -1, descriptor, cb);
    }

    /**
     * No local table changes here; the outcome only reaches cb through the response handler.
     */
    public void updateGroupMember(GroupMemberDescriptor gmd, final UpdateGroupMemberCallback cb) {
        PTTUpdateGroupMemberRequest rqst = new PTTUpdateGroupMemberRequest(gmd);
        connector.sendRequest(rqst, new GroupMemberUpdateResponseHandler(cb));
    }

    /**
     * The member's rights status sent is 2 here, 4 in banGroupMember and 0 in unbanGroupMember.
     */
    public void inviteGroupMember(int groupId, int clientId, final UpdateGroupMemberCallback cb) {
        GroupRightsDescriptor rd = new GroupRightsDescriptor();
        rd.setStatus(2);
        GroupMemberDescriptor gmd = new GroupMemberDescriptor(groupId, clientId, rd);
        updateGroupMember(gmd, cb);
    }

    public void banGroupMember(int groupId, int clientId, final UpdateGroupMemberCallback cb) {
        GroupRightsDescriptor rd = new GroupRightsDescriptor();
        rd.setStatus(4);
        GroupMemberDescriptor gmd = new GroupMemberDescriptor(groupId, clientId, rd);
        updateGroupMember(gmd, cb);
    }

    public void unbanGroupMember(int groupId, int clientId, final UpdateGroupMemberCallback cb) {
        GroupRightsDescriptor rd = new GroupRightsDescriptor();
        rd.setStatus(0);
        GroupMemberDescriptor gmd = new GroupMemberDescriptor(groupId, clientId, rd);
        updateGroupMember(gmd, cb);
    }

    /**
     * The member list answer is handled by ClientListResponseHandler, which receives cb.
     */
    public void requestGroupMembers(int groupId, final GroupMembersCallback cb) {
        PTTGroupMembersRequest rqst = new PTTGroupMembersRequest(groupId);
        connector.sendRequest(rqst, new ClientListResponseHandler(cb));
    }

    /**
     * Returns the live cached object, unlike getMyGroup(String), which builds a new MyGroup.
     */
    public MyGroup getMyGroup(int groupID) {
        return myGroups.get(groupID);
    }

    /**
     * groupName must not be null. Both names are lowercased before comparing, so "Ops" matches
     * "ops". With duplicate names, the first in Hashtable enumeration order wins, and that order
     * is not defined.
     */
    public synchronized MyGroup getMyGroup(String groupName) {
        MyGroup grp = null;
        Enumeration enumeration = myGroups.elements();
        while (enumeration.hasMoreElements()) {
            grp = (MyGroup) enumeration.nextElement();
            if (grp == null) {
                continue;
            }

            if (groupName.toLowerCase().equals(grp.group.getGroupName().toLowerCase())) {
                return new MyGroup(grp);
            }
        }
        return null;
    }

    /**
     * Uses the connector's group id and myGroups. A current group that never entered myGroups,
     * such as id 0, yields null here, while getActiveMyGroup still returns it.
     */
    public synchronized MyGroup getCurrentMyGroup() {
        return getMyGroup(connector.getGroupId());
    }

    /**
     * Ids never set return false.
     */
    @Override
    public boolean getExpandedState(int groupId) {
        Boolean b = myGroupExpanded.get(groupId);
        return b != null ? b.booleanValue() : false;
    }

    /**
     * Both branches end with state stored for groupId; replace swaps the value only while the old
     * one is still there.
     */
    @Override
    public void setExpandedState(int groupId, boolean state) {
        if (myGroupExpanded.containsKey(groupId)) {
            myGroupExpanded.replace(groupId, myGroupExpanded.get(groupId), state);
        } else {
            myGroupExpanded.put(groupId, state);
        }
    }

    /**
     * Returns a new sorted Vector of the live cached MyGroup objects, not new instances.
     */
    public Vector<MyGroup> getMyGroups() {
        Vector<MyGroup> fgs = new Vector<MyGroup>(myGroups.values());
        sortGroupsByLocalCriteria(fgs);
        return fgs;
    }

    /**
     * Returns -1 for groups that got no color in the last saveMyGroups run.
     */
    @Override
    public int getMyGroupColor(int groupId) {
        if (myGroupColors.containsKey(groupId)) {
            return myGroupColors.get(groupId);
        }
        log.debug("get group color not found for " + groupId + " myGroupColors " + myGroupColors );
        return -1;
    }

    /**
     * Null entries are skipped, and each hit becomes a new MyGroup before sorting.
     */
    public synchronized Vector getMySearchResult() {
        Vector fgs = new Vector();
        Enumeration enumeration = mySearchedGroups.elements();
        MyGroup grp;
        while (enumeration.hasMoreElements()) {
            grp = (MyGroup) enumeration.nextElement();
            if (grp == null) {
                continue;
            }
            fgs.addElement(new MyGroup(grp));
        }
        sortGroupsByLocalCriteria(fgs);
        return fgs;
    }

    /**
     * Matches a case-insensitive substring of the group name only, and only among own groups.
     * searchMask must not be null.
     */
    public synchronized Vector localSearch(String searchMask) {
        Vector fgs = new Vector();
        Enumeration enumeration = myGroups.elements();
        MyGroup grp;
        while (enumeration.hasMoreElements()) {
            grp = (MyGroup) enumeration.nextElement();
            if (grp == null) {
                continue;
            }

            if (grp.group.getGroupName().toLowerCase().contains(searchMask.toLowerCase())) {
                fgs.addElement(new MyGroup(grp));
            }
        }

        sortGroupsByLocalCriteria(fgs);
        return fgs;
    }

    /**
     * An unknown request id answers 1 at once through cb, so cb must not be null there. Otherwise
     * rights 3 are sent for that user and group, and the request is removed and saved before any
     * response.
     */
    public void acceptRequest(MyRequest requestDescription, final UpdateGroupMemberCallback cb) {
        MyRequest request = (MyRequest) myRequests.get(new Long(requestDescription.getId()));
        if (request == null) {
            cb.onUpdateGroupMemberResponse(1);
            return;
        }

        GroupRightsDescriptor rd = new GroupRightsDescriptor(3);
        GroupMemberDescriptor gmd = new GroupMemberDescriptor(request.getGroupId(), request.getUserId(), rd);
        updateGroupMember(gmd, cb);

        myRequests.remove(new Long(request.getId()));
        saveMyRequests();
    }

    /**
     * The flag is saved. onGroupRequestNotification then skips this request unless it is
     * cancelled, and a full update carries the flag over to the new entry.
     */
    public void ignoreRequest(MyRequest requestDescription) {
        MyRequest request = (MyRequest) myRequests.get(new Long(requestDescription.getId()));
        if (request == null) {
            return;
        }

        request.ignoredByUser = true;

        saveMyRequests();
    }

    /**
     * Works like acceptRequest but sends rights 4.
     */
    public void rejectRequest(MyRequest requestDescription, final UpdateGroupMemberCallback cb) {
        MyRequest request = (MyRequest) myRequests.get(new Long(requestDescription.getId()));
        if (request == null) {
            cb.onUpdateGroupMemberResponse(1);
            return;
        }

        GroupRightsDescriptor rd = new GroupRightsDescriptor(4);
        GroupMemberDescriptor gmd = new GroupMemberDescriptor(request.getGroupId(), request.getUserId(), rd);
        updateGroupMember(gmd, cb);

        myRequests.remove(new Long(request.getId()));
        saveMyRequests();
    }

    /**
     * clientId must not be null. It is used as the key into myRequests, and a hit is returned as a
     * new MyRequest.
     */
    public synchronized MyRequest getMyRequest(Long clientId) {
        MyRequest r = (MyRequest) myRequests.get(new Long(clientId.longValue()));
        if (r != null) {
            return new MyRequest(r);
        }

        return null;
    }

    /**
     * Returns new MyRequest objects for every stored request whose group id matches, in Hashtable
     * order.
     */
    public synchronized Vector getRequestsForGroup(int groupId) {
        Vector requests = new Vector();

        Enumeration enumeration = myRequests.elements();
        MyRequest r;
        while (enumeration.hasMoreElements()) {
            r = (MyRequest) enumeration.nextElement();
            if (r.getGroupId() == groupId) {
                requests.addElement(new MyRequest(r));
            }
        }

        return requests;
    }

    /**
     * Returns the first request in the current group whose client alias equals the given one,
     * ignoring case.
     */
    public MyRequest getRequestForAliasInCurrentGroup(String alias) {
        Vector v = getRequestForCurrentGroup();
        for (int i = 0; i < v.size(); i++) {
            MyRequest mr = (MyRequest) v.elementAt(i);
            if (mr.client.alias.equalsIgnoreCase(alias)) {
                return mr;
            }
        }
        return null;
    }

    /**
     * There must be an active group, since getActiveGroup's result is dereferenced.
     */
    public Vector getRequestForCurrentGroup() {
        return getRequestsForGroup(getActiveGroup().getGroupId());
    }

    public synchronized Vector getRequests() {
        Vector requests = new Vector();
        Enumeration enumeration = myRequests.elements();
        MyRequest r;
        while (enumeration.hasMoreElements()) {
            r = (MyRequest) enumeration.nextElement();
            requests.addElement(new MyRequest(r));
        }

        return requests;
    }

    /**
     * fg remembers the previous current group for the member cleanup below. A null descriptor
     * means no group. A known id reuses the cached MyGroup and merges the descriptor into it. An
     * unknown id gets a placeholder with rights 3, empty settings and no owner.
     */
    final void onUpdateCurrentGroup(PTTUpdateCurrentGroup packet) {
        MyGroup fg = currentMyGroup;

        GroupDescriptor gd = packet.getDescriptor();
        if (gd == null) {
            currentMyGroup = null;
        } else {
            currentMyGroup = myGroups.get(gd.getGroupId());
            if (currentMyGroup == null) {
                currentMyGroup = new MyGroup();
                currentMyGroup.group = gd;
                currentMyGroup.rights = new GroupRightsDescriptor(3);
                currentMyGroup.settings = new GroupSettingsDescriptor();
                currentMyGroup.owner = null;
                // A descriptor with id 0 becomes current but is not stored and triggers no list
                // request. Any other unknown id is stored, saved and followed by a group list
                // request, so real rights can arrive later.
                if (currentMyGroup.group.getGroupId() != 0) {
                    myGroups.put(currentMyGroup.group.getGroupId(), currentMyGroup);
                    saveMyGroups();
                    try {
                        // sendPacket takes no callback; a send failure is only logged and the
                        // placeholder stays.
                        connector.sendPacket(new PTTGroupListRequest());
                    } catch (IOException e) {
                        log.warn("Joined an unknown group, but could not request a group list update from server");
                    }
                }
            } else {
                if (currentMyGroup.group == null) {
                    currentMyGroup.group = gd;
                } else {
                    currentMyGroup.group.update(gd);
                }
            }
        }
        // Runs on every call, including a null descriptor or an unchanged group.
        saveMyGroups();

        // For example, leaving unsubscribed group 7 for group 9 clears 7's members in the client
        // list and passes the own client descriptor to updateUser. Leaving 7 while subscribed
        // keeps them, and 7 to 7 only logs.
        if (fg != null && fg.group != null) {
            if (gd == null || fg.group.getGroupId() != gd.getGroupId()) {
                if (fg.rights.hasSubscribed() || fg == currentMyGroup) {
                    //if still subscribed or current group again => do not delete
                } else {
                    connector.getClientListController().clearMembers(fg.group.getGroupId());
                    connector.getClientListController().updateUser(connector.getClientDescriptor());
                }
            } else {
                log.debug("switched to the current group again, members left unchanged");
            }
        }
        // Queued under NULL_GROUP_SWITCH when gd is null, so listeners then receive null.
        fire(4, gd, null);
    }

    /**
     * With flag 2 the packet carries the descriptor. Otherwise the cached one from myGroups, or
     * else from the search results, is reused. If neither exists the packet is dropped with a
     * warning.
     */
    final synchronized void onGroupChanged(PTTGroupChanged packet) {
        MyGroup changedMyGroup = myGroups.get(packet.getGroupId());
        MyGroup changedSearchedGroup = (MyGroup) mySearchedGroups.get(packet.getGroupId());
        GroupDescriptor gd = null;
        if (packet.hasFlag(2)) {
            gd = packet.getGroupDescriptor();
        } else {
            if (changedMyGroup != null) {
                gd = changedMyGroup.group;
            } else if (changedSearchedGroup != null) {
                gd = changedSearchedGroup.group;
            }
        }

        if (gd == null) {
            log.warn("PTTGroupChanged received for unknown group " + packet.getGroupId());
            return;
        }

        // The online count is applied only to groups that are neither subscribed own groups nor
        // the connector's current group. For example, flag 1 with 4 users for group 12, known only
        // from a search, sets that descriptor's count to 4 and queues type 3. A subscribed group
        // gets the type 3 event without the count change.
        if (changedMyGroup == null || !changedMyGroup.rights.hasSubscribed()) {
            if (connector.getGroupId() != packet.getGroupId()) {
                //update online users counter
                if (packet.hasFlag(1)) {
                    gd.onlineMemberCount = packet.getNoUsersOnline();
                }
            }
        }

        // Both tables now point at the same descriptor object.
        if (changedMyGroup != null) {
            changedMyGroup.group = gd;
        }

        if (changedSearchedGroup != null) {
            changedSearchedGroup.group = gd;
        }

        // The store is rewritten even when only a search result changed.
        saveMyGroups();

        if (packet.hasFlag(2)) {
            fire(1, gd, null);
        } else if (packet.hasFlag(1)) {
            fire(3, gd, null);
        }
    }

    /**
     * Each packet entry is checked against a snapshot of the previous groups. An entry without a
     * descriptor is skipped, and one without rights reuses the cached rights or is skipped. Losing
     * a subscription clears the members of a group that is not active. Status 0 removes the group,
     * 2 also records an invite, and any other value stores it.
     */
    final synchronized void onMyGroupNotification(PTTMyGroupNotification packet) {
        Vector invites = new Vector();
        // The shallow clone is taken before a full update clears the table, so the old entries
        // stay reachable for the rest of the loop.
        Hashtable oldMyGroups = (Hashtable) myGroups.clone();
        MyGroup oldMyGroup;

        // A partial update keeps groups that are missing from the packet, while a full update
        // replaces the list. myGroupExpanded is cleared only on a full update, so on a partial
        // update the other groups keep their expanded state.
        if (!packet.isPartialUpdate()) {
            //clear the expaned group flag list
            myGroupExpanded.clear();
            myGroups.clear();
        }

        for (int i = 0; i < packet.getCount(); i++) {
            MyGroup myGroup = new MyGroup(packet.getGroupDescriptor(i), packet.getRightsDescriptor(i), packet.getSettingsDescriptor(i));
            if (myGroup.group == null) {
                log.error("myGroup is invalid in GroupListController.onMyGroupNotification");
                continue;
            }

            oldMyGroup = (MyGroup) oldMyGroups.get(myGroup.group.getGroupId());

            //check for invalid rights descriptor
            if (myGroup.rights == null) {
                log.error("myGroup has invalid rights in GroupListController.onMyGroupNotification");
                if (oldMyGroup != null && oldMyGroup.rights != null) {
                    log.info("rights from local cache are reused");
                    myGroup.rights = oldMyGroup.rights;
                } else {
                    continue;
                }
            } else {
                //if still subscribed or current group again => do not delete, else remove members from local cache
                if (oldMyGroup != null
                        && oldMyGroup.rights != null
                        && oldMyGroup.rights.hasSubscribed()
                        && !myGroup.rights.hasSubscribed()) {
                    if (oldMyGroup != getActiveMyGroup()) {
                        if (connector.getClientListController() != null) {
                            connector.getClientListController().clearMembers(oldMyGroup.group.getGroupId());
                        }
                    }
                }
            }

            //transfer old settings, if no new are supplied
            if (oldMyGroup != null) {
                // Cached settings win when the packet sends none. Otherwise only the expanded and
                // favourite flags are carried over from the cached settings.
                if (myGroup.settings == null) {
                    myGroup.settings = oldMyGroup.settings;
                    log.debug("setExpanded onMyGroupNotification no settings, group " + myGroup.group.getGroupId() + " is " + oldMyGroup.settings.isExpanded());
                } else {
                    myGroup.settings.setExpanded(oldMyGroup.settings.isExpanded());
                    log.debug("setExpanded onMyGroupNotification, group " + myGroup.group.getGroupId() + " is " + oldMyGroup.settings.isExpanded());
                    myGroup.settings.setFavourite(oldMyGroup.settings.isFavourite());
                }
            }


            switch (myGroup.rights.getStatus()) {
                case 0:
                    myGroups.remove(myGroup.group.getGroupId());
                    break;
                // Status 2 has no break, so an invited group is both recorded for an invite event
                // and stored like any other non-zero status.
                case 2:
                    invites.addElement(myGroup);
                default:
                    myGroups.put(myGroup.group.getGroupId(), myGroup);
                    // the current group stays the cached object, which a notification replaces
                    if (oldMyGroup != null && oldMyGroup == currentMyGroup) {
                        currentMyGroup = myGroup;
                    }
                    // The expanded flag comes from settings, which for a known group already hold
                    // the cached flag.
                    myGroupExpanded.put(myGroup.group.getGroupId(), myGroup.settings.isExpanded());
                    break;
            }
        }

        saveMyGroups();
        fire(5, null, null);

        //fire INVITE-Events after mygroup update
        for (int i = 0; i < invites.size(); i++) {
            // Invites are queued under their MyGroup objects, while the list event sits under the
            // null key.
            fire(2, (MyGroup) invites.elementAt(i), null);
        }
    }

    /**
     * With a request, each call schedules its own task 100 ms later and nothing is merged.
     * Otherwise the event waits in changedObjects for the periodic task. Any exception, including
     * one from scheduling on the Timer, is only logged.
     */
    public void fire(int AE_TYPE, Object param, MyRequest r) {
        try {
            if (r != null) {
                //fire on a MyRequest is an expedited event. do not wait for changed objects timer task!!
                TimerTask tt = getFireTask(AE_TYPE, param, r);
                asyncFireEvent.schedule(tt, 100);
            } else {
                synchronized (changedObjects) {
                    // Events without a MyRequest are merged by param. A later fire for the same
                    // object overwrites the earlier event id before the timer delivers it. For
                    // example, fire(1, gd) followed by fire(3, gd) within one 250 ms period
                    // delivers only onGroupOnlineUsersChanged. A type 4 for a null group uses
                    // its own key, so it and type 5 do not replace each other.
                    changedObjects.put(AE_TYPE == 4 && param == null ? NULL_GROUP_SWITCH : param, AE_TYPE);//AE_TYPE as "changed" cause!
                }
            }
        } catch (Exception ex) {
            log.error("could not fire event", ex);
        }
    }

    /**
     * The periodic task copies the pending keys under the lock, then removes and delivers them one
     * at a time outside it. fire can therefore queue new events while listeners run, and a key
     * queued again after its removal goes out in the next run.
     */
    public TimerTask getAsyncFireTask() {
        return new TimerTask() {

            @Override
            public void run() {
                try {
                    long start_time = System.currentTimeMillis();
                    Set s;
                    //get all unique objects
                    synchronized (changedObjects) {
                        // LinkedHashSet keeps the first-fire order of the LinkedHashMap keys.
                        s = new LinkedHashSet(changedObjects.keySet());
                    }
                    for (Object o : s) {
                        Integer eventId;
                        synchronized (changedObjects) {
                            eventId = changedObjects.remove(o);
                        }
                        if (eventId == null) {
                            continue;//e.g. the event has been fired from another previous changedObjects-task-run
                        }
                        //each listener is guarded against its own exceptions
                        for (int i = 0; i < listeners.size(); i++) {
                            try {
                                GroupListListener gll = (GroupListListener) listeners.elementAt(i);
                                switch (eventId) {
                                    case 5:
                                        // Type 5 passes a freshly built and sorted list, built
                                        // once per listener. Types not in this switch reach no
                                        // listener from this task.
                                        gll.onMyGroupsChanged(GroupListControllerImpl.this.getMyGroups());
                                        break;
                                    case 2:
                                        gll.onGroupInvite(new MyGroup((MyGroup) o));
                                        break;
                                    case 4:
                                        gll.onActiveGroupSwitched(o == NULL_GROUP_SWITCH ? null : (GroupDescriptor) o);
                                        break;
                                    case 1:
                                        gll.onGroupChanged((GroupDescriptor) o);
                                        break;
                                    case 3:
                                        gll.onGroupOnlineUsersChanged((GroupDescriptor) o);
                                        break;
                                }
                            } catch (Exception e) {
                                log.warn("unhandled exception in GroupListListener", e);
                            }
                        }//loop listener

                    }//loop changed objects

                } catch (Exception ex) {
                    log.warn("failed to fire on event ", ex);
                }

            }
        };
    }

    /**
     * Builds a one-shot task for a single event. Types 6 and 7 are handled only here, with the
     * request and a new MyGroup built from param. Unlike the periodic task, type 4 passes param
     * unchanged.
     */
    public TimerTask getFireTask(int AE_TYPE, Object param, MyRequest request) {
        final int eventType = AE_TYPE;
        final MyRequest myRequest = request;

        return new TimerTask() {

            @Override
            public void run() {
                try {
                    long start_time = System.currentTimeMillis();

                    //each listener is guarded against its own exceptions
                    for (int i = 0; i < listeners.size(); i++) {
                        try {
                            GroupListListener gll = (GroupListListener) listeners.elementAt(i);
                            switch (eventType) {
                                case 5:
                                    gll.onMyGroupsChanged(GroupListControllerImpl.this.getMyGroups());
                                    break;
                                case 2:
                                    gll.onGroupInvite(new MyGroup((MyGroup) param));
                                    break;
                                case 6:
                                    gll.onRequestNotification(myRequest, new MyGroup((MyGroup) param));
                                    break;
                                case 7:
                                    gll.onRequestNotificationCancelled(myRequest, new MyGroup((MyGroup) param));
                                    break;
                                case 4:
                                    gll.onActiveGroupSwitched((GroupDescriptor) param);
                                    break;
                                case 1:
                                    gll.onGroupChanged((GroupDescriptor) param);
                                    break;
                                case 3:
                                    gll.onGroupOnlineUsersChanged((GroupDescriptor) param);
                                    break;

                            }
                        } catch (Exception e) {
                            log.warn("unhandled exception in GroupListListener", e);
                        }
                    }
                    // The time logged covers every listener call in this task.
                    log.debug("fire event took " + (System.currentTimeMillis() - start_time) + "ms");

                } catch (Exception ex) {
                    log.warn("failed to fire on event ", ex);
                }
            }

        };
    }

    /**
     * A full update replaces the stored requests and carries over each old ignoredByUser flag by
     * id. A partial update overwrites entries with the same id, and those new entries start
     * without the old flag. Afterwards new requests get type 6 and cancelled ones type 7, both as
     * expedited events.
     */
    final synchronized void onGroupRequestNotification(PTTGroupRequestNotification packet) {
        Hashtable oldRequests = new Hashtable();

        Enumeration enumeration = myRequests.elements();
        MyRequest request;
        while (enumeration.hasMoreElements()) {
            request = (MyRequest) enumeration.nextElement();
            oldRequests.put(request.getId(), request);
        }

        if (!packet.isPartialUpdate()) {
            myRequests.clear();
        }

        for (int i = 0; i < packet.getCount(); i++) {
            request = new MyRequest(packet.getClientDescriptor(i), packet.getMemberDescriptor(i));
            if (myRequests.containsKey(request.getId())) {
                myRequests.remove(new Long(request.getId()));
            }

            MyRequest oldRequest = (MyRequest) oldRequests.get(request.getId());
            if (oldRequest != null && !packet.isPartialUpdate()) {
                request.ignoredByUser = oldRequest.ignoredByUser;
            }

            myRequests.put(request.getId(), request);
        }
        oldRequests.clear();

        saveMyRequests();
        MyGroup mg;
        enumeration = myRequests.elements();
        while (enumeration.hasMoreElements()) {
            request = (MyRequest) enumeration.nextElement();
            // A request is skipped when it is ignored or not new, unless it is cancelled. An
            // ignored new request stays silent, while a cancelled one always goes on to type 7.
            if ((request.isIgnoredByUser() || !request.isNewRequest()) && !request.isCancelled()) {
                //user already ignored the message. or informed the user... so continue
                continue;
            }

            // The group is found by the member's group id. A request for a group missing from
            // myGroups is only logged and stays in the table.
            mg = getMyGroup(request.member.getGroupId());
            if (mg != null) {
                if (request.isNewRequest()) {
                    fire(6, mg, request);
                } else if (request.isCancelled()) {
                    fire(7, mg, request);
                    // Cancelled requests leave the table once the listeners have been notified.
                    myRequests.remove(new Long(request.getId()));
                }
            } else {
                log.error("Got GroupRequestNotification for unknown group.");
            }
        }

        // This second save stores the removals of cancelled requests made in the loop above.
        saveMyRequests();
    }

    /**
     * Sorts in place with the comparator's default settings; rotateChannel switches on
     * alphabetical order instead.
     */
    private void sortGroupsByLocalCriteria(Vector v) {
        Collections.sort(v, new PTTDataComparator());
    }

    /**
     * Initializes the myGroup and myRequests stored objects during start of
     * controller.
     */
    private synchronized void initStore() {
        // saveMyGroups and saveMyRequests write this same version string, which is compared
        // against each stored object below.
        String SV_VERSION = "2.4.0";
        store = connector.getStore(STORE_NAME);

        // Every stored object is either kept as the groups object or the requests object, or
        // deleted. A version reset wipes the whole store with deleteAll, yet the loop continues
        // over the list taken before.
        Enumeration enumeration = store.listAll().elements();

        while (enumeration.hasMoreElements()) {
            StoredObject o = (StoredObject) enumeration.nextElement();
            boolean remove_object = true;

            if (o.hasParam(STORE_KEY_MYGROUPS)) {
                boolean needReset = true;
                // A groups object without a version counts as 1.0.0. It is kept only when
                // lowerEqualsThan holds for the expected version against the stored one.
                PTTVersion correctVersion = PTTVersion.buildVersion(SV_VERSION);
                PTTVersion currentVersion = new PTTVersion(1, 0, 0);
                if (o.hasParam("version")) {
                    currentVersion = PTTVersion.buildVersion(o.getTextValue("version"));
                }
                needReset = !correctVersion.lowerEqualsThan(currentVersion);
                if (!needReset) {
                    remove_object = false;
                    log.debug("loaded MyGroup object from store: " + o.getParamNames().toString());
                    myStoredGroups = o;
                } else {
                    store.deleteAll();
                    connector.onStoreReset();
                }

            }

            // Only an object not already kept as the groups object is checked here. A requests
            // object needs exactly this version, and one without a version is reset.
            if (remove_object && o.hasParam(STORE_KEY_MYREQUESTS)) {
                boolean needReset = true;
                if (o.hasParam("version")) {
                    String version = o.getTextValue("version");
                    needReset = !version.equals(SV_VERSION);
                }
                if (!needReset) {
                    remove_object = false;
                    log.debug("loaded MyRequest object from store: " + o.getParamNames().toString());
                    myStoredRequests = o;
                } else {
                    store.deleteAll();
                    connector.onStoreReset();
                }
            }

            // Also reached for objects already wiped by deleteAll; an IOException from deleting is
            // only logged.
            if (remove_object) {
                try {
                    log.debug("remove object from store: " + o.getParamNames().toString());
                    o.deleteObject();
                } catch (IOException e) {
                    log.warn("can't delete");
                }
            }
        }

        // The tables are still empty at this point, so these calls write fresh objects with count
        // 0.
        if (myStoredGroups == null) {
            saveMyGroups();
        }
        if (myStoredRequests == null) {
            saveMyRequests();
        }
    }

    /**
     * reads the groups array and myrequests array read from store
     */
    private synchronized void readFromStore() {
        // Reads "count" parts from each stored object and deserializes them in order. A missing or
        // unreadable part resets that table and its stored object. An IOException stops the loop
        // for that table.
        InputStream is;
        if (myStoredGroups != null) {
            try {
                int i, count = Integer.parseInt(myStoredGroups.getTextValue(STORE_KEY_COUNT));

                MyGroup mg;
                for (i = 0; i < count; i++) {
                    try {
                        is = myStoredGroups.getPart(i);
                    } catch (Exception e) {
                        is = null;
                    }

                    // For example, with count 3 and part 2 missing, groups 0 and 1 are loaded,
                    // then cleared again, and an empty object is written.
                    if (is == null) {
                        log.warn("Inconsitent MyGroup data read from store. resetting.");
                        connector.onStoreReset();
                        myGroups.clear();
                        myStoredGroups = null;
                        saveMyGroups();
                        break;
                    }

                    try {
                        mg = new MyGroup(is);
                        if (mg.group != null) {
                            //Reset online users counter, the stored value may be outdated
                            mg.group.onlineMemberCount = 0;

                            // Groups are keyed by the id inside the stored data; entries without a
                            // descriptor are skipped.
                            myGroups.put(mg.group.getGroupId(), mg);
                        }
                    } finally {
                        // The stream is closed even when the MyGroup constructor throws. Its
                        // IOException then reaches the outer catch, which drops the stored object
                        // and writes a new one.
                        is.close();
                    }
                }
            } catch (IOException e) {
                log.warn("cant read GroupListController storage.");
                myStoredGroups = null;
                saveMyGroups();
            }
        }

        if (myStoredRequests != null) {
            try {
                int i, count = Integer.parseInt(myStoredRequests.getTextValue(STORE_KEY_COUNT));

                MyRequest r;
                for (i = 0; i < count; i++) {
                    try {
                        is = myStoredRequests.getPart(i);
                    } catch (Exception e) {
                        is = null;
                    }

                    // The method returns here, which has the same effect as a break, because the
                    // requests are read last.
                    if (is == null) {
                        log.warn("Inconsitent MyRequest data read from store. resetting.");
                        myRequests.clear();
                        myStoredRequests = null;
                        saveMyRequests();
                        connector.onStoreReset();
                        return;
                    }

                    try {
                        r = new MyRequest(is);
                        myRequests.put(r.getId(), r);
                    } finally {
                        is.close();
                    }
                }

            } catch (IOException e) {
                // Unlike the groups branch, nothing is rewritten here; the next saveMyRequests
                // creates a new object.
                log.warn("cant read GroupListController storage.");
                myStoredRequests = null;
            }
        }
    }

    /**
     * The old stored object is deleted first and a new one is built with the marker, the version,
     * one part per group in enumeration order and then the count. Any Throwable leaves
     * myStoredGroups null, so the next save starts over without deleting.
     */
    public synchronized void saveMyGroups() {
        log.debug("saving " + myGroups.size() + " groups");
        if (myStoredGroups != null) {
            try {
                myStoredGroups.deleteObject();
                myStoredGroups = null;
            } catch (IOException e) {
                log.warn("can't delete MyGroups stored object. IOException");
                myStoredGroups = null;
            }
        }
        // initStore checks the marker and the version written here. A version below its expected
        // one would reset stored groups on the next start.
        myStoredGroups = store.newObject();
        myStoredGroups.setTextValue(STORE_KEY_MYGROUPS, "true");
        //add versioning information
        myStoredGroups.setTextValue("version", "2.4.0");

        try {
            Enumeration enumeration = myGroups.elements();
            MyGroup o;
            int count = 0, nColor = 1;
            while (enumeration.hasMoreElements()) {
                // The color numbers run 1, 2, 3, 4, 8, 9 up to 16, then wrap to 2. For example,
                // the fifth group gets 8 and the fourteenth gets 2 again.
                if (nColor == 5)
                    nColor = 8;
                else if (nColor > 16)
                    nColor = 2;

                o = (MyGroup) enumeration.nextElement();
                if (o == null) {
                    continue;
                }

                myGroupColors.put(o.group.getGroupId(), PTTStatusColors.getARGBColor(nColor));
                o.setGroupColor(nColor);
                // The part index equals count, so parts stay numbered from 0, as readFromStore
                // expects. A group whose serialization throws is logged but still takes its index
                // and is counted.
                OutputStream os = myStoredGroups.addPart(count);
                try {
                    o.serializeTo(os);
                } catch (Exception e) {
                    log.warn("write group failed for " + o.toString());
                }
                os.close();
                nColor++;
                count++;
            }

            // Stored as decimal text, which readFromStore parses with Integer.parseInt.
            myStoredGroups.setTextValue(STORE_KEY_COUNT, "" + (count));
            myStoredGroups.saveObject();
        } catch (Throwable t) {
            log.warn("save groups", t);
            myStoredGroups = null;
        }
    }

    /**
     * Group ids which have been recently used, in order of their appearance.
     */
    private static final LinkedHashSet<Integer> recentActivityGroups = new LinkedHashSet<Integer>();

    /**
     * Reads the comma-separated ids from the connector property. StringUtils.split drops empty
     * tokens, and each token that does not parse is logged and skipped. For example, "12,abc,7"
     * adds 12 and then 7.
     */
    private synchronized void loadLastActiveGroups() {
        final String[] groupIds = StringUtils.split(connector.getProperty("ptt.grouplist.last.active", ""), ",");
        for (String sGroup : groupIds) {
            try {
                recentActivityGroups.add(Integer.parseInt(sGroup));
            } catch (Exception e) {
                log.warn("could not load (all) recently active groups", e);
            }
        }
    }

    /**
     * Writes the positive ids, oldest first, joined by commas. For example, the set 3, 9 becomes
     * "3,9".
     */
    private synchronized void saveLastActiveGroups() {
        String sLAGs = "";
        for (int id : recentActivityGroups) {
            if (id <= 0) {
                continue;
            }
            sLAGs = sLAGs.length() > 0 ? sLAGs + ',' + id : sLAGs + id;
        }
        connector.setProperty("ptt.grouplist.last.active", sLAGs);
    }

    /**
     * Ids of 0 or below are ignored. Removing before adding moves an existing id to the end: 3, 9,
     * 5 used with 9 becomes 3, 5, 9. The property is written on every call.
     */
    public void setLastUsageGroup(int id) {
        if (id <= 0) {
            return;
        }
        recentActivityGroups.remove(id);
        recentActivityGroups.add(id);
        saveLastActiveGroups();
    }

    /**
     * Returns the newest count ids, newest first, and pads with 0. For 3, 5, 9 and count 2, the 3
     * is skipped, index 1 gets 5 and index 0 gets 9, giving [9, 5]; count 4 gives [9, 5, 3, 0]. A
     * negative count fails when the array is created.
     */
    public int[] getLastUsageGroups(int count) {
        int[] groupIds = new int[count];

        Iterator<Integer> iter = recentActivityGroups.iterator();
        if (recentActivityGroups.size() > count) {
            for (int i = 0; i < recentActivityGroups.size() - count; i++) {
                iter.next();
            }
        }

        int counter = Math.min(count, recentActivityGroups.size());
        while (counter > 0) {
            if (iter.hasNext()) {
                groupIds[counter - 1] = iter.next();
            }
            counter--;
        }
        return groupIds;
    }

    /**
     * Follows the same pattern as saveMyGroups without colors; any Throwable leaves
     * myStoredRequests null.
     */
    synchronized void saveMyRequests() {
        log.debug("saving " + myRequests.size() + " requests");
        if (myStoredRequests != null) {
            try {
                myStoredRequests.deleteObject();
                myStoredRequests = null;
            } catch (IOException e) {
                log.warn("can't delete MyRequests stored object. IOException");
                myStoredRequests = null;
            }
        }
        myStoredRequests = store.newObject();
        myStoredRequests.setTextValue(STORE_KEY_MYREQUESTS, "true");
        myStoredRequests.setTextValue("version", "2.4.0");

        try {
            Enumeration enumeration = myRequests.elements();
            MyRequest r;
            int count = 0;
            while (enumeration.hasMoreElements()) {
                r = (MyRequest) enumeration.nextElement();
                if (r == null) {
                    continue;
                }

                OutputStream os = myStoredRequests.addPart(count);
                try {
                    r.serializeTo(os);
                } catch (Exception e) {
                    log.warn("write group failed for " + r.toString());
                }
                os.close();
                count++;
            }
            myStoredRequests.setTextValue(STORE_KEY_COUNT, "" + count);
            myStoredRequests.saveObject();
        } catch (Throwable t) {
            log.warn("save requests", t);
            myStoredRequests = null;
        }
    }

    /*
     * switches to the next/previous group in the myGroups vector 
     */
    @Override
    public boolean rotateChannel(boolean isUp, int indexHierarchy, SwitchGroupCallback cb) {
        //switch to next group on MyGroups list
        Vector<MyGroup> fgs = getMyGroups();

        // The same live objects are re-sorted alphabetically by name, so isUp moves one step
        // toward the end of that order.
        PTTDataComparator pttDataComparator = new PTTDataComparator();
        pttDataComparator.orderAlphabeticallyByName(true);
        Collections.sort(fgs, pttDataComparator);

        if (fgs == null || fgs.isEmpty()) {
            return false;
        }

        //get current MyGroup index
        int index = indexHierarchy == -1 ? fgs.indexOf(currentMyGroup) : indexHierarchy;

        if (isUp) {
            index++;
        } else {
            index--;
        }

        // The index is clamped to the list instead of wrapping. For example, in a list of 4,
        // stepping up from index 3 stays at 3.
        if (index < 0) {
            index = 0;
        }
        if (index >= fgs.size()) {
            index = fgs.size() - 1;
        }

        //get next/prev group
        MyGroup fg = fgs.get(index);

        if (fg != null) {
            //if folder, start recursive call
            if (fg.group.getType() == 3) {
                if (index == indexHierarchy) {
                    return false;
                }
                return rotateChannel(isUp, index, cb);
            } else {
                //valid next group, switch
                switchGroup(fg.group.getGroupId(), cb);
                // True means only that a switch request was sent, not that it succeeded.
                return true;
            }
        }

        return false;
    }

    /**
     * Reuses the cached settings object when there is one, otherwise empty settings. It sends
     * status 5 to enable or 3 to disable, with no callback.
     */
    public void setGroupSubscription(int groupID, boolean enable) {
        GroupSettingsDescriptor gsd = new GroupSettingsDescriptor();
        MyGroup mg = getMyGroup(groupID);
        if (mg != null && mg.settings != null) {
            gsd = mg.settings;
        }
        updateMyGroup(groupID, enable ? 5 : 3, gsd, null);
    }

    /**
     * True for the connector's current group, and for any own group whose rights report a
     * subscription.
     */
    @Override
    public boolean isActiveGroup(int groupId) {
        if (groupId == connector.getGroupId())
            return true;

        MyGroup myGroup = getMyGroup(groupId);

        return (myGroup != null && myGroup.rights.hasSubscribed());
    }

    /**
     * Compares only with the connector's group id, ignoring subscriptions.
     */
    @Override
    public boolean isCurrentGroupId(int groupId) {
        return (connector.getGroupId() == groupId);
    }
}
