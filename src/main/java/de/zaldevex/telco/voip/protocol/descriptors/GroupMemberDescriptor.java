package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The wire form is groupId, then userId, then the nested rights block, each read and written in
 * that order.
 */
public class GroupMemberDescriptor extends DescriptorBlock implements
		PTTUserGroupStatusConstants {
	private final static Log log = LogFactory
			.getLog(GroupMemberDescriptor.class);

	private int groupId;
	private int userId;
	private GroupRightsDescriptor rights = new GroupRightsDescriptor();

	public GroupMemberDescriptor() {

	}

	public GroupMemberDescriptor(int groupId, int userId,
			GroupRightsDescriptor rights) {
		this.groupId = groupId;
		this.userId = userId;
		this.rights = rights;
	}

	/**
	 * Copy constructor
	 *
	 * @param gmd
	 *            the descriptor to be copied
	 */
	public GroupMemberDescriptor(GroupMemberDescriptor gmd) {
		// A null source leaves both ids at 0 and a fresh rights descriptor. The copy is a
		// write/read round trip into this object's own rights field, so the rights are not shared
		// with the source. An IOException is only logged and can leave the fields partly filled.
		if (gmd != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				gmd.writeData(baos);
				readData(new ByteArrayInputStream(baos.toByteArray()));
			} catch (IOException ex) {
				log.error("IOException during " + this.getClass().getName()
						+ " copy constructor. Possible OutOfMemory exception");
			}
		}
	}

	/**
	 * @return Returns the groupId.
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId
	 *            The groupId to set.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return Returns the userId.
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            The userId to set.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the currently associated group rights descriptor
	 */
	public GroupRightsDescriptor getRights() {
		return rights;
	}

	/**
	 * Set group rights to be associated with this group member
	 *
	 * @param rights
	 *            the rights to be associated
	 */
	public void setRights(GroupRightsDescriptor rights) {
		this.rights = rights;
	}

	/**
	 * The rights are read into the existing rights object, so a reference taken from getRights()
	 * sees the new values. The field order must match writeData.
	 */
	public void readData(InputStream is) throws IOException {
		groupId = PrimitiveReader.readSInt32(is);
		userId = PrimitiveReader.readSInt32(is);
		PrimitiveReader.readDescriptor(is, rights);
	}

	public void writeData(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, groupId);
		PrimitiveWriter.writeSInt32(os, userId);
		PrimitiveWriter.writeDescriptor(os, rights);
	}

	/**
	 * This method checks whether the GroupMemberDescriptor is related to an
	 * operator request or not.
	 *
	 * @return true if the rights status of this member is 1, else false
	 *
	 */
	public boolean isOperatorRequest() {
		// Only status 1 counts, so an unset status (-1) gives false.
		return rights.getStatus() == 1;
	}

}
