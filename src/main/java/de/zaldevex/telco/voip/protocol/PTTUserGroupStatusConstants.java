package de.zaldevex.telco.voip.protocol;

/**
 * Status of a user in a group (rights status). The implementing classes use the numbers directly.
 */
public interface PTTUserGroupStatusConstants {
}
