package de.zaldevex.telco.voip.protocol;

/**
 * Configure codes of PTTConfigureParameter. The implementing classes use the numbers directly.
 */
public interface PTTConfigure {
}
