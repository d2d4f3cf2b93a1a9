/*
 * Admin client built on InMemoryClient that creates and removes the server-side test data.
 * connectAdmin comes first: it starts the client, logs in with the host, port, customer, user and
 * password properties and exits the process unless the session holds right code 1.
 * createTemporaryGroups creates prefix_GROUP_i groups and waits for their callbacks.
 * createTemporaryUsers creates prefix_USER_i users spread over those group IDs. cleanup deletes
 * the users and groups carrying these name markers, so the prefix ties all steps together.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.IOException;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class StressTestAdmin extends InMemoryClient {
	

	/**
	 * Package-private so GroupJoinCallback can use them; createdGroups counts accepted creations
	 * and is changed and read only under lock.
	 */
	Object lock = new Object();
	int createdGroups = 0;
	private String prefix;
	
	/**
	 * Stores the properties in the inherited memoryProps field, from which createTemporaryUsers
	 * reads the users count.
	 */
	public StressTestAdmin(String name, Properties memoryProperties, String prefix){
		this.memoryProps = memoryProperties;
		this.prefix = prefix;
	}
	
    /**
     * Creates groups prefix_GROUP_0 to prefix_GROUP_(n-1) and blocks until n accepted callbacks
     * arrive. It then returns the IDs of all the admin's groups whose names contain prefix_GROUP_,
     * including matching groups that were already there. With prefix T and n = 3, the names are
     * T_GROUP_0 to T_GROUP_2.
     */
    public Vector<Integer> createTemporaryGroups(int numberOfGroups) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException{

    	
    	System.out.println("creating " + numberOfGroups + " temproary groups");
		
		Vector<Integer> groupIds = new Vector<Integer>();
		GroupTO group;
    	GroupJoinCallback createCallback;
		String groupName = "";
		
		// create N groups
		for (int i = 0; i<numberOfGroups; i++){
			groupName = prefix + "_GROUP_"+i;
			
			group = new GroupTO();
			group.setName(groupName);

			// A new callback is made for each request, but all of them count into this admin's
			// shared counter.
			createCallback = new GroupJoinCallback(this);
			this.getGroupListController().createNewGroup(group.getDescriptor(), createCallback);
		}
		
		// wait for cb
		synchronized(lock){
		// The loop guards against early wakeups. Only accepted responses count, so a rejected
		// create keeps this waiting. An interrupt restores the flag and breaks out, returning
		// whatever IDs exist.
		while(createdGroups < numberOfGroups){
		try{
			lock.wait();
		}catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
		}
		}
		
		// store the created groups and their IDs
		for(int i=0; i<getGroupListController().getMyGroups().size(); i++){
			if ((getGroupListController().getMyGroups().elementAt(i)).group.getGroupName().contains(prefix + "_GROUP_")){
				groupIds.add(new Integer((getGroupListController().getMyGroups().elementAt(i)).group.getGroupId()));
			}
		}
		
		return groupIds;
    }
    
    /**
     * Deletes users starting with prefix_USER_, then polls until none remain, then deletes the
     * admin's groups starting with prefix_GROUP_. An interrupt, remote or access error skips the
     * remaining steps and is only printed.
     */
    public void cleanup(){
    	ListIterator iter;
    	UserTO userElement;
    	MyGroup groupElement;
    	
        System.out.println(" --- cleaning up... --- ");
		try {
			// delete users
			System.out.println("delete users");
			iter=getUserEditor().getAllUsers().listIterator();
			while (iter.hasNext()){
				userElement=(UserTO)iter.next();
				
				if (userElement.getUsername().startsWith(prefix + "_USER_")){
					try{
						System.out.println("delete user: "+userElement.getUsername());
						getUserEditor().deleteUser(userElement.getUserId());
					}
					catch(ObjectNotExistsException e){
						System.out.println(" --- stresstest user cleanup error: "+userElement.getUsername() + " --- ");
						e.printStackTrace();
					}
				}
			}

			// repeat until all temporary users are deleted
			boolean next = true;
			while (next){
				next = false;
				iter=getUserEditor().getAllUsers().listIterator();
				while (iter.hasNext()){
					userElement=(UserTO)iter.next();
					if (userElement.getUsername().startsWith(prefix + "_USER_")){
						next = true;
						Thread.sleep(100);
						break;
					}
				}
			}
			System.out.println("users deleted");
			
			System.out.println("delete groups");
			// delete groups
			iter=getGroupListController().getMyGroups().listIterator();
			while (iter.hasNext()){
				groupElement = (MyGroup)iter.next();
				if (groupElement.group.getGroupName().startsWith(prefix + "_GROUP_")){
					System.out.println("delete group: "+groupElement.group.getGroupName());
					// With a null callback the outcome is not awaited, so "groups deleted" prints
					// without confirmation.
					getGroupListController().deleteGroup(groupElement.group.getGroupId(), null);
				}
			}

			
			System.out.println("groups deleted");
		} catch (InterruptedException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 1 ###");
			e.printStackTrace();
		} catch (PTTRemoteException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 2 ###");
			e.printStackTrace();
		} catch (AccessDeniedException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 3 ###");
			e.printStackTrace();
		}            
		
	}
    
    /**
     * Waits up to timeOutInMillis for the connection. It exits with status 1 on timeout, on a
     * failed rights lookup or when admin right 1 is missing, and with status 0 if interrupted.
     */
    public void connectAdmin(long timeOutInMillis){
        System.out.println("connect admin");
    	startClient();
    	
    	try {
			// Errors from setAccount are only printed; the method still goes on to
			// waitUntilConnected.
			setAccount(new PTTConnectData(getProperty("host"), Integer.parseInt(getProperty("port")), false), new PTTLoginData(getProperty("customer"), getProperty("user"), getProperty("password")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        	
        Set<Integer> rightCodes=null;
        try {
            if (!waitUntilConnected(timeOutInMillis))
            {
                System.out.println("Cant connect to Server!");
                System.exit(1);
            }
            try {
                rightCodes=this.getUserSession().getRightCodes();
            } catch (PTTRemoteException e) {
                System.out.println(e.getMessage());
                System.exit(1);
            }
        } catch (InterruptedException e) {
            System.exit(0);
        }
        
        // right code 1 marks an admin
        if (rightCodes==null || !rightCodes.contains(1))
        {
            System.out.println("Error: Given user is not admin");
            System.exit(1);
        }
        else
        {
            System.out.println("admin connected");
        }    
        
    }

    /**
     * Creates the number of users given by the "users" property (default 100). Each user is named
     * prefix_USER_i, with the MD5 hex of the lowercased name as password. Groups are assigned
     * round robin: with 3 group IDs, user 4 gets groupIds[4 % 3] = groupIds[1]. An empty groupIds
     * makes i % 0 throw ArithmeticException.
     */
    public Vector<UserTO> createTemporaryUsers(Vector<Integer> groupIds) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException{

		String username = "";
		UserTO aUser;
		Vector<UserTO> userId = new Vector<UserTO>();
		
		System.out.println("creating " + memoryProps.getProperty("users", "100") + " temporary users");;
		
		// The property is parsed again on each iteration; a non-numeric value throws
		// NumberFormatException.
		for (int i=0; i<Integer.parseInt(memoryProps.getProperty("users", "100")); i++){ 
			username =  prefix + "_USER_"+i;
			
			aUser = new UserTO();
			aUser.setUsername(username);
			aUser.setAlias(username);
			aUser.setPassword(MD5.getMD5HexAscii(username.toLowerCase()));
			
			aUser.setActiveGroupId((Integer)groupIds.elementAt(i%groupIds.size()));
			// The server-assigned ID is stored on the object, so the returned list carries each
			// user's ID.
			aUser.setUserId(this.getUserEditor().createUser(aUser));
			userId.add(i, aUser);
		}
    	
		return userId;
    }

    public void stop(){
        System.out.println("stop admin");    	
    	stopClient();
    }
    
}
