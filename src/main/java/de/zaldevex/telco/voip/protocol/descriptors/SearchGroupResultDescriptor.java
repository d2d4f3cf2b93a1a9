/*
 * Describes one group found by a search, with an optional owner client attached. On the wire the
 * nested group comes first, then a short flag word, then the owner descriptor only when
 * FLAG_OWNER_CLIENT_DESCRIPTOR_SET is set. setOwner keeps that flag and the owner field in step.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchGroupResultDescriptor extends DescriptorBlock implements NoObfuscate {

	public static final int FLAG_OWNER_CLIENT_DESCRIPTOR_SET = 1;

	public GroupDescriptor group;

	private ClientDescriptor owner;

	private int flags;

	public SearchGroupResultDescriptor() {
	}

	public SearchGroupResultDescriptor(GroupDescriptor group) {
		this.group = group;
	}

	public SearchGroupResultDescriptor(GroupDescriptor group, ClientDescriptor owner) {
		this.group = group;
		setOwner(owner);
	}

	@Override
	public void readData(InputStream in) throws IOException {
		// writeData and toString dereference group, so after the no-argument constructor either
		// readData must run or group must be assigned first.
		this.group = (GroupDescriptor) StreamReader.readDescriptor(in, new GroupDescriptor());
		this.flags = StreamReader.readShort(in);
		if (hasFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			owner = (ClientDescriptor) StreamReader.readDescriptor(in, new ClientDescriptor());
		}
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		StreamWriter.writeDescriptor(out, group);
		StreamWriter.writeShort(out, flags);
		if (hasFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			StreamWriter.writeDescriptor(out, owner);
		}

	}

	@Override
	public String toString() {
		return "<SearchGroupResultDescriptor group=\"" + group.getGroupName() + "\"/>";
	}

	public ClientDescriptor getOwner() {
		// When the flag is clear this returns null, even if an owner object is still held from an
		// earlier read.
		if (hasFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			return owner;
		}
		return null;
	}

	/**
	 * Null clears both the flag and the field; any other value sets both.
	 */
	public void setOwner(ClientDescriptor value) {
		if (value != null) {
			setFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET);
			this.owner = value;
		} else {
			unsetFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET);
			this.owner = null;
		}
	}

	public boolean hasFlag(int f) {
		return (flags & f) == f;

	}

	public void setFlag(int f) {
		flags |= f;
	}

	public void unsetFlag(int f) {
		flags &= ~f;
	}

}
