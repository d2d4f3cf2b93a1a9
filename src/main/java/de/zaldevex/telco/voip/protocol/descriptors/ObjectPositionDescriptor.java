/*
 * Carries a geographic position for an identified object: a nested ObjectIdDescriptor, longitude
 * and latitude as doubles, and a short flag word that says which optional fields follow. Accuracy
 * and altitude reuse the bit values of PositionDescriptor.FLAG_ACCURACY and FLAG_ALTITUDE, while
 * bit 4 marks radius here. readData and writeData walk the same fixed order, so the flag word that
 * is written decides exactly which fields a reader consumes. Optional getters throw
 * IllegalStateException unless their flag is set, and each optional setter raises its flag.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectPositionDescriptor extends DescriptorBlock {

	private ObjectIdDescriptor objectId;
	private double longitude;
	private double latitude;
	private int flags;
	private int accuracy;
	private double altitude;
	private int radius;

	/**
	 * Leaves objectId null, so writeData fails on the null unless readData has run first.
	 */
	public ObjectPositionDescriptor() {
	}

	public ObjectPositionDescriptor(ObjectIdDescriptor objectId) {
		if (objectId == null)
			throw new IllegalArgumentException("null object id");
		this.objectId = objectId;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		objectId = new ObjectIdDescriptor();
		objectId.readFrom(in);
		longitude = StreamReader.readDouble(in);
		latitude = StreamReader.readDouble(in);
		flags = StreamReader.readShort(in);
		// Optional fields follow in the fixed order accuracy (int), altitude (double), radius
		// (int); with flags 0x07 all three are read, with 0x04 only radius.
		if (hasFlag(PositionDescriptor.FLAG_ACCURACY))
			accuracy = StreamReader.readInt(in);
		if (hasFlag(PositionDescriptor.FLAG_ALTITUDE))
			altitude = StreamReader.readDouble(in);
		// flag 4 marks the radius field
		if (hasFlag(4))
			radius = StreamReader.readInt(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		objectId.writeTo(out);
		StreamWriter.writeDouble(out, longitude);
		StreamWriter.writeDouble(out, latitude);
		StreamWriter.writeShort(out, flags);
		if (hasFlag(PositionDescriptor.FLAG_ACCURACY))
			StreamWriter.writeInt(out, accuracy);
		if (hasFlag(PositionDescriptor.FLAG_ALTITUDE))
			StreamWriter.writeDouble(out, altitude);
		if (hasFlag(4))
			StreamWriter.writeInt(out, radius);
	}

	/**
	 * Tests whether any bit of the mask is set; for the single-bit masks used here that is the
	 * same as testing that one bit.
	 */
	private boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Clears the bits when value is false; the public setters only ever pass true, so once a flag
	 * is set it stays set.
	 */
	private void setFlag(int flag, boolean value) {
		if (value) {
			flags |= flag;
		} else {
			flags &= ~flag;
		}
	}

	private void requireFlag(int flag) {
		if (!hasFlag(flag))
			throw new IllegalStateException("no such field");
	}

	public ObjectIdDescriptor getObjectId() {
		return objectId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean hasRadius() {
		return hasFlag(4);
	}
	
	public double getRadius() {
		requireFlag(4);
		return radius;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setRadius(int radius) {
		setFlag(4, true);
		this.radius = radius;
	}

	public boolean hasAccuracy() {
		return hasFlag(PositionDescriptor.FLAG_ACCURACY);
	}

	public int getAccuracy() {
		requireFlag(PositionDescriptor.FLAG_ACCURACY);
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		setFlag(PositionDescriptor.FLAG_ACCURACY, true);
		this.accuracy = accuracy;
	}

	public boolean hasAltitude() {
		return hasFlag(PositionDescriptor.FLAG_ALTITUDE);
	}
	
	public double getAltitude() {
		requireFlag(PositionDescriptor.FLAG_ALTITUDE);
		return altitude;
	}

	public void setAltitude(double altitude) {
		setFlag(PositionDescriptor.FLAG_ALTITUDE, true);
		this.altitude = altitude;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(getClass().getName());
		sb.append(" flags=\"").append(flags).append("\"");
		sb.append(" longitude=\"").append(longitude).append("\"");
		sb.append(" latitude=\"").append(latitude).append("\"");
		sb.append(" altitude=\"").append(altitude).append("\"");
		sb.append(" accuracy=\"").append(accuracy).append("\"");
		sb.append(" radius=\"").append(radius).append("\"");
		sb.append(">");
		sb.append(objectId);
		sb.append("</").append(getClass().getName()).append(">");
		return sb.toString();
	}

}
