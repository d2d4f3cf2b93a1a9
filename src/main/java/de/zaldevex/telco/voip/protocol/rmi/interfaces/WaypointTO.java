package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

/**
 * One stored position of a user, as UserEditor.getWaypoints lists them.
 */
public class WaypointTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
