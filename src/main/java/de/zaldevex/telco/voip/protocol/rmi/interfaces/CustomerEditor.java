package de.zaldevex.telco.voip.protocol.rmi.interfaces;

/**
 * Remote editor of the customers; the clients only obtain it.
 */
public interface CustomerEditor {
}
