/*
 * Stores per-group client settings as two bit masks: settings holds each option's value and flags
 * records which options have been given a value, so a partial descriptor can be merged into a full
 * one. The setters mark the option in flags and set or clear its bit in settings, and update
 * copies only the options the incoming descriptor has marked. On the wire it is two signed 32-bit
 * ints, flags then settings.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Group settings descriptor
 *
 */
public class GroupSettingsDescriptor extends DescriptorBlock {

	public final static Log log = LogFactory
			.getLog(GroupSettingsDescriptor.class);

	/**
	 * Bits are only ever added to flags by setFlag, never cleared, unless readData replaces the
	 * whole mask.
	 */
	private int flags = 0x80;
	private int settings = 0;

	// settings
	public static int FLAG_FAVOURITE = 1;
	public static int FLAG_RESERVED = 2;
	public static int FLAG_EXPANDED = 4;

	public GroupSettingsDescriptor() {
		super();
	}

	/**
	 * Copy constructor
	 *
	 * @param gsd
	 *            the descriptor to be copied
	 */
	public GroupSettingsDescriptor(GroupSettingsDescriptor gsd) {
		// Copies by serializing the source and reading the bytes back; if that throws, the error
		// is logged and the new instance keeps its defaults.
		if (gsd != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				gsd.writeData(baos);
				readData(new ByteArrayInputStream(baos.toByteArray()));
			} catch (IOException ex) {
				log.error("IOException during " + this.getClass().getName()
						+ " copy constructor. Possible OutOfMemory exception");
			}
		}
	}

	/**
	 * True only when every bit of the argument is present, so hasFlag(5) needs both bit 1 and bit
	 * 4.
	 */
	public boolean hasFlag(int flag) {
		return (this.flags & flag) == flag;
	}

	private void setFlag(int flag) {
		this.flags |= flag;
	}

	private void setSettingBit(int bit, boolean set) {
		if (set) {
			settings |= bit;
		} else {
			settings &= ~bit;
		}
	}

	public boolean isFavourite() {
		return (settings & FLAG_FAVOURITE) == FLAG_FAVOURITE;
	}

	public boolean favouriteSet() {
		return hasFlag(FLAG_FAVOURITE);
	}

	public void setFavourite(boolean favourite) {
		setFlag(FLAG_FAVOURITE);
		setSettingBit(FLAG_FAVOURITE, favourite);
	}

	public boolean isExpanded() {
		return (settings & FLAG_EXPANDED) == FLAG_EXPANDED;
	}

	public boolean expandedSet() {
		return hasFlag(FLAG_EXPANDED);
	}

	public void setExpanded(boolean expanded) {
		setFlag(FLAG_EXPANDED);
		setSettingBit(FLAG_EXPANDED, expanded);
	}

	public void readData(InputStream is) throws IOException {
		flags = PrimitiveReader.readSInt32(is);
		// If the settings int cannot be read, the error is logged rather than thrown and settings
		// keeps its prior value, 0 for a fresh instance.
		try {
			settings = PrimitiveReader.readSInt32(is);
		} catch (IOException e) {
			/* this is an old server so we have to deal with old format */
			log.error("server version does not support new GroupSettingsDescriptor format");
		}
	}

	public void writeData(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, flags);
		PrimitiveWriter.writeSInt32(os, settings);
	}

	public String toString() {
		return "<GroupSettingsDescriptor flags=\"" + flags + "\" settings=\""
				+ settings + "\"/>";
	}

	public boolean update(GroupSettingsDescriptor newDesc) {
		boolean changed = false;
		if (newDesc == null)
			return false;
		// Example: newDesc has favourite marked with value true while this one has false, so
		// setFavourite(true) sets bit 1 in both masks and changed becomes true.
		if (newDesc.favouriteSet() && isFavourite() != newDesc.isFavourite()) {
			setFavourite(newDesc.isFavourite());
			changed = true;
		}
		if (newDesc.expandedSet() && isExpanded() != newDesc.isExpanded()) {
			setExpanded(newDesc.isExpanded());
			changed = true;
		}
		return changed;
	}
}
