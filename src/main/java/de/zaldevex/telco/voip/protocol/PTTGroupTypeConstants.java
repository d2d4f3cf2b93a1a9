package de.zaldevex.telco.voip.protocol;

/**
 * Group types. The implementing classes use the numbers directly.
 */
public interface PTTGroupTypeConstants {
}
