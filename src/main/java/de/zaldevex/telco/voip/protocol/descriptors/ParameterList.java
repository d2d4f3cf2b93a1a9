/*
 * Keeps an ordered list of ParameterDescriptor entries, with at most one entry per code when
 * filled through setTextParam, addParams or readParams. Text values are the base form, and dates
 * are stored on top of them as whole seconds since the epoch in decimal text. On the wire the list
 * is a short count followed by each descriptor in order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.StreamReader;
import com.elvirix.obfuscated.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class ParameterList {

	private Vector params;

	public ParameterList() {
		params = new Vector();
	}

	/**
	 * Copies codes and values into new descriptors through setTextParam, so the two lists do not
	 * share entries.
	 */
	public ParameterList(ParameterList otherList) {
		params = new Vector();
		addParams(otherList.getParams());
	}

	public String getTextParam(int code) {
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor param = (ParameterDescriptor) params.elementAt(i);
			if (param.getCode() == code)
				return param.getValue();
		}
		return null;
	}

	/**
	 * For an existing code, null removes the entry and any other value replaces it in place. An
	 * unknown code with a non-null value is appended.
	 */
	public void setTextParam(int code, String value) {
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor param = (ParameterDescriptor) params.elementAt(i);
			if (param.getCode() == code) {
				if (value == null) {
					params.removeElementAt(i);
				} else {
					param.setValue(value);
				}

				return;
			}
		}
		if (value != null)
			params.addElement(new ParameterDescriptor(code, value));
	}

	public Date getDateParam(int code) {
		String sTime = getTextParam(code);
		if (sTime == null || sTime.length() == 0)
			return null;
		try {
			// Seconds become milliseconds: "90" gives a Date 90000 ms after the epoch, and
			// non-numeric text yields null.
			long time = Long.parseLong(sTime) * 1000;
			return new Date(time);
		} catch (NumberFormatException e) {

		}
		return null;
	}

	public void setDateParam(int code, Date value) {
		if (value == null) {
			setTextParam(code, null);
		} else {
			// Integer division drops the part below one second, so 12345 ms is stored as "12".
			setTextParam(code, "" + (value.getTime() / 1000l));
		}
	}

	/**
	 * Returns the live Vector, so changes made through it bypass the one-entry-per-code rule.
	 */
	public Vector getParams() {
		return params;
	}

	public void writeParams(OutputStream out) throws IOException {
		StreamWriter.writeShort(out, params.size());
		for (int i = 0; i < params.size(); i++) {
			StreamWriter.writeDescriptor(out, (ParameterDescriptor) params.elementAt(i));
		}
	}

	public void readParams(InputStream in) throws IOException {
		// Existing entries are kept, and each entry read goes through setTextParam, so a repeated
		// code replaces the earlier value in place.
		int size = StreamReader.readShort(in);
		for (int i = 0; i < size; i++) {
			ParameterDescriptor param = new ParameterDescriptor();
			param.readFrom(in);
			setTextParam(param.getCode(), param.getValue());
		}
	}

	public boolean hasParams() {
		return params.size() > 0;
	}

	public void clearParams() {
		params.setSize(0);
	}

	public void addParams(Vector newParams) {
		for (int i = 0; i < newParams.size(); i++) {
			ParameterDescriptor param = (ParameterDescriptor) newParams.elementAt(i);
			setTextParam(param.getCode(), param.getValue());
		}
	}

	public int paramCount() {
		return params.size();
	}

	public ParameterDescriptor getParamByIndex(int i) {
		return (ParameterDescriptor) params.elementAt(i);
	}

	@Override
	public String toString() {
		return params.toString();
	}

}
