package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

/**
 * Request of GroupEditor.getGeoGroupsActivity.
 */
public class GeoGroupActivityRequestTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
