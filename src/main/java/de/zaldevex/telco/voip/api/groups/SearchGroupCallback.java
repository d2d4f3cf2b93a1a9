package de.zaldevex.telco.voip.api.groups;

import java.util.Vector;

/**
 * Result of a group search.
 */
public interface SearchGroupCallback {
    public void onResult(Vector<MyGroup> groups);

    public void onRequestFailed(int requestId, int errorCode, String message);
}
