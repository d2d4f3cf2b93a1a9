/*
 * Carries the outcome of an auto-configuration request as a result number plus a list of
 * ParameterDescriptor entries. On the wire the result comes first, then an unsigned count, then
 * that many descriptors. setPayload and writePayload walk the list in index order, so getParam(i)
 * matches the i-th descriptor on the wire.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A parameter response package. The parameters are encoded as ParameterDescriptor objects.
 */
public class PTTAutoConfigResponse extends PTTPrebuiltPacket {

    private Vector params;
    private int result;

    public PTTAutoConfigResponse() {
        super();
        params = new Vector();
    }
    
    public PTTAutoConfigResponse(int requestId, int result) {
    	super();
    	params = new Vector();
    	setRequestId(requestId);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
    
    public int getCount() {
        return params.size();
    }

    public ParameterDescriptor getParam(int index) {
        return (ParameterDescriptor) params.elementAt(index);
    }
    
    public ParameterDescriptor getParamByKey(int key) {
    	for (java.util.Iterator i = params.iterator();i.hasNext();) {
    		ParameterDescriptor elm = (ParameterDescriptor)i.next();
    		// Matches on each parameter's getCode; the first match in list order wins, and null
    		// means no entry has that key.
    		if (elm.getCode() == key) {
    			return elm;
    		}
    	}
    	
    	return null;
    }
    
    public void addParam(ParameterDescriptor parameter) {
        
        params.addElement(parameter);
        invalidatePayload();
    }

    @Override
    public void setPayload(PTTPayload payload) throws IOException {
        
        result = PrimitiveReader.readSInt32(payload);
        
        // The count decides how many descriptors follow; a count of 0 leaves the list as it was.
        int count = PrimitiveReader.readUInt32(payload);
        
        for(int i = 0; i < count; i++) {
            
            ParameterDescriptor param = new ParameterDescriptor();
            PrimitiveReader.readDescriptor(payload, param);
            // Added through addParam, so entries keep their wire order and each addition also
            // calls invalidatePayload.
            addParam(param);
        }
        
        invalidatePayload();
    }

    @Override
    public void writePayload(OutputStream stream) throws IOException {

        PrimitiveWriter.writeSInt32(stream, result);
        PrimitiveWriter.writeUInt32(stream, params.size());
        
        for(int i = 0; i < params.size(); i++) {
            PrimitiveWriter.writeDescriptor(stream, getParam(i));
        }
    }

    @Override
    public int getCode() {
        
        return 0x11;
    }

}
