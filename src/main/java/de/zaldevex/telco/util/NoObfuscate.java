package de.zaldevex.telco.util;

/**
 * Marker for classes whose names and members must stay as they are (serialized, loaded by name or
 * called by reflection).
 */
public interface NoObfuscate {
}
