/*
 * Drives the stress test's admin account: it connects with the host, port, customer, user and
 * password properties, then creates and removes the temporary groups and users that the test runs
 * on. Every temporary object is named from the prefix plus "_GROUP_" or "_USER_" and a running
 * number, and cleanup finds them again only by that name. Group creation is asynchronous: each
 * request gets a CreateGroupCallback that counts successful replies in createdGroups under lock,
 * and createTemporaryGroups blocks until the count is reached. The usual order is connectAdmin,
 * createTemporaryGroups, createTemporaryUsers with the returned ids, cleanup, then stop.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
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

@SuppressWarnings("ALL")
public class AdminClient extends InMemoryClient {
    /**
     * Successful group creations so far; only CreateGroupCallback raises it on reply 0, always
     * while holding lock.
     */
    int createdGroups = 0;
    /**
     * Monitor shared with the callbacks that guards createdGroups and carries the wait/notifyAll
     * handshake.
     */
    Object lock = new Object();
    private String prefix;

    /**
     * create a new admin client with the given properties and name prefix
     */
    public AdminClient(String server, Properties properties, String prefix) {
        // The properties go into the inherited memoryProps field. The server argument is not
        // stored.
        this.memoryProps = properties;
        this.prefix = prefix;
    }

    /**
     * Create temporary groups, which will be deleted when the stress test finished.
     *
     * @param Count number of groups
     * @return Returns a vector with all the new ids of all created groups
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws UniqueKeyViolationException
     */
    public Vector<Integer> createTemporaryGroups(int Count) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException {
        System.out.println("creating " + Count + " temproary groups");
        UpdateGroupCallback callback;
        Vector<Integer> ids = new Vector<Integer>();
        // request creation of all groups
        for (int i = 0; i < Count; i++) {
            // With prefix "ST" and i = 2 this gives "ST_GROUP_2".
            String groupname = prefix + "_GROUP_" + i;
            GroupTO grp = new GroupTO();
            grp.setName(groupname);
            // Each request gets its own callback bound to this client, so its success reply is
            // counted here.
            callback = new CreateGroupCallback(this);
            // The outcome arrives through the callback, which is why the loop below waits on the
            // count.
            getGroupListController().createNewGroup(grp.getDescriptor(), callback);
        }

        // wait until every group has been confirmed
        synchronized (lock) {
            // Only replies with status 0 are counted, so every requested creation must succeed for
            // this wait to end. An interrupt ends the wait.
            while (createdGroups < Count) {
                try {
                    // wait releases lock so callbacks can enter and increment. The surrounding
                    // while re-checks the count after every wakeup.
                    lock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, so the ids gathered below may
                    // cover fewer groups than requested.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Ids are read from the controller's group list, not from the replies. Any group whose
        // name contains the prefix tag is included, in that list's order.
        for (int i = 0; i < getGroupListController().getMyGroups().size(); i++) {
            if (getGroupListController().getMyGroups().elementAt(i).group.getGroupName().contains(prefix + "_GROUP_")) {
                ids.add(new Integer(getGroupListController().getMyGroups().elementAt(i).group.getGroupId()));
            }
        }
        return ids;
    }


    /**
     * cleanup server of temporary groups and users
     */
    public void cleanup() {
        System.out.println(" --- cleaning up... --- ");

        try {
            System.out.println("delete users");
            // A user the server no longer has is reported and skipped, so the remaining deletions
            // still go ahead.
            for (UserTO user : this.getUserEditor().getAllUsers()) {
                if (user.getUsername().startsWith(prefix + "_USER_")) {
                    try {
                        System.out.println("delete user: " + user.getUsername());
                        this.getUserEditor().deleteUser(user.getUserId());
                    } catch (ObjectNotExistsException e) {
                        System.out.println(" --- stresstest user cleanup error: " + user.getUsername() + " --- ");
                        e.printStackTrace();
                    }
                }
            }

            // wait until the server no longer lists any temporary user
            boolean waitMore = true;
            // Polls every 100 ms until no listed username starts with the user tag. There is no
            // time limit.
            while (waitMore) {
                waitMore = false;
                for (ListIterator<UserTO> iter = this.getUserEditor().getAllUsers().listIterator(); iter
                    .hasNext(); ) {
                    if (iter.next().getUsername().startsWith(prefix + "_USER_")) {
                        waitMore = true;
                        Thread.sleep(100);
                        break;
                    }
                }
            }
            System.out.println("users deleted");

            System.out.println("delete groups");
            // Groups are deleted only after the user poll has ended. The null callback means no
            // reply is observed.
            for (MyGroup group : this.getGroupListController().getMyGroups()) {
                if (group.group.getGroupName().startsWith(prefix + "_GROUP_")) {
                    System.out.println("delete group: " + group.group.getGroupName());
                    this.getGroupListController().deleteGroup(group.group.getGroupId(), null);
                }
            }
            System.out.println("groups deleted");

        } catch (InterruptedException e) {
            // Any of these exceptions ends cleanup at that point, which can leave groups or some
            // users on the server.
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
     * Connect to the server
     *
     * @param timeout how long to wait for the connection in ms
     */
    public void connectAdmin(long timeout) {
        System.out.println("connect admin");

        // The client is started before the account is set and the connection is awaited.
        this.startClient();

        try {
            // A non-numeric port or an I/O failure is only printed, and the waitUntilConnected
            // check below then decides.
            this.setAccount(
                new PTTConnectData(this.getProperty("host"), Integer.parseInt(this.getProperty("port")), false),
                new PTTLoginData(this.getProperty("customer"),
                    this.getProperty("user"),
                    this.getProperty("password")));
        } catch (NumberFormatException e3) {
            e3.printStackTrace();
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        try {
            // Not connected within timeout ms exits with status 1. An interrupt exits with status
            // 0.
            if (!(this.waitUntilConnected(timeout))) {
                System.out.println("Cant connect to Server!");
                System.exit(1);
            }
        } catch (InterruptedException e1) {
            System.exit(0);
        }

        Set<Integer> rightCodes = null;
        try {
            rightCodes = this.getUserSession().getRightCodes();
        } catch (PTTRemoteException e1) {
            System.out.println(e1.getMessage());
            System.exit(1);
        }
        // The session must hold right code 1. A null set or a set without it ends the process with
        // status 1.
        if (rightCodes == null || !rightCodes.contains(1)) {
            System.out.println("Error: Given user is not admin");
            System.exit(1);
        }
        System.out.println("admin connected");
    }

    /**
     * Creates temporary users that will be deleted
     * when the stresstest is finished
     *
     * @param ids group ids assigned to the users in turn as active group
     * @throws ObjectNotExistsException
     * @throws UniqueKeyViolationException
     * @throws DataFieldFormatException
     */
    public Vector<UserTO> createTemporaryUsers(Vector<Integer> ids) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException {
        UserTO user;
        // create Users
        Vector<UserTO> users = new Vector<UserTO>();
        System.out.println("creating " + this.getProperty("users", "100") + " temporary users");
        // The user count comes from property "users", default "100", and is parsed again on every
        // pass.
        for (int i = 0; i < Integer.parseInt(this.getProperty("users", "100")); i++) {
            user = new UserTO();
            user.setUsername(prefix + "_USER_" + i);
            user.setAlias(prefix + "_USER_" + i);
            // The password is the MD5 hex of the lowercased username, for example of "st_user_3"
            // for prefix "ST" and i = 3.
            user.setPassword(MD5.getMD5HexAscii("" + (prefix + "_USER_" + i).toLowerCase()));
            // Groups are handed out in turn: with 3 ids, user 4 gets ids[1]. An empty ids vector
            // throws ArithmeticException.
            user.setActiveGroupId(ids.elementAt(i % ids.size()));

            // The id the server assigns is written back. A failing createUser throws, and users
            // made so far stay until cleanup.
            user.setUserId(this.getUserEditor().createUser(user));
            // Adding at index i keeps each user's position equal to its number.
            users.add(i, user);
        }
        return users;
    }

    /**
     * stops admin interface
     */
    public void stop() {
        System.out.println("stop admin");
        this.stopClient();
    }

}
