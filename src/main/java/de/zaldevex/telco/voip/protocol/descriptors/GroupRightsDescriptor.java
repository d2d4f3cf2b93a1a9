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
 * This class does not handle speaker states (speaker, talker).
 *
 */
public class GroupRightsDescriptor extends DescriptorBlock implements
		PTTUserGroupStatusConstants {

	public final static Log log = LogFactory
			.getLog(GroupRightsDescriptor.class);

	/**
	 * Each field has three states: -1 for not set, 0 for false and 1 for true. update() skips
	 * fields left at -1, so -1 means "leave unchanged".
	 */
	private int status = -1;
	private int operator = -1;
	private int moderator = -1;
	private int muted = -1;

	public GroupRightsDescriptor() {
	}

	/**
	 * Only status is given here; operator, moderator and muted stay -1.
	 */
	public GroupRightsDescriptor(int status) {
		this.status = status;
	}

	/**
	 * Copy constructor
	 *
	 * @param grd
	 *            the descriptor to be copied
	 */
	public GroupRightsDescriptor(GroupRightsDescriptor grd) {
		// The write/read round trip copies all four fields, and a null source leaves them all at
		// -1. An IOException is only logged and can leave the fields partly read.
		if (grd != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				grd.writeData(baos);
				readData(new ByteArrayInputStream(baos.toByteArray()));
			} catch (IOException ex) {
				log.error("IOException during " + this.getClass().getName()
						+ " copy constructor. Possible OutOfMemory exception");
			}
		}
	}

	/**
	 * All four fields are copied, including -1 values, so unlike update() this can unset a field
	 * in the target. grd must not be null.
	 */
	public void copyTo(GroupRightsDescriptor grd) {
		grd.status = status;
		grd.operator = operator;
		grd.moderator = moderator;
		grd.muted = muted;
	}

	/**
	 * @return the group status, -1 if not set
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the group status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public boolean statusSet() {
		return status != -1;
	}

	/**
	 * @return true if group status is set to 'banned'
	 */
	public boolean isStatusBanned() {
		return status == 4;
	}

	/**
	 * @return the moderator
	 */
	public boolean isModerator() {
		return moderator == 1;
	}

	/**
	 * @param moderator
	 *            the moderator to set
	 */
	public void setModerator(boolean moderator) {
		// The boolean setters only store 0 or 1. Only readData or copyTo can put -1 back.
		this.moderator = moderator ? 1 : 0;
	}

	/**
	 * @return true if the moderator right is set
	 */
	public boolean moderatorSet() {
		return moderator != -1;
	}

	/**
	 * @return the muted
	 */
	public boolean isMuted() {
		return muted == 1;
	}

	/**
	 * @param muted
	 *            the muted to set
	 */
	public void setMuted(boolean muted) {
		this.muted = muted ? 1 : 0;
	}

	/**
	 * @return true if muted is set
	 */
	public boolean mutedSet() {
		return muted != -1;
	}

	/**
	 * @return the operator flag, a value of true indicates that the respective
	 *         member is operator
	 */
	public boolean isOperator() {
		return operator == 1;
	}

	/**
	 * @param isOperator
	 *            See {@link #isOperator()}
	 */
	public void setOperator(boolean isOperator) {
		this.operator = isOperator ? 1 : 0;
	}

	public boolean operatorSet() {
		return operator != -1;
	}

	/**
	 * @return always false, the speaker state is not tracked by this
	 *         descriptor
	 */
	public boolean isSpeaker() {
		return false;
	}

	/**
	 * Does nothing.
	 */
	public void setSpeaker(boolean isSpeaker) {
		// do nothing
	}

	/**
	 * true if client running user is a participant of the group.
	 */
	public boolean hasAccess() {
		// Status values 2, 3 and 5 grant access. Because 5 is also the subscribed status,
		// hasSubscribed() implies hasAccess().
		switch (status) {
		case 2:
		case 3:
		case 5:
			return true;
		}
		return false;
	}

	/**
	 *
	 * @return true if user has subscribed
	 */
	public boolean hasSubscribed() {
		return status == 5;
	}

	/**
	 * Four signed 32-bit ints are read in a fixed order that writeData must match.
	 */
	public void readData(InputStream is) throws IOException {
		status = PrimitiveReader.readSInt32(is);
		operator = PrimitiveReader.readSInt32(is);
		moderator = PrimitiveReader.readSInt32(is);
		muted = PrimitiveReader.readSInt32(is);
	}

	public void writeData(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, status);
		PrimitiveWriter.writeSInt32(os, operator);
		PrimitiveWriter.writeSInt32(os, moderator);
		PrimitiveWriter.writeSInt32(os, muted);
	}

	public String toString() {
		return "<GroupRightsDescriptor status=\"" + status + "\" op=\""
				+ operator + "\" mod=\"" + moderator + "\" muted=\"" + muted
				+ "\" />";
	}

	/**
	 * Only fields that are set in newrights and differ are copied, and a null argument returns
	 * false. Example: current status 2, op 0 and new status -1, op 1 leave status at 2, set op to
	 * 1, and return true.
	 */
	public boolean update(GroupRightsDescriptor newrights) {
		boolean changed = false;
		if (newrights == null)
			return false;
		if (newrights.statusSet() && status != newrights.status) {
			status = newrights.status;
			changed = true;
		}
		if (newrights.operatorSet() && operator != newrights.operator) {
			operator = newrights.operator;
			changed = true;
		}
		if (newrights.moderatorSet() && moderator != newrights.moderator) {
			moderator = newrights.moderator;
			changed = true;
		}
		if (newrights.mutedSet() && muted != newrights.muted) {
			muted = newrights.muted;
			changed = true;
		}
		return changed;
	}

}
