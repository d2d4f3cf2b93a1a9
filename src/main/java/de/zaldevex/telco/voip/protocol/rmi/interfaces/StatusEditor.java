package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * Remote editor of the statuss; the clients only obtain it.
 */
public interface StatusEditor {
}
