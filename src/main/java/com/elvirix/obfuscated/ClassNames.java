package com.elvirix.obfuscated;

import java.util.Vector;

/**
 * String helpers for class names, splitting and replacing.
 */
public class ClassNames {

	/**
	 * The class name without its package.
	 */
	public static String nameOf(Class c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * The fully qualified class name.
	 */
	public static String classNameOf(Class c) {
		return c.getName();
	}

	/**
	 * Splits at every occurrence of separator; empty parts are kept.
	 */
	public static String[] split(String text, String separator) {
		Vector<String> parts = new Vector<String>();
		int start = 0;
		int index;
		while ((index = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String replace(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}
}
