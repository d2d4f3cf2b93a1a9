/*
 * Code 21 packet listing the clients of one group, each paired with a rights descriptor. Two
 * parallel vectors hold the pairs, so index i in clients matches index i in rights. addClient
 * appends to both together to keep them in step. On the wire the payload is the group id, the pair
 * count, then each client descriptor followed by its rights descriptor.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTClientListResponse extends PTTPrebuiltPacket {

	static private final Log log = LogFactory.getLog(PTTClientListResponse.class);
	private int groupId;
	/**
	 * These are raw Vectors, and getClient and getRights cast on read, so only the matching
	 * descriptor type may be stored in each.
	 */
	private Vector clients = new Vector();
	private Vector rights = new Vector();

	public PTTClientListResponse() {
	}

	public PTTClientListResponse(int groupId_) {
		groupId = groupId_;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getCount() {
		return clients.size();
	}

	public ClientDescriptor getClient(int p) {
		return (ClientDescriptor) clients.elementAt(p);
	}

	public GroupRightsDescriptor getRights(int p) {
		return (GroupRightsDescriptor) rights.elementAt(p);
	}

	/**
	 * Appends to both vectors together and logs each addition at debug level.
	 */
	public void addClient(ClientDescriptor cd_, GroupRightsDescriptor g_) {
		log.debug("send memberDescriptor add client " + cd_ + " for group " + getGroupId());
		clients.addElement(cd_);
		rights.addElement(g_);
		invalidatePayload();
	}

	/**
	 * Reads the count, then that many client and rights pairs through addClient, so entries are
	 * added to any already present; a count of 0 adds nothing.
	 */
	public void setPayload(PTTPayload pp) throws IOException {
		groupId = PrimitiveReader.readSInt32(pp);
		int rawSize = PrimitiveReader.readUInt32(pp);
		int i;
		for (i = 0; i < rawSize; i++)
			addClient((ClientDescriptor) PrimitiveReader.readDescriptor(pp, new ClientDescriptor()), (GroupRightsDescriptor) PrimitiveReader.readDescriptor(pp, new GroupRightsDescriptor()));
		invalidatePayload();
	}

	/**
	 * The count comes from clients, and rights is read at the same index, which relies on both
	 * vectors having equal length.
	 */
	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
		PrimitiveWriter.writeUInt32(os, clients.size());
		int i;
		for (i = 0; i < clients.size(); i++) {
			PrimitiveWriter.writeDescriptor(os, getClient(i));
			PrimitiveWriter.writeDescriptor(os, getRights(i));
		}
	}

	public int getCode() {
		return 21;
	}
}
