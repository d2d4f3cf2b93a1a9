/*
 * Contract for objects that serialize themselves to an XMLOutputStream, possibly throwing
 * IOException.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.xml.XMLOutputStream;

import java.io.IOException;

public interface XmlWritable {

	void writeXml(XMLOutputStream os) throws IOException;
}
