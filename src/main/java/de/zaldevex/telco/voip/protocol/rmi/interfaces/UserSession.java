package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.Set;

/**
 * The logged-in user's session, reached through the remote calls. Right code 1 marks an admin.
 */
public interface UserSession {

    public Set<Integer> getRightCodes() throws PTTRemoteException;
}
