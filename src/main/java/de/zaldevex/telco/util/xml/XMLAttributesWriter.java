/*
 * Base hook for writing an object's attributes to an XMLOutputStream; it writes nothing.
 */
package de.zaldevex.telco.util.xml;

import java.io.IOException;

public class XMLAttributesWriter {
	public void writeAttributes(Object object, XMLOutputStream stream) throws IOException {
	}
}
