/*
 * Records a sighting of an object, the nested ObjectIdDescriptor, together with measurements whose
 * presence depends on that object's type. A cell carries signal strength and timing advance, an
 * RFID tag carries the reader radius, and other types add nothing. Reading and writing both handle
 * the id first and then dispatch on its type, so the id must be set before writeData.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObservedObjectDescriptor extends DescriptorBlock {

	/**
	 * Public and settable directly; only the getters below enforce that the object is a cell.
	 */
	public int cellSignalStrenght;
	public int cellTimingAdvanced;
	public int rfidReaderRadius;

	private ObjectIdDescriptor objectId;

	public ObservedObjectDescriptor() {
	}

	/**
	 * objId is not checked for null, yet getType, writeData and the cell getters dereference it.
	 */
	public ObservedObjectDescriptor(ObjectIdDescriptor objId) {
		this.objectId = objId;
	}

	@Override
	public void readData(InputStream in) throws IOException {
		objectId = new ObjectIdDescriptor();
		StreamReader.readDescriptor(in, objectId);

		switch (objectId.getType()) {
		case ObjectIdDescriptor.TYPE_CELL:
			cellSignalStrenght = StreamReader.readInt(in);
			cellTimingAdvanced = StreamReader.readInt(in);
			break;
		case ObjectIdDescriptor.TYPE_RFID_TAG:
			rfidReaderRadius = StreamReader.readInt(in);
		}
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		StreamWriter.writeDescriptor(out, objectId);

		switch (objectId.getType()) {
		case ObjectIdDescriptor.TYPE_CELL:
			StreamWriter.writeInt(out, cellSignalStrenght);
			StreamWriter.writeInt(out, cellTimingAdvanced);
			break;
		case ObjectIdDescriptor.TYPE_RFID_TAG:
			StreamWriter.writeInt(out, rfidReaderRadius);
		}
	}

	public int getType() {
		return objectId.getType();
	}

	public ObjectIdDescriptor getObjectId() {
		return objectId;
	}

	public int getCellSignalStrenght() {
		objectId.checkType(ObjectIdDescriptor.TYPE_CELL);
		return cellSignalStrenght;
	}

	public int getCellTimingAdvance() {
		objectId.checkType(ObjectIdDescriptor.TYPE_CELL);
		return cellTimingAdvanced;
	}

	/**
	 * Emits the opening element with all three measurements and the nested id but leaves it
	 * unclosed, so other content can go before closeDescriptorTag.
	 */
	public String openDescriptorTag() {
		StringBuffer sb = new StringBuffer();

		sb.append("<").append(getClass().getName());
		sb.append(" signal=\"").append(cellSignalStrenght).append("\"");
		sb.append(" timing=\"").append(cellTimingAdvanced).append("\"");
		sb.append(" rfid=\"").append(rfidReaderRadius).append("\"");
		sb.append(">");
		sb.append(objectId); 
		return sb.toString();
	}

	public String closeDescriptorTag() {
		StringBuffer sb = new StringBuffer();
		sb.append("</").append(getClass().getName()).append(">");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(openDescriptorTag()).append(closeDescriptorTag());
		return sb.toString();
	}

}
