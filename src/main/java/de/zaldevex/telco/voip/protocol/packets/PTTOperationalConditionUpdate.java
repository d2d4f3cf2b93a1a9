/*
 * Reports battery level, signal strength and network type as packet code 61, stamped with a
 * millisecond time. The payload is the timestamp, a flag word, and the operation condition
 * descriptor when any of the three value flags is set. A fourth flag, FLAG_NEEDS_RESPONSE, is set
 * here only from a parsed flag word and is read through needsResponse. writePayload recomputes the
 * three value flags from the descriptor before writing, so the flags sent follow the descriptor's
 * values rather than which setters were called.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.OperationConditionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Packet to update the operational conditions.</p>
 */
public class PTTOperationalConditionUpdate extends PTTPrebuiltPacket {

    /**
     * Bits within flags. For example, battery and network type set give 0x0002 | 0x0008 = 0x000A.
     */
    private static final int
        FLAG_NEEDS_RESPONSE = 0x0001,
        FLAG_BATTERY_LEVEL = 0x0002,
        FLAG_SIGNAL_STRENGTH = 0x0004,
        FLAG_NETWORK_TYPE = 0x0008;
    private static final Log log = LogFactory.getLog(PTTOperationalConditionUpdate.class);

    /**
     * Milliseconds from System.currentTimeMillis at construction, unless replaced by setTimestamp
     * or setPayload.
     */
    private long timestamp;
    private int flags;
    private OperationConditionDescriptor operationConditionDescriptor;

    public PTTOperationalConditionUpdate() {
        super();
        timestamp = System.currentTimeMillis();
        operationConditionDescriptor = new OperationConditionDescriptor();
    }

    public PTTOperationalConditionUpdate(int aBatteryLevel, int aSignalStrength,
            int aNetworkType) {
        super();
        timestamp = System.currentTimeMillis();

        operationConditionDescriptor = new OperationConditionDescriptor(
            aBatteryLevel,
            aSignalStrength,
            aNetworkType);

        // Only values above 0 are flagged here. writePayload later recomputes these flags with a
        // >= 0 test, so the flags set here do not decide what is sent.
        if (aBatteryLevel > 0) {
            setFlag(FLAG_BATTERY_LEVEL, true);
        }
        if (aSignalStrength > 0) {
            setFlag(FLAG_SIGNAL_STRENGTH, true);
        }
        if (aNetworkType > 0) {
            setFlag(FLAG_NETWORK_TYPE, true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        try {
            timestamp = PrimitiveReader.readInt64(p);

            // The parsed word replaces all old flags, including FLAG_NEEDS_RESPONSE.
            flags = PrimitiveReader.readUInt32(p);
            // If no value flag is set, the previous descriptor is kept.
            if (hasFlag(FLAG_BATTERY_LEVEL)
                    || hasFlag(FLAG_NETWORK_TYPE)
                    || hasFlag(FLAG_SIGNAL_STRENGTH)) {
                operationConditionDescriptor = new OperationConditionDescriptor();
                PrimitiveReader.readDescriptor(p, operationConditionDescriptor);
            }

            invalidatePayload();
        } catch (Exception e) {
            // Errors are logged and rethrown as IOException. Fields read before the error keep
            // their new values.
            log.error("failed to set payload " + e);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("failed to set payload: " + e, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writePayload(OutputStream out) throws IOException {
        PrimitiveWriter.writeInt64(out, timestamp);

        // These calls change flags as a side effect, so hasBatteryLevel and the other has methods
        // report the recomputed state afterwards. Example: a battery level of -1 from
        // getBatteryLevel clears FLAG_BATTERY_LEVEL even if setBatteryLevel had set it.
        setFlag(FLAG_BATTERY_LEVEL, operationConditionDescriptor
              .getBatteryLevel() >= 0);
        setFlag(FLAG_SIGNAL_STRENGTH,
                operationConditionDescriptor.getSignalStrength() >= 0);
        setFlag(FLAG_NETWORK_TYPE,
                operationConditionDescriptor.getNetworkType() >= 0);

        PrimitiveWriter.writeUInt32(out, flags);
        // Any set value bit makes the descriptor follow; FLAG_NEEDS_RESPONSE alone does not.
        if (hasFlag(FLAG_BATTERY_LEVEL)
                || hasFlag(FLAG_NETWORK_TYPE)
                || hasFlag(FLAG_SIGNAL_STRENGTH)) {
            PrimitiveWriter.writeDescriptor(out,
                                            operationConditionDescriptor);
        }
    }

    private boolean hasFlag(int aFlag) {
        return (aFlag & flags) != 0;
    }

    private int getFlags() {
        return flags;
    }


    /**
     * Sets or clears a single bit. For example, flags 0x000E with setFlag(0x0004, false) becomes
     * 0x000A.
     */
    private void setFlag(int aFlag, boolean aValue) {
        if (aValue) {
            flags |= aFlag;
        } else {
            flags &= ~aFlag;
        }
        invalidatePayload();
    }

    public boolean needsResponse() {
        return hasFlag(FLAG_NEEDS_RESPONSE);
    }

    public OperationConditionDescriptor getOperationConditionDescriptor() {
        return operationConditionDescriptor;
    }

    /**
     * The value flags are recomputed from this descriptor when writePayload runs.
     */
    public void setOperationConditionDescriptor(
                            OperationConditionDescriptor aDesc) {
        operationConditionDescriptor = aDesc;
    }

    /**
     * @return true, wenn batterylevel gesetzt.
     */
    public boolean hasBatteryLevel() {
        return hasFlag(FLAG_BATTERY_LEVEL);
    }

    /**
     * Writes into the current descriptor object and marks the value as present.
     */
    public void setBatteryLevel(int aBatteryLevel) {
        operationConditionDescriptor.setBatteryLevel(aBatteryLevel);
        setFlag(FLAG_BATTERY_LEVEL, true);
        invalidatePayload();
    }

    public boolean hasSignalStrength() {
        return hasFlag(FLAG_SIGNAL_STRENGTH);
    }

    public void setSignalStrength(int aSignalStrength) {
        operationConditionDescriptor.setSignalStrength(aSignalStrength);
        setFlag(FLAG_SIGNAL_STRENGTH, true);
        invalidatePayload();
    }

    public boolean hasNetworkType() {
        return hasFlag(FLAG_NETWORK_TYPE);
    }

    public void setNetworkType(int aNetworkType) {
        operationConditionDescriptor.setNetworkType(aNetworkType);
        setFlag(FLAG_NETWORK_TYPE, true);
        invalidatePayload();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replaces the creation time that the constructors recorded.
     */
    public void setTimestamp(long aTimestamp) {
        timestamp = aTimestamp;
        invalidatePayload();
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 61;
    }

}
