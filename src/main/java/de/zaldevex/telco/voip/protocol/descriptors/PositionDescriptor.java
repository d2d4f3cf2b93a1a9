/*
 * Encodes a located position: a method code, longitude and latitude held as ints in millionths of
 * a degree, and a short flag word selecting which of accuracy, altitude, speed, heading and
 * timestamp follow. readData and writeData walk the same fixed order, so the flag word decides
 * which optional fields are consumed. Helpers answer questions about the method code, and accuracy
 * falls back to a per-method value from PTTLocationMethods when none is stored.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.Point2;
import com.elvirix.obfuscated.Position;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import de.zaldevex.telco.voip.protocol.PTTLocationMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PositionDescriptor extends DescriptorBlock {

	public static final int FLAG_ACCURACY = 0x01;
	public static final int FLAG_ALTITUDE = 0x02;
	public static final int FLAG_SPEED = 0x04;
	public static final int FLAG_HEADING = 0x08;
	public static final int FLAG_TIMESTAMP = 0x10;

	private int method = -1;
	private int longitude;
	private int latitude;
	private int accuracy = -1;
	/**
	 * Bits are raised by setAccuracy, setTimestamp, setFlag, readData and the copy constructor;
	 * setAltitude, setSpeed and setHeading leave them alone, so those values go on the wire only
	 * once their flag has been set some other way.
	 */
	private int flags = 0;
	private int altitude = -1;
	private int speed = 0;
	private int heading;
	private long timestamp = 0;

	public PositionDescriptor() {
	}

	public PositionDescriptor(int method, double longitude, double latitude) {
		setMethod(method);
		setLongitude(longitude);
		setLatitude(latitude);
	}

	public PositionDescriptor(PositionDescriptor from) {
		setMethod(from.getMethod());
		setLongitude(from.getLongitude());
		setLatitude(from.getLatitude());
		setAccuracy(from.getAccuracy());
		setAltitude(from.getAltitude());
		setHeading(from.getHeading());
		setSpeed(from.getSpeed());
		setTimestamp(from.getTimestamp());
		// Replaces the flags raised by setAccuracy and setTimestamp with the source's flag word;
		// the copied accuracy may be the method fallback from getAccuracy rather than the stored
		// field.
		flags = from.flags;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		method = StreamReader.readInt(in);
		longitude = StreamReader.readInt(in);
		latitude = StreamReader.readInt(in);
		flags = StreamReader.readShort(in);
		if (hasFlag(FLAG_ACCURACY)) {
			accuracy = StreamReader.readInt(in);
		}
		if (hasFlag(FLAG_ALTITUDE)) {
			altitude = StreamReader.readInt(in);
		}
		if (hasFlag(FLAG_SPEED)) {
			speed = StreamReader.readInt(in);
		}
		if (hasFlag(FLAG_HEADING)) {
			heading = StreamReader.readInt(in);
		}
		if (hasFlag(FLAG_TIMESTAMP)) {
			timestamp = StreamReader.readLong(in);
		}
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		StreamWriter.writeInt(out, method);
		StreamWriter.writeInt(out, longitude);
		StreamWriter.writeInt(out, latitude);
		StreamWriter.writeShort(out, flags);
		if (hasFlag(FLAG_ACCURACY)) {
			StreamWriter.writeInt(out, accuracy);
		}
		if (hasFlag(FLAG_ALTITUDE)) {
			StreamWriter.writeInt(out, altitude);
		}
		if (hasFlag(FLAG_SPEED)) {
			StreamWriter.writeInt(out, speed);
		}
		if (hasFlag(FLAG_HEADING)) {
			StreamWriter.writeInt(out, heading);
		}
		if (hasFlag(FLAG_TIMESTAMP)) {
			StreamWriter.writeLong(out, timestamp);
		}
	}

	public boolean hasFlag(int f) {
		return (flags & f) == f;

	}

	public void setFlag(int f) {
		flags |= f;
	}

	// coordinates are stored as micro-degrees
	public void setLatitude(double latitude) {
		// The cast truncates toward zero: 52.5200068 is stored as 52520006, and getLatitude then
		// returns 52.520006.
		this.latitude = (int) (latitude * 1E06);
	}

	public void setLongitude(double longitude) {
		this.longitude = (int) (longitude * 1E06);
	}

	public double getLatitude() {
		return latitude / 1E06;
	}

	public double getLongitude() {
		return longitude / 1E06;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public int getAccuracy() {
		int result = accuracy;
		// Zero or negative, including the -1 default, means no accuracy is stored, so the lookup
		// by method is used.
		if (result <= 0) {
			result = PTTLocationMethods.getAccuracy(method);
		}
		return result;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
		// Integer.MAX_VALUE stores the value without raising the flag, and it does not clear a
		// flag that is already raised.
		if (accuracy < Integer.MAX_VALUE) {
			setFlag(FLAG_ACCURACY);
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		setFlag(FLAG_TIMESTAMP);
		this.timestamp = timestamp;
	}

	public int getMethod() {
		return method;
	}

	@Override
	public String toString() {
		String result = "<PTTPositionDescriptor";
		result += " method=" + method;
		result += " latitude=" + getLatitude();
		result += " longitude=" + getLongitude();
		
		
		if (hasFlag(FLAG_ALTITUDE))
			result += " altitude=" + getAltitude();
		if (hasFlag(FLAG_SPEED))
			result += " speed=" + getSpeed();
		if (hasFlag(FLAG_HEADING))
			result += " heading=" + getHeading();
		if (hasFlag(FLAG_ACCURACY))
			result += " accuracy=" + getAccuracy();
		if (hasFlag(FLAG_TIMESTAMP))
			result += " timestamp=" + getTimestamp();
		result += " flags=" + flags;
		result += ">";
		return result;
	}

	public Position getPoint() {
		// Point2 takes longitude first, then latitude.
		return new Point2(getLongitude(), getLatitude());
	}

	public boolean isSatellitePosition() {
		return method == 1 || method == 2;
	}
	
	public boolean isObjectPosition() {
		// Codes 0, 1, 2, 9 and 10 give false, and every other code, including the -1 default,
		// gives true.
		switch (method) {
			case 0:
			case 1:
			case 2:
			case 9:
			case 10:
				return false;
			default:
				return true;
		}
	}

	public boolean isBetterMethod(PositionDescriptor other) {
		if (other == null)
			return true;
		// Passes the other method first and this one second; a null other always loses, so any
		// position beats none.
		return PTTLocationMethods.isBetterMethod(other.getMethod(), getMethod());
	}

}
