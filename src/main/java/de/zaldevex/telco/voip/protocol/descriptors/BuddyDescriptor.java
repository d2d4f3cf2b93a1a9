/*
 * Holds one buddy's id, status and position-visibility flag and converts them to and from a stream
 * as three signed 32-bit values, in the order id, status, visibility. readData and writeData must
 * keep that same order so that a record written by one reads back through the other.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTBuddyStatusConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BuddyDescriptor extends DescriptorBlock implements PTTBuddyStatusConstants {

    private int buddyId;
    /**
     * Stored as an int, 1 for visible and 0 for not, as setCurrentPositionVisible sets it, so it
     * can be written to the stream as it is.
     */
    private int currentPositionVisible;
    private int status;    //see PTTBuddyStatusConstants

    public BuddyDescriptor() {

    }

    public int getBuddyId() {
        return buddyId;
    }

    public void setBuddyId(int buddyId) {
        this.buddyId = buddyId;
    }

    public int getCurrentPositionVisible() {
        return currentPositionVisible;
    }

    public void setCurrentPositionVisible(boolean isVisible) {
        this.currentPositionVisible = isVisible ? 1:0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status=status;
    }

    @Override
    public void readData(InputStream is) throws IOException {
        buddyId = PrimitiveReader.readSInt32(is);
        status = PrimitiveReader.readSInt32(is);
        currentPositionVisible = PrimitiveReader.readSInt32(is);
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, buddyId);
        PrimitiveWriter.writeSInt32(os, status);
        PrimitiveWriter.writeSInt32(os, currentPositionVisible);
    }

}
