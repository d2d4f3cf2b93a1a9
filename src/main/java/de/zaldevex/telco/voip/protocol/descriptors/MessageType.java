/*
 * Value object that pairs a positive message type with a non-negative subtype, where subtype 0
 * stands for every subtype of that type. Equality and hashing use both numbers, so instances work
 * as map keys and set members.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

public class MessageType  {

	private int type;
	private int subType;

	public MessageType(int type, int subType) {
		if (type <= 0) {
			throw new IllegalArgumentException("invalid type");
		}
		if (subType < 0) {
			throw new IllegalArgumentException("invalid subtype");
		}
		this.type = type;
		this.subType = subType;
	}

	public int getSubType() {
		return subType;
	}

	public int getType() {
		return type;
	}


	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + subType;
		result = PRIME * result + type;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so an instance of any subclass never equals a
		// MessageType.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MessageType other = (MessageType) obj;
		if (subType != other.subType) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	public boolean isAllSubtypes() {
		return subType == 0;
	}

	@Override
	public String toString() {
		return type + "." + subType;
	}

}
