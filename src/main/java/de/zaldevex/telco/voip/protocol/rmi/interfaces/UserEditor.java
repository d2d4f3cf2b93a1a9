package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This interface defines the user RMI editor methods.
 * 
 */
public interface UserEditor {

    /**
     * Returns a map of groups and their allowed users
     * 
     * @return a map containing a groups and all user that are allowed to be in
     *         that user as a value
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public HashMap<GroupTO, List<UserTO>> getAllAllowedGroupUsers()
	    throws PTTRemoteException, AccessDeniedException;

    /**
     * Same as getAllAllowedGroupUsers but filtered by given list of groups.
     * 
     * @param groups
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public HashMap<GroupTO, List<UserTO>> getAllAllowedGroupUsers(
	    List<GroupTO> groups) throws PTTRemoteException,
	    AccessDeniedException;

    /**
     * Get all user from the customer associated with the callers token.
     * 
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<UserTO> getAllUsers() throws PTTRemoteException,
	    AccessDeniedException;

    /**
     * Get all user from the specific customer ID.
     * 
     * @param customerId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<UserTO> getAllUsers(int customerId) throws PTTRemoteException,
	    AccessDeniedException;

    /**
     * Get all users from a group that are in the setup allowed users list.
     * 
     * @param groupId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<UserTO> getAllowedGroupUsers(int groupId)
	    throws PTTRemoteException, AccessDeniedException;

    /**
     * Return a list of all allowed users
     * 
     * @return a list of all allowed users
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<UserTO> getAllowedUsers() throws PTTRemoteException,
	    AccessDeniedException;

    /**
     * Get all user assigned to a group.
     * 
     * @param groupId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public List<UserTO> getGroupUsers(int groupId) throws PTTRemoteException,
	    AccessDeniedException;

    /**
     * Creates a new user and returns the new userId
     * 
     * @param user
     *            The user to create
     * @return The new userId
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     * @throws UniqueKeyViolationException
     *             If the username is already in use.
     * @throws DataFieldFormatException
     *             If the username contains not permitted chars.
     */
    public int createUser(UserTO user) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException,
	    UniqueKeyViolationException, DataFieldFormatException;

    /**
     * Imports a user and returns its userId.
     * 
     * @param user
     *            The user to import
     * @return The new or existing userId
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     * @throws UniqueKeyViolationException
     * @throws DataFieldFormatException
     *             If the username contains not permitted chars.
     */
    public int importUser(UserTO user) throws PTTRemoteException,
	    AccessDeniedException, UniqueKeyViolationException,
	    ObjectNotExistsException, DataFieldFormatException;

    /**
     * Deletes a user.
     * 
     * @param userId
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public void deleteUser(int userId) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException;

    /**
     * Gets preferred emergency contacts of a specific user, depending on the
     * selected setup level: all contacts, contacts from customer other than home
     * customer, contacts from customers with same sip domain.
     * 
     * emergencyContactLevel - possible values for parameter
     *    	0: user specific emergency contacts only from the user's customer (standard)
     * 		1: user specific emergency contacts from all administered customers on the system
     *   	2: user specific emergency contacts from all administered customers on the system, that have the same sip-domain as the user's customer
     *   
     * @param userId
     * @param emergencyContactLevel
     * @return the first and second level emergency contacts
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     * @throws UniqueKeyViolationException
     * @throws DataFieldFormatException
     */
    public String[] getEmergencyContactsFirstAndSecondLevel(int userId, int emergencyContactLevel)
	    throws PTTRemoteException, AccessDeniedException,
	    ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException;

    
    /**
     * Updates a user preferred emergency contact level.
     * Previously existing emergency contacts will be deleted.
     * 
     * @param userId
     * @param customerId
     * @param relations
     * @param contactLevel
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public boolean updateUserEmergencyContacts(int userId, int customerId, HashMap<Integer, Integer[]> relations, int contactLevel)
	    throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

    /**
     * Gets preferred emergency contacts of a specific user, depending
     * on the selected setup level: all contacts, contacts from customers with same sip domain,
     * contacts from the same customer
     * 0: user specific emergency contacts only from the user's customer (standard)
     * 1: user specific emergency contacts from all administered customers on the system
     * 2: user specific emergency contacts from all administered customers on the system, 
     * 		that have the same sip-domain as the user's customer
     * 
     * @param userId
     * @param eContactLevel 
     * @return HashMap of users and their priorities
     * @throws AccessDeniedException
     * @throws SQLException
     */
    public HashMap<Integer, Integer[]> getEmergencyContacts(int userId, int eContactLevel) throws AccessDeniedException, SQLException;
    
    /**
     * Gets detailed user information.
     * 
     * @param userId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public UserTO getUser(int userId) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException;

    /**
     * Updates details of an existing user.
     * 
     * @param user
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     * @throws UniqueKeyViolationException
     *             If the username is already in use.
     * @throws DataFieldFormatException
     *             If the username contains not permitted chars.
     */
    public void updateUser(UserTO user) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException,
	    UniqueKeyViolationException, DataFieldFormatException;

    /**
     * Updates just the status of an user.
     * 
     * @param userId
     * @param status
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    public void updateUserStatus(int userId, int status)
	    throws PTTRemoteException, AccessDeniedException;

    /**
     * Sets a user priority.
     * 
     * @param user
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public void updateUserPriority(UserTO user) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException;

    /**
     * Sets a day licence for a given user.
     * 
     * @param userId
     * @param dayLicence
     * @param start
     * @param end
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public void setDayLicence(int userId, boolean dayLicence, Date start,
	    Date end) throws PTTRemoteException, AccessDeniedException,
	    ObjectNotExistsException;

    /**
     * Adds a list of groups to a user.
     * 
     * @param userId
     * @param groupIds
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public void addGroups(int userId, Set<Integer> groupIds)
	    throws PTTRemoteException, AccessDeniedException,
	    ObjectNotExistsException;

    /**
     * Removes a list of groups from a user.
     * 
     * @param userId
     * @param groupIds
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public void deleteGroups(int userId, Set<Integer> groupIds)
	    throws PTTRemoteException, AccessDeniedException,
	    ObjectNotExistsException;

    /**
     * Replaces all rights (permissions) of a user.
     * 
     * @param userId
     * @param rightCodes
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public void setRights(int userId, Set<Integer> rightCodes)
	    throws PTTRemoteException, AccessDeniedException,
	    ObjectNotExistsException;

    /**
     * Gets all groups that a user is assigned to.
     * 
     * @param userId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public Set<Integer> getUserGroups(int userId) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException;

    /**
     * Gets all assigned rights of a user.
     * 
     * @param userId
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public Set<Integer> getUserRights(int userId) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException;

    /**
     * Gets all waypoint infos for a user that are available for the token of
     * the caller.
     * 
     * @param userId
     * @param startDate
     *            The time range start date or null to not restrict the start
     *            date.
     * @param endDate
     *            The time range end date or null to not restrict the end date.
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    @Deprecated
    public List<WaypointTO> getWaypoints(int userId, Date startDate,
	    Date endDate) throws PTTRemoteException, AccessDeniedException,
	    ObjectNotExistsException;

    /**
     * Gets all waypoint infos for a user that are available for the token of
     * the caller, where the customer don't match the customerId.
     * 
     * @param userId
     * @param customerId
     * @param startDate
     *            The time range start date or null to not restrict the start
     *            date.
     * @param endDate
     *            The time range end date or null to not restrict the end date.
     * @return
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException
     */
    public List<WaypointTO> getWaypoints(int userId, int customerId,
	    Date startDate, Date endDate) throws PTTRemoteException,
	    AccessDeniedException, ObjectNotExistsException;

}
