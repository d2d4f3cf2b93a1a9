/*
 * Pairs a customer id with its name, which also serves as its string form. Both are written as a
 * signed 32-bit id followed by a string, and readData must read them back in that same order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomerDescriptor extends DescriptorBlock {

    /**
     * Name of the default customer
     */
    public final static String CUSTOMER_DEFAULT = "public";

    /**
     * Name of the public customer
     */
    public final static String CUSTOMER_PUBLIC = "public";

    public int customerId;

    public String customerName;

    public CustomerDescriptor(int _customerId, String _customerName) {
        customerId = _customerId;
        customerName = _customerName;
    }

    @Override
    public String toString() {
        return customerName;
    }

    /**
     * Compares only customerId, so descriptors with different names but the same id count as
     * equal. equals(Object) is not overridden here, so this overload is chosen only when the
     * argument's static type is CustomerDescriptor.
     */
    public boolean equals(CustomerDescriptor cd) {
        return cd.customerId == customerId;
    }

    @Override
    public void readData(InputStream is) throws IOException {
        customerId = PrimitiveReader.readSInt32(is);
        customerName = PrimitiveReader.readString(is);
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        PrimitiveWriter.writeSInt32(os, customerId);
        PrimitiveWriter.writeString(os, customerName);
    }
}
