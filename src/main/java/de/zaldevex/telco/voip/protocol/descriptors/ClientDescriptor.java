/*
 * Describes a client user (ids, current group and status, names, priority, emergency contacts,
 * group subscription and group relation) and serializes it field by field. writeData emits all
 * eleven fields in a fixed order. readData reads the first six unconditionally, then four optional
 * sections, each guarded by a has flag that is switched off when the stream ends early, so shorter
 * records still load with defaults. The copy constructor reuses this read/write pair. Equality and
 * hashing depend only on userId and customerId.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientDescriptor extends DescriptorBlock {

    private static final Log log  = LogFactory.getLog(ClientDescriptor.class);

    /**
     * Starts at Integer.MIN_VALUE until a constructor or readData sets it.
     */
    public int userId = Integer.MIN_VALUE;
    public int customerId;
    public int currentGroupId;
    public int currentStatusId;
    public String username;
    public String alias;

    public int currentPriority = 0;
    /**
     * The has flags start true so readData tries each optional section. A flag turned false by an
     * early end of stream stays false, and later readData calls on the same instance then skip
     * that section.
     */
    public boolean hasPriority = true;
    public boolean hasEmContact = true;

    public String firstEmContact="";
    public String secondEmContact="";

    public boolean hasSubscribed = true;
    public boolean groupIsSubscribed = false;

    public boolean hasGroupRelation = true;
    /**
     * Stays -1 until a relation is passed in, read from a stream, or computed by
     * determineGroupRelation.
     */
    public int groupRelationId = -1;

    /**
     * This Constructor is used when readData from stream is called
     */
    public ClientDescriptor() {
        super();
    }

    /**
     * The copy constructor
     *
     * @param cd old descriptor to clone
     */
    public ClientDescriptor(ClientDescriptor cd) {
        // A null source leaves every field at its declared default, with userId at
        // Integer.MIN_VALUE.
        if ( cd!=null ) {
            try {
                // Cloning by writing the source into memory and reading it back copies whatever
                // writeData emits, so a field added to both writeData and readData is copied
                // without touching this constructor.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                cd.writeData(bos);
                ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                readData(bis);
            }
            catch (IOException e) {
            	log.error("IOException during " + getClass().getName() + " copy constructor. Possible OutOfMemory exception");
            }
        }
    }

    /**
     * Constructor with userId
     *
     * @param _userId
     */
    public ClientDescriptor(int _userId) {
        userId = _userId;
    }

    /**
     * Constructor with userId and customerId
     *
     * @param _userId
     * @param _customerId
     */
    public ClientDescriptor(int _userId, int _customerId) {
        userId = _userId;
        customerId = _customerId;
    }

    /**
     * Leaves the optional fields at their declared defaults: priority 0, empty contacts, not
     * subscribed and relation -1.
     */
    public ClientDescriptor(int _userId, int _customerId, int _currentGroupId, int _currentStatusId, String username, String alias) {
        userId = _userId;
        customerId = _customerId;
        currentGroupId = _currentGroupId;
        this.username = username;
        this.alias = alias;
        currentStatusId = _currentStatusId;
    }

    /**
     * Sets every field writeData emits and marks each optional section as present.
     */
    public ClientDescriptor(int _userId, int _customerId, int _currentGroupId, int _currentStatusId,
            String username, String alias, int _currentPriority, String _firstEmContact,
            String _secondEmContact, boolean _groupIsSubscribed, int _groupRelationId) {
        userId = _userId;
        customerId = _customerId;
        currentGroupId = _currentGroupId;
        this.username = username;
        this.alias = alias;
        currentStatusId = _currentStatusId;

        currentPriority = _currentPriority;
        hasPriority = true;

        firstEmContact = _firstEmContact;
        secondEmContact = _secondEmContact;
        hasEmContact = true;
        groupIsSubscribed = _groupIsSubscribed;
        hasSubscribed = true;
        
        groupRelationId = _groupRelationId;
        hasGroupRelation = true;
    }

    @Override
    public void readData(InputStream is) throws IOException {
        userId = PrimitiveReader.readSInt32(is);
        customerId = PrimitiveReader.readSInt32(is);
        currentGroupId = PrimitiveReader.readSInt32(is);
        currentStatusId = PrimitiveReader.readSInt32(is);
        username = PrimitiveReader.readString(is);
        alias = PrimitiveReader.readString(is);
        // Each optional section has its own try, so an EOFException turns off only that section's
        // flag and reading goes on with the next one.
        try {
            if (hasPriority)
                currentPriority = PrimitiveReader.readSInt32(is);
        } catch (EOFException eofe) {
            // fallback for servers that do not send the priority
            hasPriority = false;
            currentPriority = 0;
            log.error("This server version does not support priorities" + eofe);
        }
        try {
            if (hasEmContact) {
                firstEmContact = PrimitiveReader.readString(is);
                secondEmContact = PrimitiveReader.readString(is);
            }
        } catch (EOFException eofe) {
            // fallback for servers that do not send the emergency contacts
            hasEmContact = false;
            firstEmContact = "";
            secondEmContact = "";
            log.error("This server version does not support emergency contacts " + eofe);
        }
        try {
            if (hasSubscribed) {
                groupIsSubscribed = PrimitiveReader.readBoolean(is);
            }
        } catch (EOFException eofe) {
            // fallback for servers that do not send groupIsSubscribed
            hasSubscribed = false;
            groupIsSubscribed = false;
            log.error("This server version does not support isSubscribed " + eofe);
        }
        try {
            if (hasGroupRelation) {
                groupRelationId = PrimitiveReader.readSInt32(is);
            }
        } catch (EOFException eofe) {
            // fallback for servers that do not send groupRelationId
            hasGroupRelation = false;
            // Unlike the other sections, groupRelationId is not reset here, so it keeps its
            // earlier value, which is -1 on a fresh instance.
            log.error("This server version does not support isSubscribed " + eofe);
        }
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        // All fields are written regardless of the has flags, so a record read from a short stream
        // is written back in the full eleven-field form with its defaults filled in.
        PrimitiveWriter.writeSInt32(os, userId);
        PrimitiveWriter.writeSInt32(os, customerId);
        PrimitiveWriter.writeSInt32(os, currentGroupId);
        PrimitiveWriter.writeSInt32(os, currentStatusId);
        PrimitiveWriter.writeString(os, username);
        PrimitiveWriter.writeString(os, alias);
        PrimitiveWriter.writeSInt32(os, currentPriority);
        PrimitiveWriter.writeString(os, firstEmContact);
        PrimitiveWriter.writeString(os, secondEmContact);
        PrimitiveWriter.writeBoolean(os, groupIsSubscribed);
        PrimitiveWriter.writeSInt32(os, groupRelationId);
    }

    @Override
    public String toString() {
        return new StringBuffer()
                .append("<ClientDescriptor user=\"")
                .append(username)
                .append("\" alias=\"")
                .append(alias)
                .append("\" customerid=\"")
                .append(customerId)
                .append("\" userid=\"")
                .append(userId)
                .append("\" groupid=\"")
                .append(currentGroupId)
                .append("\" subscribed=\"")
                .append(groupIsSubscribed)
                .append("\" statusId=\"")
                .append(currentStatusId)
                .append("\" priority=\"")
                .append(currentPriority)
                .append("\" grouprelation=\"")
                .append(groupRelationId)
                .append("\" />")
                .toString();
    }

    /**
     * Identity is the pair userId and customerId. Names, group and status are ignored, so two
     * snapshots of the same user compare equal.
     */
    public boolean equals( ClientDescriptor cd ) {
        if ( cd==null ) return false;

        return (cd.userId==userId) && (cd.customerId==customerId);
    }

    @Override
    public boolean equals( Object o ) {
        return (o instanceof ClientDescriptor) && equals( (ClientDescriptor) o );
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, so equal descriptors hash alike. For
        // example, userId 2 and customerId 7 give 31*2+7 = 69.
        return 31 * userId + customerId;
    }

    /**
     * Setting the value also marks its section present, so a later readData on this instance tries
     * to read it.
     */
    public void setGroupIsSubscribed ( boolean f ) {
        groupIsSubscribed = f;
        hasSubscribed = true;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ClientDescriptor setGroupRelation ( int param ) {
        groupRelationId = param;
        hasGroupRelation = true;
        return this;
    }
    
    /**
     * Picks 5 when augl is null or lacks gid, and 3 when augl contains it, then subtracts one when
     * points is false. The result is therefore one of 2, 3, 4 or 5. For example, gid 12 with augl
     * [4, 12] and no points gives 3 - 1 = 2. The result is also stored through setGroupRelation.
     */
    public int determineGroupRelation ( int gid, List<Integer> augl, boolean points ) {
    	int relation 	= 0;
    	
    	if ( augl==null || !augl.contains( gid ) ) {
    		relation = 5;
    	} else {
    		relation = 3;
    	}
    	
    	// have no points so downgrade group relation
    	if ( !points ) --relation;
    	
    	log.debug("groupRelation determined for client " + userId + " with group " + gid + " " + relation);
    	this.setGroupRelation(relation);
    	return relation;
    }
    
}
