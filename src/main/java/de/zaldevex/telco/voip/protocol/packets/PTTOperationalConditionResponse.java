/*
 * Answers an operational condition update as packet code 62. The payload is a result code and,
 * when the result is 0, the operation condition descriptor. The constructor that takes a request
 * id sets result 202 when no descriptor is given and 0 otherwise. writePayload runs only when
 * isResponsePacket reports true, and setPayload reads the descriptor only for result 0.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.OperationConditionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Response to an operational condition update.
 */
public class PTTOperationalConditionResponse extends PTTPrebuiltPacket
        implements PTTErrorCodes {

    private int result;
    private OperationConditionDescriptor operationConditionDescriptor;

    public PTTOperationalConditionResponse() {
    }

    public PTTOperationalConditionResponse(int aRequestId,
                                           OperationConditionDescriptor aDescriptor) {
        super();
        setRequestId(aRequestId);
        if (aDescriptor == null) {
            // Any non-zero result means no descriptor is written or read.
            result = 202;
        } else {
            result = 0;
            operationConditionDescriptor = aDescriptor;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(PTTPayload p) throws IOException {
        result = PrimitiveReader.readSInt32(p);
        if (result == 0) {
            operationConditionDescriptor = new OperationConditionDescriptor();
            PrimitiveReader.readDescriptor(p, operationConditionDescriptor);
        }
        invalidatePayload();
    }

    /** {@inheritDoc} */
    @Override
    public void writePayload(OutputStream out) throws IOException {
        // Throws IllegalStateException before anything is written when isResponsePacket is false.
        if (!isResponsePacket()) {
            throw new IllegalStateException();
        }
        PrimitiveWriter.writeSInt32(out, result);
        if (result == 0) {
            PrimitiveWriter.writeDescriptor(out,
                                            operationConditionDescriptor);
        }
    }

    public OperationConditionDescriptor getOperationCondition() {
        return operationConditionDescriptor;
    }

    /** {@inheritDoc} */
    @Override
    public int getCode() {
        return 62;
    }

}
