package com.elvirix.awesome.android.gui.map;

import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A user's marker on the map, with the user and status it shows.
 */
public class ElvirixOverlayItem extends OverlayItem {

    private StatusDescriptor status;
    private int userId;
    private String username;
    private String alias;

    public ElvirixOverlayItem(GeoPoint point, String title, String snippet) {
        super(title, snippet, point);
    }

    public StatusDescriptor getStatus() {
        return status;
    }

    public void setStatus(StatusDescriptor status) {
        this.status = status;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
