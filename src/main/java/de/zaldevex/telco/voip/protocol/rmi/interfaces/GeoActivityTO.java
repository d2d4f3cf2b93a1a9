package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

/**
 * One status of a geo group activity report: how many users are in status statusId.
 */
public class GeoActivityTO implements Serializable {

    private static final long serialVersionUID = 1L;

    public int statusId;

    public int count;

    public String toString() {
        return "statusId=" + statusId + " count=" + count;
    }
}
