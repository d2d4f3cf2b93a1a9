package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

/**
 * Serializable status data of the remote calls.
 */
public class StatusTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }
}
