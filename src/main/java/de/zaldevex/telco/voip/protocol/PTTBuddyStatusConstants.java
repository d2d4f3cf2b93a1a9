package de.zaldevex.telco.voip.protocol;

/**
 * Buddy relation states. The implementing classes use the numbers directly.
 */
public interface PTTBuddyStatusConstants {
}
