package com.elvirix.obfuscated;

import de.zaldevex.telco.util.xml.XMLOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a generic (dynamic) element that can be used to represent arbitrary
 * complex XML objects. Additionally this class implements the XmlWritable
 * interface, so it's easy to use.
 */
public class XmlElement implements XmlWritable {

	/** The root name of this element */
	private String name;

	/** The text content of this element */
	private String text;

	/** The attributes of this element */
	private Hashtable attributes;

	/** For recursion, an element can contain children */
	private Vector children;

	private Vector attributeOrder;

	public XmlElement(String name) {
		this.name = name;
		attributes = new Hashtable();
		children = new Vector();
		attributeOrder = new Vector();
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * returns the value of the given attribute, or null if it is not set
	 * 
	 * @param name
	 * @return
	 */
	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	/**
	 * sets an attribute to the given value. the order of the attributes is
	 * maintained.
	 * 
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
		if (!attributeOrder.contains(name)) {
			attributeOrder.add(name);
		}
	}

	/**
	 * Adds the element as a child, XmlElement object is expected
	 * 
	 * @param child
	 */
	public void addChild(XmlElement child) {
		children.add(child);
	}

	/**
	 * Simple method to directly access the vector stored in this object.
	 * 
	 * @return the children of this object
	 */
	public Vector getChildren() {
		return children;
	}

	/**
	 * writes the XML in a XMLOutputStream
	 */
	@Override
	public void writeXml(XMLOutputStream os) throws IOException {
		os.startTag(name);

		Enumeration e = attributeOrder.elements();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			os.writeAttribute(key, (String) attributes.get(key));
		}

		int count = 0;
		if (children.size() == 0 && (text == null || text.equals(""))) {
			os.endTag();
		} else {
			os.endStartTag();
			if (text != null && !text.equals("")) {
				os.writeEscaped(text);
			}

			while (count < children.size()) {
				((XmlElement) children.elementAt(count)).writeXml(os);
				count++;
			}
			os.endTag();
		}
	}

	/**
	 * used to get the size of the vector that stores all children
	 * 
	 * @return size of the vector containing the children
	 */
	public int getChildCount() {
		return children.size();
	}
}
