/*
 * Writes indented XML to a character writer, one element at a time. Two parallel stacks track each
 * open element: its name, and whether its start tag is still unclosed. Callers must call startTag,
 * then any writeAttribute calls, then either endStartTag before child content or endTag at once to
 * produce a self-closing element. Each startTag needs exactly one endTag, because endTag pops both
 * stacks.
 */
package de.zaldevex.telco.util.xml;

import java.io.StringWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;

public class XMLOutputStream {
	private Stack<String> tagStack = new Stack<String>();

	/**
	 * True while the start tag still lacks its '>', so endTag writes "/>"; endStartTag replaces
	 * the top entry with false.
	 */
	private Stack<Boolean> openTagFlags = new Stack<Boolean>();

	private Writer writer;

	public XMLOutputStream(StringWriter buffer) {
		this.writer = buffer;
	}

	public XMLOutputStream(OutputStream out) {
		this.writer = new OutputStreamWriter(out);
	}

	public void startTag(String name) throws IOException {
		// write indent format.
		writeIndent();
		writer.write("<");
		writer.write(name);
		writer.write(" ");

		tagStack.push(name);
		// Pushing after writeIndent means a root element gets no tabs and each child gets one tab
		// more than its parent.
		openTagFlags.push(new Boolean(true));
	}

	public void writeAttribute(String key, String value) throws IOException {
		writer.write(key);
		writer.write("=\"");
		writer.write(escapeXml(value));
		writer.write("\" ");
	}

	public void writeAttributes(XMLAttributesWriter attributesWriter, Object o) throws IOException {
		attributesWriter.writeAttributes(o, this);
	}

	/**
	 * Flushes here, so an element's start reaches the output before its children are written.
	 */
	public void endStartTag() throws IOException {
		writer.write(">\n");
		writer.flush();
		openTagFlags.pop();
		openTagFlags.push(new Boolean(false));
	}

	public void endTag() throws IOException {
		String name = tagStack.pop();
		boolean isOpen = openTagFlags.pop().booleanValue();
		if (isOpen) {
			writer.write("/>\n");
			writer.flush();
		} else {
			// The indent is written after the pop, so the closing tag has the same number of tabs
			// as its start tag.
			writeIndent();
			writer.write("</" + name + ">\n");
			writer.flush();
		}
	}

	private void writeIndent() throws IOException {
		// One tab per element currently open.
		for (int i = 0; i < tagStack.size(); i++) {
			writer.write("\t");
		}
	}

	public void writeEscaped(String text) throws IOException {
		writer.write(escapeXml(text));
	}

	public void close() throws IOException {
		writer.flush();
		writer.close();
	}

	/**
	 * Replaces occurrences from left to right without rescanning the inserted text; for example,
	 * replaceAll("a&b&", "&", "&amp;") gives "a&amp;b&amp;".
	 */
	public static String replaceAll(String string, String search, String rep) {
		StringBuffer ret = new StringBuffer();
		int i = string.indexOf(search);
		while (i != -1) {
			ret.append(string.substring(0, i) + rep);
			string = string.substring(i + search.length());
			i = string.indexOf(search);
		}
		return ret.append(string).toString();
	}

	public static String escapeXml(String string) {
		// "&" goes first so the entities added below are not escaped again: "<" becomes "&lt;",
		// not "&amp;lt;".
		string = replaceAll(string, "&", "&amp;");
		string = replaceAll(string, "\"", "&quot;");
		string = replaceAll(string, "<", "&lt;");
		string = replaceAll(string, ">", "&gt;");
		return string;
	}
}
