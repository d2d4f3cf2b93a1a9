package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.List;
import java.util.Map;

/**
 * Every method declares PTTRemoteException. getAllowedGroups, getDefaultGroup and
 * getMutualGroupsForUser declare nothing else, while the other methods add AccessDeniedException
 * and, where a single group is addressed, ObjectNotExistsException. deleteGroup can also throw
 * ForeignKeyViolationException, which deleteGroupAndSwitchActives does not declare because it
 * moves the group's actives to swicthToID first. Both setGeoGroupPolygon forms replace the stored
 * polygon, and only the four-argument form sets a polygon function. getGeoGroups returns a map
 * keyed by group id. getGeoGroupsActivity returns the deprecated GeoGroupActivityReportTO, whose
 * cache and fake maps exist only once postProcessing has run on it.
 */
public interface GroupEditor {

    /**
     * creates a Group
     * 
     * @param groupData
     * @return id of the created Group
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws UniqueKeyViolationException
     * @throws DataFieldFormatException
     */
    public int createGroup(GroupTO groupData) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException, DataFieldFormatException;

    /**
     * deletes a Group
     * 
     * @param groupId
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public void deleteGroup(int groupId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, ForeignKeyViolationException;

    /**
     * deletes a Group BUT FIRST switches the Group ID of its actives to swicthToID
     * 
     * @param groupId
     * @param swicthToID
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public void deleteGroupAndSwitchActives(int groupId, int swicthToID) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

    /**
     * Get all Groups
     * 
     * @return a List of GroupTO
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<GroupTO> getAllGroups() throws PTTRemoteException, AccessDeniedException;

    /**
     * Get all Groups for a customer
     * 
     * @param customerId
     * @return a List of GroupTO
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<GroupTO> getAllGroups(int customerId) throws PTTRemoteException, AccessDeniedException;

    /**
     * Get Groups with access permission for local user
     * 
     * @return a List of GroupTO
     * @throws PTTRemoteException
     */
    public List<GroupTO> getAllowedGroups() throws PTTRemoteException;

    /**
     * Get default Group
     * 
     * @return GroupTO
     * @throws PTTRemoteException
     */
    public GroupTO getDefaultGroup() throws PTTRemoteException;

    /**
     * Get polygon Group for one group
     * 
     * @param groupId
     * @return GeoGroupTO
     * @throws AccessDeniedException
     * @throws PTTRemoteException
     * @throws ObjectNotExistsException
     */
    public GeoGroupTO getGroupPolygon(int groupId) throws AccessDeniedException, PTTRemoteException, ObjectNotExistsException;

    /**
     * Get polygon groups, only for an area
     * 
     * @param minLat
     *            latitude
     * @param minLong
     *            longitude
     * @param maxLat
     *            latitude
     * @param maxLong
     *            longitude
     * @return Map<Integer,GeoGroupTO> with groupId -> GeoGroupTO
     * @throws AccessDeniedException
     * @throws PTTRemoteException
     */
    public Map<Integer, GeoGroupTO> getGeoGroups(double minLat, double minLong, double maxLat, double maxLong) throws AccessDeniedException, PTTRemoteException;

    /**
     * calculate the activity of users within the mapped polygons of the groups
     * 
     * @param geoGroupActivitiesRequest
     *            object which forms the request
     * @return GeoGroupActivityReportTO
     */
    public GeoGroupActivityReportTO getGeoGroupsActivity(GeoGroupActivityRequestTO geoGroupActivitiesRequest) throws PTTRemoteException, AccessDeniedException;

    /**
     * BE CAREFUL WITH THIS OVERWRITES POLYGON DATA!!!
     * 
     * @param groupId
     *            of the group
     * @param latitudes
     * @param longitudes
     * @throws AccessDeniedException
     * @throws PTTRemoteException
     * @throws ObjectNotExistsException
     */
    public void setGeoGroupPolygon(int groupId, double[] latitudes, double[] longitudes) throws AccessDeniedException, PTTRemoteException, ObjectNotExistsException;

    /**
     * BE CAREFUL WITH THIS OVERWRITES POLYGON DATA!!!
     * 
     * @param groupId
     *            of the group
     * @param latitudes
     * @param longitudes
     * @param polygonFunction
     *            function of the polygon
     * @throws AccessDeniedException
     * @throws PTTRemoteException
     * @throws ObjectNotExistsException
     */
    public void setGeoGroupPolygon(int groupId, double[] latitudes, double[] longitudes, int polygonFunction) throws AccessDeniedException, PTTRemoteException, ObjectNotExistsException;

    /**
     * Get Groups with access permission for mutual given user ids
     * 
     * @param userIds
     * @param customerId
     * @return a List of GroupTO
     * @throws PTTRemoteException
     */
    public List<GroupTO> getMutualGroupsForUser(int[] userIds, int customerId) throws PTTRemoteException;

    /**
     * returns a Group object matching the given id
     * 
     * @param groupId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public GroupTO getGroup(int groupId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

    /**
     * changes the Group data to the given values
     * 
     * @param groupData
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     * @throws UniqueKeyViolationException
     * @throws DataFieldFormatException
     */
    public void updateGroup(GroupTO groupData) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException;

}
