package de.zaldevex.telco.voip.protocol;

/**
 * Result and error codes of responses. The implementing classes use the numbers directly.
 */
public interface PTTErrorCodes {
}
