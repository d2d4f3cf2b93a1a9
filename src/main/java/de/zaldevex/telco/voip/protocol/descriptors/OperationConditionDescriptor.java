/*
 * Reports a device's operating conditions: battery level, signal strength and network type, each
 * an int that is optional on the wire. A short flag word comes first, and each set bit adds one
 * int in the order battery, signal, network type. Setters store the value and raise the matching
 * flag only for a non-negative battery or signal value or a positive network type, so the default
 * -1 keeps a field off the wire.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OperationConditionDescriptor extends DescriptorBlock {

	public static final int FLAG_BATTERY_LEVEL = 0x01;
	public static final int FLAG_SIGNAL_STRENGTH = 0x02;
	public static final int FLAG_NETWORK_TYPE = 0x04;

	private int flags = 0;
	private int batteryLevel = -1;
	private int signalStrength = -1;
	private int networkType = -1;

	public OperationConditionDescriptor() {
	}

	/**
	 * Passing -1 for a value leaves its flag clear; for example (80, -1, 2) gives flags 0x05.
	 */
	public OperationConditionDescriptor(int batteryLevel, int signalStrength, int networkType) {
		setBatteryLevel(batteryLevel);
		setSignalStrength(signalStrength);
		setNetworkType(networkType);

	}

	public OperationConditionDescriptor(OperationConditionDescriptor from) {
		setSignalStrength(from.signalStrength);
		setBatteryLevel(from.batteryLevel);
		setNetworkType(from.networkType);
		// Overwrites the flags the setters just raised, so the copy has exactly the source's flag
		// word, even where a value is non-negative but was never flagged.
		flags = from.flags;

	}

	@Override
	public void readData(InputStream in) throws IOException {
		flags = StreamReader.readShort(in);
		if (hasFlag(FLAG_BATTERY_LEVEL)) {
			batteryLevel = StreamReader.readInt(in);
		}
		if (hasFlag(FLAG_SIGNAL_STRENGTH)) {
			signalStrength = StreamReader.readInt(in);
		}
		if (hasFlag(FLAG_NETWORK_TYPE)) {
			networkType = StreamReader.readInt(in);
		}
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		StreamWriter.writeShort(out, flags);
		if (hasFlag(FLAG_BATTERY_LEVEL)) {
			StreamWriter.writeInt(out, batteryLevel);
		}
		if (hasFlag(FLAG_SIGNAL_STRENGTH)) {
			StreamWriter.writeInt(out, signalStrength);
		}
		if (hasFlag(FLAG_NETWORK_TYPE)) {
			StreamWriter.writeInt(out, networkType);
		}
	}

	/**
	 * True only if every bit of f is set, so a combined mask such as 0x03 needs both bits.
	 */
	public boolean hasFlag(int f) {
		return (flags & f) == f;

	}

	public void setFlag(int f) {
		flags |= f;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
		if (batteryLevel >= 0) {
			setFlag(FLAG_BATTERY_LEVEL);
		}
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
		if (signalStrength >= 0) {
			setFlag(FLAG_SIGNAL_STRENGTH);
		}
	}

	@Override
	public String toString() {
		String result;
		if (hasFlag(FLAG_BATTERY_LEVEL)) {
			result = "<PTTOperationConditionDescriptor batteryLevel=" + batteryLevel;
		} else {
			result = "<PTTOperationConditionDescriptor ";
		}

		if (hasFlag(FLAG_SIGNAL_STRENGTH)) {
			result += "signalStrength=" + signalStrength;
		}
		if (hasFlag(FLAG_NETWORK_TYPE)) {
			result += "networkType=" + networkType;
		}
		return result + " flags=" + flags + ">";

	}

	public int getNetworkType() {
		return networkType;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
		// Zero does not raise the flag here, unlike battery and signal, which both accept zero.
		if (networkType > 0) {
			setFlag(FLAG_NETWORK_TYPE);
		}
	}

}
