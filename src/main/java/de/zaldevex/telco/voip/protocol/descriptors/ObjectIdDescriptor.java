/*
 * Identifies an observed object as a cell, an RFID tag or a Wi-Fi access point, and moves that
 * identity to and from a stream. The wire form is an int type followed by a body that depends on
 * the type: four ints for a cell, one string for a tag, and nothing for any other type. The type
 * set at construction or read from the stream gates every cell and tag accessor through checkType,
 * which throws IllegalStateException on a mismatch.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectIdDescriptor extends DescriptorBlock {

	public static final int TYPE_CELL = 1;
	public static final int TYPE_RFID_TAG = 2;
	public static final int TYPE_WIFI_ACCESS_POINT = 3;

	private int type;

	private int cellMcc;
	private int cellMnc;
	private int cellLac;
	private int cellId;
	private String rfidTag = null;

	/**
	 * Leaves the type at 0, so every cell and tag accessor throws until readData sets a type.
	 */
	public ObjectIdDescriptor() {
	}

	public ObjectIdDescriptor(int type) {
		this.type = type;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		type = StreamReader.readInt(in);
		// Type 3 and unknown types fall through with no body, so nothing may follow the type in
		// the stream for them.
		switch (type) {
		case TYPE_CELL:
			cellMcc = StreamReader.readInt(in);
			cellMnc = StreamReader.readInt(in);
			cellLac = StreamReader.readInt(in);
			cellId = StreamReader.readInt(in);
			break;
		case TYPE_RFID_TAG:
			rfidTag = StreamReader.readString(in);
		}
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		StreamWriter.writeInt(out, type);

		// Must mirror readData field for field, in the order mcc, mnc, lac, id.
		switch (type) {
		case TYPE_CELL:
			StreamWriter.writeInt(out, cellMcc);
			StreamWriter.writeInt(out, cellMnc);
			StreamWriter.writeInt(out, cellLac);
			StreamWriter.writeInt(out, cellId);
			break;
		case TYPE_RFID_TAG:
			StreamWriter.writeString(out, rfidTag);
		}
	}

	public void checkType(int cellType) {
		if (this.type != cellType)
			throw new IllegalStateException("wrong type");
	}

	public int getType() {
		return type;
	}

	public int getCellId() {
		checkType(TYPE_CELL);
		return cellId;
	}

	public void setCellId(int cellId) {
		checkType(TYPE_CELL);
		this.cellId = cellId;
	}

	public int getCellLac() {
		checkType(TYPE_CELL);
		return cellLac;
	}

	public void setCellLac(int cellLac) {
		checkType(TYPE_CELL);
		this.cellLac = cellLac;
	}

	public int getCellMcc() {
		checkType(TYPE_CELL);
		return cellMcc;
	}

	public void setCellMcc(int cellMcc) {
		checkType(TYPE_CELL);
		this.cellMcc = cellMcc;
	}

	public int getCellMnc() {
		checkType(TYPE_CELL);
		return cellMnc;
	}

	public void setCellMnc(int cellMnc) {
		checkType(TYPE_CELL);
		this.cellMnc = cellMnc;
	}

	public String getRfidTag() {
		checkType(TYPE_RFID_TAG);
		return rfidTag;
	}

	public void setRfidTag(String rfidTag) {
		checkType(TYPE_RFID_TAG);
		this.rfidTag = rfidTag;
	}

	public void setCellData(int mcc, int mnc, int lac, int cellId) {
		checkType(TYPE_CELL);
		this.cellMcc = mcc;
		this.cellMnc = mnc;
		this.cellLac = lac;
		this.cellId = cellId;
	}

	/**
	 * Prints every field regardless of type, so fields the type does not use show their defaults
	 * of 0 or null.
	 */
	@Override
	public String toString() {
		return "<ObjectIdDescriptor type=\"" + type + "\" mcc=\"" + cellMcc + "\" mnc=\"" + cellMnc + "\" lac=\"" + cellLac + "\" cid=\"" + cellId + "\" rfid=\"" + rfidTag + "\"/>";
	}

}
