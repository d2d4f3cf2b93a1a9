/*
 * Code 131 packet listing the clients of a group, where each entry is a client descriptor, its
 * rights and its position. It keeps its own group id and three parallel vectors. Every getter
 * here, addClientPosition, and both payload methods work only on these. The wire form is the group
 * id, the entry count, then for each entry the client, rights and position descriptors in that
 * order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Packet holds a client list of a group, with rights and position
 * information for each client.
 */
public class PTTClientPositionListResponse extends PTTClientListResponse {
	static private final Log log = LogFactory.getLog(PTTClientPositionListResponse.class);

	/**
	 * These are separate from the superclass's private fields, so an entry must go through
	 * addClientPosition to be seen by the getters and writePayload here.
	 */
	private int groupId;
	private Vector<ClientDescriptor> clients = new Vector<ClientDescriptor>();
	private Vector<GroupRightsDescriptor> rights = new Vector<GroupRightsDescriptor>();
	private Vector<PositionDescriptor> position = new Vector<PositionDescriptor>();

	public PTTClientPositionListResponse() {
	}

	public PTTClientPositionListResponse(int groupId_) {
		groupId = groupId_;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getCount() {
		return clients.size();
	}

	public ClientDescriptor getClient(int p) {
		return clients.elementAt(p);
	}

	public GroupRightsDescriptor getRights(int p) {
		return rights.elementAt(p);
	}

	public PositionDescriptor getPosition(int p) {
		return position.elementAt(p);
	}
	
	/**
	 * Appends to all three vectors at once, so index i refers to the same client in each.
	 */
	public void addClientPosition(ClientDescriptor cd_, GroupRightsDescriptor g_, PositionDescriptor pd) {
		clients.addElement(cd_);
		rights.addElement(g_);
		position.addElement(pd);
		invalidatePayload();
	}

	/**
	 * Reads the count, then that many triples, each into a fresh descriptor, and adds them to any
	 * existing entries.
	 */
	public void setPayload(PTTPayload pp) throws IOException {
		groupId = PrimitiveReader.readSInt32(pp);
		int rawSize = PrimitiveReader.readUInt32(pp);
		int i;
		for (i = 0; i < rawSize; i++)
			addClientPosition((ClientDescriptor) PrimitiveReader.readDescriptor(pp, new ClientDescriptor()), 
							  (GroupRightsDescriptor) PrimitiveReader.readDescriptor(pp, new GroupRightsDescriptor()),
							  (PositionDescriptor) PrimitiveReader.readDescriptor(pp, new PositionDescriptor()));
		invalidatePayload();
	}

	/**
	 * The length is taken from clients, and rights and position are read at the same index, so all
	 * three must be the same size.
	 */
	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
		PrimitiveWriter.writeUInt32(os, clients.size());
		int i;
		for (i = 0; i < clients.size(); i++) {
			PrimitiveWriter.writeDescriptor(os, clients.elementAt(i));
			PrimitiveWriter.writeDescriptor(os, rights.elementAt(i));
			PrimitiveWriter.writeDescriptor(os, position.elementAt(i));
		}
	}

	public int getCode() {
		return 131;
	}
}
