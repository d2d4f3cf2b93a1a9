/*
 * Keeps the client-side state of one client: a ClientDescriptor plus its last known position,
 * battery, signal and network levels, its current group, cached group rights and any call it is
 * placing. A position counts as known only while accuracy is not Integer.MAX_VALUE.
 * updatePosition(null) restores that value, and until a real position is stored the latitude,
 * longitude and height getters throw. serializeTo and the InputStream constructor use the same
 * field order: descriptor, longitude, latitude, accuracy, method, locate time. updateDescriptor
 * copies values into the held descriptor and clears the cached rights when the group changes.
 */
package de.zaldevex.telco.voip.api.clients;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.OperationConditionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * represents a client
 * 
 */
public class ClientData implements NoObfuscate {

    public static final String CLASS_VERSION="6.4.3";

    private static final Log log = LogFactory.getLog(ClientData.class);

    private ClientDescriptor descriptor;
    private double longitude;
    private double latitude;
    /** Integer.MAX_VALUE while the position is unknown */
    private int accuracy = Integer.MAX_VALUE;
    /**
     * A method of -1 and a locate time of 0 are the values updatePosition(null) restores along
     * with the accuracy sentinel.
     */
    private int method = -1;
    private long locateTime = 0L;

    /**
     * when the user is calling another one, this session describes the call.
     */
    private SessionController callingSession = null;

    /**
     * cached group rights; reset when the client switches to another group.
     */
    private GroupRightsDescriptor rights = null;

    public GroupRightsDescriptor getRights() {
        return rights;
    }

    public void setRights(GroupRightsDescriptor rights) {
        this.rights = rights;
    }

    /**
     * some group ids and their types {id=type}
     */
    private Hashtable<Integer, Integer> knownGroups = new Hashtable<Integer, Integer>();

    /**
     * the current active group of this client
     */
    private int currentGroupId = -1;

    /**
     * the relation type between user and current group
     */
    private int currentGroupRelation = -1;

    /**
     * the battery level of the client
     */
    private int batteryLevel = -1;

    /**
     * the calculated signal strength of the client
     */
    private int signalLevel = -1;

    /**
     * the type of the client's network
     */
    private int networkType = -1;

    /**
     * @param descriptor
     *            client descriptor which should be represented by this object
     */
    public ClientData(ClientDescriptor descriptor) {
        // The descriptor must not be null because the getters read descriptor fields without
        // checking it.
        if (descriptor == null) {
            throw new IllegalArgumentException("null param");
        }

        this.descriptor = descriptor;
    }

    /**
     * @param descriptor
     *           base client data
     * @param position
     *            client position
     */
    public ClientData(ClientDescriptor descriptor, PositionDescriptor position) {

        if (descriptor == null) {
            throw new IllegalArgumentException("null param");
        }
        this.descriptor = descriptor;
        // A null position goes through the reset branch of updatePosition, so the client starts
        // with hasPosition() false.
        updatePosition(position);
    }

    /**
     * 
     * @param descriptor
     *            base client data
     * @param position
     *            client position
     * @param operationCondition
     *            battery, signal and network state of the client
     */
    public ClientData(ClientDescriptor descriptor, PositionDescriptor position, OperationConditionDescriptor operationCondition) {

        if (descriptor == null) {
            throw new IllegalArgumentException("null param");
        }
        this.descriptor = descriptor;
        updatePosition(position);
        // A null operation condition leaves the battery, signal and network levels at -1.
        updateOperationConditionDescriptor(operationCondition);
    }

    /**
     * constructs the clientData from an InputStream.
     * 
     * @param is
     *            InputStream to read from
     */
    public ClientData(InputStream is) throws IOException {
        // The fields are read in the same order serializeTo writes them. Known groups, current
        // group and relation, rights, session and operation levels are not in the stream, so they
        // keep their initial values.
        this.descriptor = (ClientDescriptor) PrimitiveReader.readDescriptor(is, new ClientDescriptor());
        this.longitude = PrimitiveReader.readDouble(is);
        this.latitude = PrimitiveReader.readDouble(is);
        this.accuracy = PrimitiveReader.readSInt32(is);
        this.method = PrimitiveReader.readSInt32(is);
        this.locateTime = PrimitiveReader.readSInt64(is);
    }

    /**
     * This sets the same field as the public setSession. isCalling and getSession both read that
     * field.
     */
    void setCalling(SessionController controller) {
        this.callingSession = controller;
    }

    /**
     * flag whether the user of this clientdata is calling someone else, too.
     * 
     * @return calling
     */
    public boolean isCalling() {
        return this.callingSession != null;
    }

    /**
     * @param descriptor
     *            new descriptor of this client
     */
    public void updateDescriptor(ClientDescriptor descriptor) {
        // The group id is compared before the held descriptor is overwritten. If the group
        // changed, the rights cached for the old group are dropped, and getRights returns null
        // until setRights is called. The argument must not be null.
        if (descriptor.currentGroupId != this.descriptor.currentGroupId)
            this.rights = null;
        
        // Values are copied into the existing descriptor object rather than replacing the
        // reference. Anyone holding getDescriptor() therefore sees the new values, and descriptor
        // fields not listed here keep their old values.
        this.descriptor.currentGroupId = descriptor.currentGroupId;
        this.descriptor.currentStatusId = descriptor.currentStatusId;
        this.descriptor.username = descriptor.username;
        this.descriptor.alias = descriptor.alias;
        this.descriptor.userId = descriptor.userId;
        this.descriptor.currentPriority = descriptor.currentPriority;
        
        this.descriptor.firstEmContact = descriptor.firstEmContact;
        this.descriptor.secondEmContact = descriptor.secondEmContact;
        
        this.descriptor.groupIsSubscribed = descriptor.groupIsSubscribed;
    }

    /**
     * @param status
     *            current client status
     */
    public void updateStatus(int status) {
        this.descriptor.currentStatusId = status;
    }

    /**
     * 
     * @return userId
     */
    public int getUserId() {
        return this.descriptor.userId;
    }

    /**
     * 
     * @return alias
     */
    public String getAlias() {
        return this.descriptor.alias;
    }

    /**
     * 
     * @return username
     */
    public String getUsername() {
        return this.descriptor.username;
    }

    /**
     * returns the String of the DescriptorName of this ClientData
     * 
     * @return the String representation of the Object
     */
    @Override
    public String toString() {
        return descriptor.toString();
    }

    public int getStatusId() {
        return this.descriptor.currentStatusId;
    }

    /**
     * Longitude, latitude and height require a known position. Accuracy, method and locate time
     * can be read at any time and return the sentinels while no position is known.
     */
    public double getLongitude() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }

        return longitude;
    }

    public double getLatitude() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }

        return latitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getLocateTime() {
        return locateTime;
    }

    public int getMethod() {
        return method;
    }

    /**
     * This throws while no position is known. Otherwise it returns 0 regardless of what is stored.
     */
    public double getHeight() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }

        return 0;
    }

    public void updatePosition(PositionDescriptor position) {
        // Example: after updatePosition(null), accuracy is Integer.MAX_VALUE, hasPosition()
        // returns false, and getLatitude() throws IllegalStateException.
        if (position == null) {
            longitude = 0;
            latitude = 0;
            accuracy = Integer.MAX_VALUE;
            method = -1;
            locateTime = 0;
        } else {
            longitude = position.getLongitude();
            latitude = position.getLatitude();
            // If the descriptor itself reports an accuracy of Integer.MAX_VALUE, the coordinates
            // are still copied but hasPosition() returns false.
            accuracy = position.getAccuracy();
            method = position.getMethod();
            locateTime = position.getTimestamp();
        }
    }
    
    public void updateOperationConditionDescriptor(OperationConditionDescriptor operationConditionDescriptor) {
        // -1 stands for unknown in each of the three levels. A null descriptor resets all three at
        // once.
        batteryLevel = operationConditionDescriptor != null ? operationConditionDescriptor.getBatteryLevel() : -1;
        signalLevel = operationConditionDescriptor != null ? operationConditionDescriptor.getSignalStrength() : -1;
        networkType = operationConditionDescriptor != null ? operationConditionDescriptor.getNetworkType() : -1;
    }

    public ClientDescriptor getDescriptor() {
        return descriptor;
    }

    public void serializeTo(OutputStream os) throws IOException {
        PrimitiveWriter.writeDescriptor(os, descriptor);
        PrimitiveWriter.writeDouble(os, longitude);
        PrimitiveWriter.writeDouble(os, latitude);
        PrimitiveWriter.writeSInt32(os, accuracy);
        PrimitiveWriter.writeSInt32(os, method);
        PrimitiveWriter.writeSInt64(os, locateTime);
    }

    /**
     * Only the accuracy sentinel decides this. Coordinates of 0,0 with any other accuracy count as
     * a known position.
     */
    public boolean hasPosition() {
        return (this.accuracy != Integer.MAX_VALUE);
    }

    public SessionController getSession() {
        return this.callingSession;
    }

    public void setSession(SessionController session) {
        this.callingSession = session;
    }

    /**
     * A null source leaves descriptor null and the position fields at their initial values, so
     * there is no position. Otherwise the descriptor is copied through its copy constructor. The
     * session, rights, known groups, current group and operation levels are not copied and take
     * their defaults.
     */
    public ClientData(ClientData source) {
        if (source != null) {
            this.descriptor = new ClientDescriptor(source.descriptor);
            // read the fields directly, the getters throw while the position is unknown
            this.longitude = source.longitude;
            this.latitude = source.latitude;
            // Accuracy, method and locate time have unchecked getters, so these can be used even
            // when the source has no position.
            this.accuracy = source.getAccuracy();
            this.method = source.getMethod();
            this.locateTime = source.getLocateTime();
        }
    }

    /**
     * This returns the live table, so callers that modify it change this client's state.
     */
    public Hashtable<Integer, Integer> getKnownGroups() {
        return knownGroups;
    }

    /**
     * An existing group id has its relation replaced, so each id keeps only the most recent
     * relation.
     */
    public void addToKnownGroups(int groupId, int relation) {
        knownGroups.put(groupId, relation);
    }

    public int getCurrentPriority() {
        return this.descriptor.currentPriority;
    }

    public String getFirstEmergencyContact() {
        return getDescriptor().firstEmContact;
    }

    public String getSecondEmergencyContact() {
        return getDescriptor().secondEmContact;
    }

    /**
     * This field is separate from descriptor.currentGroupId, which updateDescriptor compares and
     * copies. Setting one does not change the other.
     */
    public int getCurrentGroupId() {
        return currentGroupId;
    }

    public void setCurrentGroupId(int currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    public int getCurrentGroupRelation() {
        return currentGroupRelation;
    }

    public void setCurrentGroupRelation(int groupRelation) {
        this.currentGroupRelation = groupRelation;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
    
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    
    public int getSignalLevel() {
        return signalLevel;
    }
    
    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public int getNetworkType() {
        return networkType;
    }
    
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }
}
